/*
 * Declares the Doma data-access methods that back the storefront and the admin table editor:
 * carts, orders, pricing, tax, payment, calendar, item and user lookups, plus generic row insert,
 * update and delete by table name. Doma generates the implementation, and each method runs the SQL
 * file that matches its name, binding the parameters shown. Queries return rows as column-to-value
 * maps. Write methods return affected-row counts. Most methods take the tenant id first. The
 * interface holds no state of its own, so the caller decides call order and transactions.
 */
package jp.telnezo.photon.dao;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.model.CartItem;
import jp.telnezo.photon.model.Item;
import jp.telnezo.photon.model.ItemFile;
import jp.telnezo.photon.model.ItemStockThreshold;

import org.seasar.doma.Dao;
import org.seasar.doma.Delete;
import org.seasar.doma.Insert;
import org.seasar.doma.Select;
import org.seasar.doma.Update;

/**
 * DomaConfig gives the generated implementation its data source, dialect and SQL file lookup.
 * Callers reach these methods through that generated class, never through the interface alone.
 */
@Dao(config = DomaConfig.class)
public interface JsonDataDao extends BaseDao  {
	/**
	 * Matches on two key columns at once. A row is returned only when both values match. When
	 * nothing matches, Doma returns an empty list rather than null, so callers test isEmpty().
	 */
	@Select
	List<Map<String, Object>> getDuplicatedList(String tenantId, String tableName, String keyColumn1, String keyColumn2, String keyValue1, String keyValue2);

	/**
	 * Single-key counterpart of getDuplicatedList. It also yields an empty list when the key value
	 * is absent.
	 */
	@Select
	List<Map<String, Object>> getExistingList(String tenantId, String tableName, String keyColumn, String keyValue);

	@Select
	List<Map<String, Object>> getWeekHolidayList(String tenantId);

	@Select
	List<Map<String, Object>> getHolidayList(String tenantId);

	@Select
	List<Map<String, Object>> getNewsFileData(String tenantId, String newsCd);

	/**
	 * With sqlFile = true Doma needs no entity argument and binds these plain strings into the SQL
	 * file. The result is the number of rows deleted, and zero is returned without error.
	 */
	@Delete(sqlFile = true)
	int deleteDeliveryFeeCd(String tenantId, String userCd);

	@Delete(sqlFile = true)
	int deleteCalendarByYear(String tenantId, String calendarYear);

	@Select
	List<Map<String, Object>> getShoporder(String tenantId, String orderCd);

	/**
	 * Every key argument is passed as a String, including recordNo. Callers must convert numeric
	 * identifiers before calling.
	 */
	@Delete(sqlFile = true)
	int deleteOrderSpecialDetail(String tenantId, String orderCd, String itemTypeCd, String itemCd, String recordNo, String orderType);
	/**
	 * The amounts are BigDecimal so exact decimal values reach the database. The old last-update
	 * time and user are bound as plain strings. A zero result means the statement matched no row.
	 */
	@Update(sqlFile = true)
	int updateOrder(String tenantId, String orderCd, String oldLastDatetime, String oldLastUserCd,
					BigDecimal payTotalAmount, BigDecimal welfareUsageAmount,
					BigDecimal accountsReceivableAmount, BigDecimal prepayUsageAmount);

	/**
	 * oldPrice is a double, unlike the BigDecimal price and subtotal. It is bound as a floating
	 * value, so a price such as 0.1 may not compare exactly against a decimal column. The shipping
	 * arguments are plain ints.
	 */
	@Update(sqlFile = true)
	int updateOrderDetail(String tenantId, String orderCd, String detailRecordNo, int taxDutyDiv,
					String itemCd, BigDecimal price, BigDecimal taxRate,
					BigDecimal oldQuantity, BigDecimal quantity, BigDecimal subtotal,
					double oldPrice,
					int oldTaxDutyDiv, int shipping, int wellfareShipping, int prepaidShipping, int changedNotShipping);

	/**
	 * The CartItem is bound as an ordinary parameter, not as a Doma entity. Only the properties
	 * the SQL file references are written, and no entity lifecycle callbacks run.
	 */
	@Update(sqlFile = true)
	 int updateCartItem(String tenantId, String itemCd, String cartId,
	                             CartItem cartItem);

	/**
	 * Takes only a sequence name, unlike most methods here, which are scoped by tenant id.
	 */
	@Select
	List<Map<String, Object>> getSeqNextVal(String seqName);

	@Select
	List<Map<String, Object>> getSeqSfNextVal(String tenantId, String tableName,
											  String colCd);

	/**
	 * includeDeleted is bound as a boolean flag that the SQL file reads to widen or narrow the
	 * rows returned.
	 */
	@Select
	List<Map<String, Object>> getCartByItemCd(String tenantId, String itemCd,
											  String cartId, String warehouseCd, boolean includeDeleted);

	@Select
	List<Map<String, Object>> getCartByCartId(String tenantId, String itemTypeCd, String orderType, String cartId);

	@Select
	List<Map<String, Object>> getCartQuantityCount(String tenantId, String cartId, String orderType, String itemTypeCd);

	/**
	 * The sales time comes in as a pre-formatted string (salesDatetimeStr), not a Timestamp. Its
	 * format has to match whatever the SQL file compares it against.
	 */
	@Select
	 List<Map<String, Object>> getCartPriceList(String tenantId, String itemCd, String cartId,
												String deliveryKbnCd, String deliveryFeeCd, String priceKbnCd, String salesDatetimeStr,
												String currencyCd, String userCd);

	/**
	 * Every argument, including the quantity and the member and special-tier flags, is a String.
	 * Callers must format numbers and flags before calling.
	 */
	@Select
	List<Map<String, Object>> getItemUserPrice(String tenantId, String deliveryFeeCd, String priceCalcDatetimeStr,
											   String itemCd,  String priceAppliedQuantity, String currencyCd,
											   String priceKbn, String isMember, String isSvip);
	@Select
	List<Map<String, Object>> getWebCampaignList(String tenantId);

	/**
	 * Unlike getWebCampaignList, this variant takes an explicit Timestamp, so the lookup is made
	 * at the given date.
	 */
	@Select
	List<Map<String, Object>> getWebCampaignListForOrderHisInfo(String tenantId, Timestamp targetDate);

	@Select
	List<Map<String, Object>> getChargeFeeSettingList(String tenantId);

	@Select
	List<Map<String, Object>> getLastSelectedDelivery(String tenantId, String gid, int uriageKbnCd);

	@Select
	List<Map<String, Object>> getMatchingDeliveryFee(String tenantId, String address);

	@Select
	List<Map<String, Object>> getTmpOrderDetail(String tenantId, String gid);

	@Select
	List<Map<String, Object>> getTmpOrder(String tenantId, String gid);

	@Select
	List<Map<String, Object>> getTmpOrderDetailExt(String tenantId, String gid);

	@Select
	List<Map<String, Object>> getTmpOrderExt(String tenantId, String gid);

	@Select
	List<Map<String, Object>> getPaymentWay(String tenantId, String webPaymentList, String itemTypeCd);

	@Select
	List<Map<String, Object>> getCreditNumberOfPayment(String tenantId);
	@Select
	List<Map<String, Object>> getCreditNumberOfPaymentMethod(String tenantId);
	@Select
	List<Map<String, Object>> getCreditPayment(String tenantId);
	@Select
	List<Map<String, Object>> getCreditPaymentMethod(String tenantId);
	@Select
	List<Map<String, Object>> getConveniencePayment(String tenantId);
	@Select
	List<Map<String, Object>> getSmbcPayment(String tenantId, String smbcPaymentSettingId);
	@Select
	List<Map<String, Object>> getUserPaymentSetting(String tenantId, String userCd);
	@Select
	List<Map<String, Object>> getPayment(String tenantId);

	/**
	 * The tax queries take a Timestamp reference date, so the rows returned depend on the moment
	 * passed in rather than on the database clock.
	 */
	@Select
	List<Map<String, Object>> getTaxSettingByTaxDivCd(String tenantId, String taxDivCd, Timestamp systemDate);

	@Select
	List<Map<String, Object>> getTaxRateByDate(String tenantId, Timestamp systemDate);

	@Select
	List<Map<String, Object>> getTaxReducedRateByDate(String tenantId, Timestamp systemDate);

	@Select
	List<Map<String, Object>> getCartForOrder(String tenantId, String itemCd, String orderType, String cartId);

	@Select
	List<Map<String, Object>> getItemForOrder(String tenantId, String itemCd, String userCd);

	@Delete(sqlFile = true)
	int deleteOrder(String tenantId, String orderCd);

	@Delete(sqlFile = true)
	int deleteOrderDetail(String tenantId, String orderCd);
	@Delete(sqlFile = true)
	int deleteOrderDetailByRecordNo(String tenantId, String orderCd, String detailRecordNo);
	@Delete(sqlFile = true)
	int deleteCartItem(String tenantId, String itemCd, String orderType, String cartId);

	/**
	 * The list of table names is bound as a collection parameter. An empty list still runs the SQL
	 * file.
	 */
	@Select
	List<Map<String, Object>> selectSettings(String tenantId, List<String> tableNames);

	@Select
	List<Map<String, Object>> selectSortsByPageDiv(String tenantId, String pageDiv);
	/**
	 * The ActionDto and the string map are passed whole. The SQL file reads their properties and
	 * entries, so keys it expects must be present in data.
	 */
	@Select
	List<Map<String, Object>> selectShohins(String tenantId, ActionDto action, Map<String,String> data);

	@Select
	List<Map<String, Object>> selectShohinCategories(String tenantId, int pageDiv);

	@Select
	List<Map<String, Object>> selectSystemSettingValData(String tenantId, String systemSettingId);

	@Update(sqlFile = true)
	int updateFixedMessageData(String tenantId, String sentenceDiv, String sentence);

	@Update(sqlFile = true)
	int updateMailSettingData(String tenantId, String mailCd,  String mailInfoDivText,
								   String subject,  String senderAddress,  String senderPsw,
								   String teConfirmText, String teConfirmKbnText, String methodFlgText);

	/**
	 * Paging is done through the offset and limit ints inside the SQL file, not through Doma
	 * SelectOptions. For example, offset 20 with limit 10 asks for the third page of ten.
	 * conditionValues are bound separately from the condition text.
	 */
	@Select
	List<Map<String, Object>> selectTableData(String tenantId, String tableName, String selectColumnList,
	                                                String condition, String orderColumnList,
	                                                int offset, int limit, List<String> conditionValues);

	/**
	 * The Item is bound as a plain parameter, so which columns change is decided entirely by the
	 * SQL file.
	 */
	@Update(sqlFile = true)
	 int updateShohinData(String tenantId, Item item);

	@Delete(sqlFile = true)
	 int deleteShohinFiles(String tenantId, String itemCd);

	@Insert(sqlFile = true)
	 int insertShohinFileData(String tenantId, ItemFile file);

	@Select
	 List<Map<String, Object>> selectShohinThresholdData(String tenantId, String itemCd);

	@Insert(sqlFile = true)
	 int insertShohinThresholdData(String tenantId, ItemStockThreshold threshold);
	@Update(sqlFile = true)
	 int updateShohinThresholdData(String tenantId, ItemStockThreshold threshold);

	@Insert(sqlFile = true)
	int insertShohinData(String tenantId, Item item);

	@Delete(sqlFile = true)
	int deleteShohinData(String tenantId, String itemCd);

	@Delete(sqlFile = true)
	int deleteShohinThresholdData(String tenantId, String itemCd);

	/**
	 * Same kind of paged read as selectTableData, but page and limit arrive as Strings here.
	 */
	@Select
	List<Map<String, Object>> selectEditTableDataList(String tenantId, String tableName, String selectColumnList,
														   String queryConditions, String orderByColumnList,
														   String page, String limit);
	@Select
	List<Map<String, Object>> selectRowForDownload(String tenantId, String tableName, String selectColumnList,
													String queryConditions);

	@Select
	Map<String, Object> insertEditTableData(String tenantId, String tableName, String userName, String columnValueJson);


	@Select
	Map<String, Object> insertEditTableDataByGeneratedValue(String tenantId, String tableName, String columnValueJson,
															 String autoKeyColumnName);

	/**
	 * outputReverseMigrationJson is an int flag bound as is. The definition file name is passed
	 * through as a string.
	 */
	@Select
	Map<String, Object> insertEditTableDataUsingScreenItemDefinitionFile(String tenantId, String tableName, String userName,
																			 String columnValueJson, String definitionFileName, int outputReverseMigrationJson);

	@Select
	Map<String, Object> updateEditTableData(String tenantId, String tableName, String userName, String columnValueJson);

	@Select
	Map<String, Object> deleteEditTableData(String tenantId, String tableName, String queryConditions);

	/**
	 * The logical-delete variant also takes the user name, while the physical deleteEditTableData
	 * above does not.
	 */
	@Select
	Map<String, Object> deleteEditTableDataLogically(String tenantId, String tableName, String userName, String queryConditions);

	@Select
	Map<String, Object> getEditTableRow(String tenantId, String tableName, String selectColumnList,
											 String keyJson);
	@Select
	List<Map<String, Object>> getSelpopupColumns(String tenantId, String tableName);

	@Delete(sqlFile = true)
	int deleteEditTableChildData(String tenantId, String tableName, String fieldWhere);

	@Update(sqlFile = true)
	int deleteEditTableChildDataLogically(String tenantId, String tableName, String fieldWhere,
												String userName);

	/**
	 * Returns one row as a Map, or null when the table yields none.
	 */
	@Select
	Map<String, Object>  getKeyColumns(String tenantId, String tableName);

	@Select
	List<Map<String, Object>> getLabelListShohinCategory(String tenantId);

	@Select
	List<Map<String, Object>> getFixedMessageListEditable(String tenantId);

	@Select
	List<Map<String, Object>> getMailPatternList(String tenantId);

	/**
	 * Like insertEditTableData, but the caller also passes the key column list as a string.
	 */
	@Select
	Map<String, Object> insertEditTableDataByKeyColumns(String tenantId, String tableName,
															 String userName, String columnValueJson, String keyColumns);

	@Select
	Map<String, Object> updateEditTableDataByKeyColumns(String tenantId, String tableName,
															 String userName, String columnValueJson, String keyColumns);

	@Select
    List<Map<String, Object>> selectAdminUser(String tenantId, String userCd, String userName, String statusCd);

	@Select
    List<Map<String, Object>> selectUserCharge(String tenantId, String userCd, String chargeName, String statusCd);

	@Select
    List<Map<String, Object>> selectUserChargeByUserChargeId(String tenantId, String userChargeId);

	@Select
    List<Map<String, Object>> selectNewMemberApproval(String tenantId, String dateFunctionName, String userName,
															String additionalCondition);

	@Select
	Map<String, Object>  updateMergeEditTableData(String tenantId, String tableName, String userName, String columnValueJson, String keyColumns);

	@Select
	Map<String, Object> getUserByUserCdForUserSite(String tenantId, String userCd, String gid);

	@Select
	Map<String, Object> getUserChargeInfoByUserCdUserChargeId(String tenantId, String userCd, String userChargeId);

	@Select
	List<Map<String, Object>> getUserSystemAuthority(String tenantId, String defaultAuthorityDiv, boolean adminDisp, String userChargeId);

	@Select
	List<Map<String, Object>> getListByUserChargeId(String tenantId, String userChargeId, String targetSystemCd);

	@Select
	Map<String, Object> getTableInfo(String tenantId, String tableName);
	/**
	 * The function name comes first and is bound like any other parameter. Each
	 * BySpecifiedFunction method still returns one result row as a Map.
	 */
	@Select
	Map<String, Object> insertEditTableDataBySpecifiedFunction(String functionName, String tenantId, String tableName,
																	String userName, String columnValueJson);
	@Select
	Map<String, Object> updateEditTableDataBySpecifiedFunction(String functionName, String tenantId, String tableName,
																	String userName, String columnValueJson);
	@Select
	Map<String, Object> deleteEditTableDataBySpecifiedFunction(String functionName, String tenantId,
																	String tableName, String queryConditions);

	@Select
	Map<String, Object> deleteEditTableDataLogicallyBySpecifiedFunction(String functionName, String tenantId, String tableName,
																			String userName, String queryConditions);

	/**
	 * Passes a raw JSON string and returns a single mapped row. The keyed variant below adds a key
	 * argument.
	 */
	@Select
	Map<String, Object> selectEditTableDataFromJson(String tenantId, String tableName, String json);

	@Select
	Map<String, Object> selectEditTableDataFieldFromJson(String tenantId, String tableName, String json, String key);
}
