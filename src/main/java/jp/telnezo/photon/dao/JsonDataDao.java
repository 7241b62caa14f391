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

@Dao(config = DomaConfig.class)
public interface JsonDataDao extends BaseDao  {
	@Select
	List<Map<String, Object>> getDuplicatedList(String moduleId, String tableName, String keyColumn1, String keyColumn2, String keyValue1, String keyValue2);

	@Select
	List<Map<String, Object>> getExistingList(String moduleId, String tableName, String keyColumn, String keyValue);

	@Select
	List<Map<String, Object>> getWeekHolidayList(String moduleId);

	@Select
	List<Map<String, Object>> getHolidayList(String moduleId);

	@Select
	List<Map<String, Object>> getNewsFileData(String moduleId, String newsCd);

	@Delete(sqlFile = true)
	int deleteDeliveryFeeCd(String moduleId, String userCd);

	@Delete(sqlFile = true)
	int deleteCalendarByYear(String moduleId, String calendarYear);

	@Select
	List<Map<String, Object>> getShoporder(String moduleId, String orderCd);

	@Delete(sqlFile = true)
	int deleteOrderSpecialDetail(String moduleId, String orderCd, String itemTypeCd, String itemCd, String recordNo, String orderType);
	@Update(sqlFile = true)
	int updateOrder(String moduleId, String orderCd, String oldLastDatetime, String oldLastUserCd,
					BigDecimal payTotalAmount, BigDecimal welfareUsageAmount,
					BigDecimal accountsReceivableAmount, BigDecimal prepayUsageAmount);

	@Update(sqlFile = true)
	int updateOrderDetail(String moduleId, String orderCd, String detailRecordNo, int taxDutyDiv,
					String itemCd, BigDecimal price, BigDecimal taxRate,
					BigDecimal oldQuantity, BigDecimal quantity, BigDecimal subtotal,
					double oldPrice,
					int oldTaxDutyDiv, int shipping, int wellfareShipping, int prepaidShipping, int changedNotShipping);

	@Update(sqlFile = true)
	 int updateCartItem(String moduleId, String itemCd, String cartId,
	                             CartItem cartItem);

	@Select
	List<Map<String, Object>> getSeqNextVal(String seqName);

	@Select
	List<Map<String, Object>> getSeqSfNextVal(String moduleId, String seqName,
											  String docTypeCd);

	@Select
	List<Map<String, Object>> getCartByItemCd(String moduleId, String itemCd,
											  String cartId, String warehouseCd, boolean includeDeleted);

	@Select
	List<Map<String, Object>> getCartByCartId(String moduleId, String itemTypeCd, String orderType, String cartId);

	@Select
	List<Map<String, Object>> getCartQuantityCount(String moduleId, String cartId, String orderType, String itemTypeCd);

	@Select
	 List<Map<String, Object>> getCartPriceList(String moduleId, String itemCd, String cartId,
												String deliveryKbnCd, String deliveryFeeCd, String priceKbnCd, String salesDatetimeStr,
												String currencyCd, String userCd);

	@Select
	List<Map<String, Object>> getItemUserPrice(String moduleId, String deliveryFeeCd, String priceCalcDatetimeStr,
											   String itemCd,  String priceAppliedQuantity, String currencyCd,
											   String priceKbn, String isMember, String isSvip);
	@Select
	List<Map<String, Object>> getWebCampaignList(String moduleId);

	@Select
	List<Map<String, Object>> getWebCampaignListForOrderHisInfo(String moduleId, Timestamp targetDate);

	@Select
	List<Map<String, Object>> getChargeFeeSettingList(String moduleId);

	@Select
	List<Map<String, Object>> getLastSelectedDelivery(String moduleId, String gid, int uriageKbnCd);

	@Select
	List<Map<String, Object>> getMatchingDeliveryFee(String moduleId, String brithDeliveryFeeCd);

	@Select
	List<Map<String, Object>> getTmpOrderDetail(String moduleId, String gid);

	@Select
	List<Map<String, Object>> getTmpOrder(String moduleId, String gid);

	@Select
	List<Map<String, Object>> getTmpOrderDetailExt(String moduleId, String gid);

	@Select
	List<Map<String, Object>> getTmpOrderExt(String moduleId, String gid);

	@Select
	List<Map<String, Object>> getPaymentWay(String moduleId, String webPaymentList, String itemTypeCd);

	@Select
	List<Map<String, Object>> getCreditNumberOfPayment(String moduleId);
	@Select
	List<Map<String, Object>> getCreditNumberOfPaymentMethod(String moduleId);
	@Select
	List<Map<String, Object>> getCreditPayment(String moduleId);
	@Select
	List<Map<String, Object>> getCreditPaymentMethod(String moduleId);
	@Select
	List<Map<String, Object>> getConveniencePayment(String moduleId);
	@Select
	List<Map<String, Object>> getSmbcPayment(String moduleId, String smbcPaymentSettingId);
	@Select
	List<Map<String, Object>> getUserPaymentSetting(String moduleId, String userCd);
	@Select
	List<Map<String, Object>> getPayment(String moduleId);

	@Select
	List<Map<String, Object>> getTaxSettingByTaxDivCd(String moduleId, String taxDivCd, Timestamp systemDate);

	@Select
	List<Map<String, Object>> getTaxRateByDate(String moduleId, Timestamp systemDate);

	@Select
	List<Map<String, Object>> getTaxReducedRateByDate(String moduleId, Timestamp systemDate);

	@Select
	List<Map<String, Object>> getCartForOrder(String moduleId, String itemCd, String orderType, String cartId);

	@Select
	List<Map<String, Object>> getItemForOrder(String moduleId, String itemTypeCd, String itemCd);

	@Delete(sqlFile = true)
	int deleteOrder(String moduleId, String orderCd);

	@Delete(sqlFile = true)
	int deleteOrderDetail(String moduleId, String orderCd);
	@Delete(sqlFile = true)
	int deleteOrderDetailByRecordNo(String moduleId, String orderCd, String detailRecordNo);
	@Delete(sqlFile = true)
	int deleteCartItem(String moduleId, String itemCd, String orderType, String cartId);

	@Select
	List<Map<String, Object>> selectSettings(String siteCd, List<String> appNames);

	@Select
	List<Map<String, Object>> selectSortsByPageDiv(String siteCd, String pageDiv);
	@Select
	List<Map<String, Object>> selectShohins(String siteCd, ActionDto action, Map<String,String> data);

	@Select
	List<Map<String, Object>> selectShohinCategories(String siteCd, int pageDiv);

	@Select
	List<Map<String, Object>> selectSystemSettingValData(String moduleId, String settingType);

	@Update(sqlFile = true)
	int updateFixedMessageData(String moduleId, String sentenceDiv, String sentence);

	@Update(sqlFile = true)
	int updateMailSettingData(String moduleId, String mailCd,  String mailInfoDivText,
								   String subject,  String senderAddress,  String senderPsw,
								   String teConfirmText, String teConfirmKbnText, String methodFlgText);

	@Select
	List<Map<String, Object>> selectTableData(String moduleId, String tableName, String condition,
	                                                String selectColumnList, String orderColumnList,
	                                                int pageSize, int currentPage, List<String> conditionValues);

	@Update(sqlFile = true)
	 int updateShohinData(String moduleId, Item item);

	@Delete(sqlFile = true)
	 int deleteShohinFiles(String moduleId, String itemCd);

	@Insert(sqlFile = true)
	 int insertShohinFileData(String moduleId, ItemFile file);

	@Select
	 List<Map<String, Object>> selectShohinThresholdData(String moduleId, String itemCd);

	@Insert(sqlFile = true)
	 int insertShohinThresholdData(String moduleId, ItemStockThreshold threshold);
	@Update(sqlFile = true)
	 int updateShohinThresholdData(String moduleId, ItemStockThreshold threshold);

	@Insert(sqlFile = true)
	int insertShohinData(String moduleId, Item item);

	@Delete(sqlFile = true)
	int deleteShohinData(String moduleId, String itemCd);

	@Delete(sqlFile = true)
	int deleteShohinThresholdData(String moduleId, String itemCd);

	@Select
	List<Map<String, Object>> selectEditTableDataList(String moduleId, String tableName, String queryConditions,
														   String selectColumnList, String orderByColumnList,
														   String pageSize, String currentPage);
	@Select
	List<Map<String, Object>> selectRowForDownload(String moduleId, String tableName, String selectColumnList,
													String queryConditions);

	@Select
	Map<String, Object> insertEditTableData(String moduleId, String tableName, String columnValueJson, String autoKeyColumnName);


	@Select
	Map<String, Object> insertEditTableDataByGeneratedValue(String moduleId, String tableName, String columnValueJson,
															 String autoKeyColumnName);

	@Select
	Map<String, Object> insertEditTableDataUsingScreenItemDefinitionFile(String moduleId, String tableName, String columnValueJson,
																			 String autoKeyColumnName, String definitionFileName, int outputReverseMigrationJson);

	@Select
	Map<String, Object> updateEditTableData(String moduleId, String tableName, String columnValueJson, String queryConditions);

	@Select
	Map<String, Object> deleteEditTableData(String moduleId, String tableName, String queryConditions);

	@Select
	Map<String, Object> deleteEditTableDataLogically(String moduleId, String tableName, String queryConditions, String columnValueJson);

	@Select
	Map<String, Object> getEditTableRow(String moduleId, String tableName, String condition,
											 String orderColumnList);
	@Select
	List<Map<String, Object>> getSelpopupColumns(String moduleId, String tableName);

	@Delete(sqlFile = true)
	int deleteEditTableChildData(String moduleId, String tableName, String fieldWhere);

	@Update(sqlFile = true)
	int deleteEditTableChildDataLogically(String moduleId, String tableName, String fieldWhere,
												String fieldJson);

	@Select
	Map<String, Object>  getKeyColumns(String moduleId, String tableName);

	@Select
	List<Map<String, Object>> getLabelListShohinCategory(String moduleId);

	@Select
	List<Map<String, Object>> getFixedMessageListEditable(String moduleId);

	@Select
	List<Map<String, Object>> getMailPatternList(String moduleId);

	@Select
	Map<String, Object> insertEditTableDataByKeyColumns(String moduleId, String tableName,
															 String columnValueJson, String keyColumns, String whereKeyColumnValueJson);

	@Select
	Map<String, Object> updateEditTableDataByKeyColumns(String moduleId, String tableName,
															 String columnValueJson, String keyColumns, String whereKeyColumnValueJson);

	@Select
    List<Map<String, Object>> selectAdminUser(String moduleId, String userCd, String userName, String statusCd);

	@Select
    List<Map<String, Object>> selectUserCharge(String moduleId, String userCd, String chargeName, String statusCd);

	@Select
    List<Map<String, Object>> selectUserChargeByUserChargeId(String moduleId, String userChargeId);

	@Select
    List<Map<String, Object>> selectNewMemberApproval(String moduleId, String dateFunctionName, String userName,
															String additionalCondition);

	@Select
	Map<String, Object>  updateMergeEditTableData(String moduleId, String tableName, String columnValueJson, String queryConditions, String keyColumnName);

	@Select
	Map<String, Object> getUserByUserCdForUserSite(String moduleId, String userCd, String gid);

	@Select
	Map<String, Object> getUserChargeInfoByUserCdUserChargeId(String moduleId, String userCd, String userChargeId);

	@Select
	List<Map<String, Object>> getUserSystemAuthority(String moduleId, String userCd, boolean bDefine, String targetSystemCd);

	@Select
	List<Map<String, Object>> getListByUserChargeId(String moduleId, String userChargeId, String targetSystemCd);

	@Select
	Map<String, Object> getTableInfo(String tableCatalog, String tableName);
	@Select
	Map<String, Object> insertEditTableDataBySpecifiedFunction(String moduleId, String tableName, String bodyString,
																	String whereString, String functionName);
	@Select
	Map<String, Object> updateEditTableDataBySpecifiedFunction(String moduleId, String tableName, String bodyString,
																	String whereString, String functionName);
	@Select
	Map<String, Object> deleteEditTableDataBySpecifiedFunction(String moduleId, String tableName,
																	String whereString, String functionName);

	@Select
	Map<String, Object> deleteEditTableDataLogicallyBySpecifiedFunction(String moduleId, String tableName, String bodyString,
																			String whereString, String functionName);

	@Select
	Map<String, Object> selectEditTableDataFromJson(String moduleId, String tableName, String json);

	@Select
	Map<String, Object> selectEditTableDataFieldFromJson(String moduleId, String tableName, String json, String key);
}
