/*
 * Runs JsonDataDao calls as SQL files through Doma query and command objects built by hand. Each
 * public method passes its own name, a comma-separated list of SQL parameter names in argument
 * order, and its arguments to one of five helpers: selectList, selectOne, insert, update or
 * delete. All of them go through execute, which finds the interface Method by name in METHODS and
 * wraps the work in entering/exiting/throwing log calls. Inside, the query is given common
 * settings by setUpQuery, filled by addParameters, pointed at SQL_DIR plus the method name plus
 * ".sql", prepared, executed through the matching command, and completed.
 */
package jp.telnezo.photon.dao;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.model.CartItem;
import jp.telnezo.photon.model.Item;
import jp.telnezo.photon.model.ItemFile;
import jp.telnezo.photon.model.ItemStockThreshold;

import org.seasar.doma.DomaNullPointerException;
import org.seasar.doma.FetchType;
import org.seasar.doma.MapKeyNamingType;
import org.seasar.doma.internal.jdbc.command.MapResultListHandler;
import org.seasar.doma.internal.jdbc.command.MapSingleResultHandler;
import org.seasar.doma.jdbc.Config;
import org.seasar.doma.jdbc.SqlLogType;
import org.seasar.doma.jdbc.command.ResultSetHandler;
import org.seasar.doma.jdbc.query.AbstractQuery;
import org.seasar.doma.jdbc.query.SqlFileDeleteQuery;
import org.seasar.doma.jdbc.query.SqlFileInsertQuery;
import org.seasar.doma.jdbc.query.SqlFileModifyQuery;
import org.seasar.doma.jdbc.query.SqlFileSelectQuery;
import org.seasar.doma.jdbc.query.SqlFileUpdateQuery;

/**
 * JsonDataDao の実装(MetaObjectDaoImpl と同じく手書き)。
 * SQLファイルは META-INF/jp/telnezo/photon/dao/JsonDataDao/&lt;メソッド名&gt;.sql 、
 * 検索結果のキーはカラム名そのまま(MapKeyNamingType.NONE)。
 *
 * <pre>
 * SQLファイルで使うパラメータ名はインターフェースの引数名と同じ。
 * selectTableData の condition は conditionValues の n 番目の値を PRM.VALS[n] で参照する。
 * insertEditTableDataUsingScreenItemDefinitionFile の5,6番目に呼出し側は "納品先コード", 7 を渡す。
 * </pre>
 */
public class JsonDataDaoImpl extends BaseDaoImpl implements JsonDataDao {
    static {
        // Runs once when the class is initialized, before any query can be built, and checks the
        // Doma runtime on the classpath against this version string; if they differ, the exception
        // from the check fails class initialization, so no DAO instance can be created.
        org.seasar.doma.internal.Artifact.validateVersion("2.6.0");
    }

    /**
     * Passed to setCallerClassName and to each entering/exiting/throwing call, so log output names
     * this class. Because it is a literal rather than derived from the class object, it has to be
     * edited by hand if the class is renamed or moved to another package.
     */
    private static final String CLASS_NAME = "jp.telnezo.photon.dao.JsonDataDaoImpl";

    /**
     * Shared prefix of each SQL file path. select and setUpModifyQuery append the method name and
     * ".sql", so getHolidayList resolves to this prefix followed by "getHolidayList.sql". Renaming
     * a DAO method therefore also means renaming its SQL file.
     */
    private static final String SQL_DIR = "META-INF/jp/telnezo/photon/dao/JsonDataDao/";

    /** メソッド名 → JsonDataDaoのメソッド(オーバーロードはない) */
    private static final Map<String, Method> METHODS = Arrays.stream(JsonDataDao.class.getDeclaredMethods())
            .collect(Collectors.toMap(Method::getName, m -> m));

    /** パラメータ登録 */
    private interface ParameterAdder {
        /**
         * Lets addParameters fill either a SqlFileSelectQuery or a SqlFileModifyQuery, which have
         * no shared addParameter type here, by taking a method reference such as
         * query::addParameter.
         */
        void add(String name, Class<?> type, Object value);
    }

    /**
     * The public constructors all use the shared DomaConfig.singleton(). The protected ones let a
     * subclass supply its own Config, which setUpQuery later hands to each query through the
     * inherited __config field.
     */
    public JsonDataDaoImpl() {
        super(DomaConfig.singleton());
    }

    /**
     * @param connection
     *            コネクション
     */
    public JsonDataDaoImpl(Connection connection) {
        super(DomaConfig.singleton(), connection);
    }

    /**
     * @param dataSource
     *            データソース
     */
    public JsonDataDaoImpl(DataSource dataSource) {
        super(DomaConfig.singleton(), dataSource);
    }

    /**
     * @param config
     *            設定
     */
    protected JsonDataDaoImpl(Config config) {
        super(config);
    }

    /**
     * @param config
     *            設定
     * @param connection
     *            コネクション
     */
    protected JsonDataDaoImpl(Config config, Connection connection) {
        super(config, connection);
    }

    /**
     * @param config
     *            設定
     * @param dataSource
     *            データソース
     */
    protected JsonDataDaoImpl(Config config, DataSource dataSource) {
        super(config, dataSource);
    }

    /**
     * The names string must list the parameters in the same order as the method signature, because
     * addParameters pairs the i-th name with the i-th declared parameter type and the i-th
     * argument. Here index 3 is "keyColumn2", so it gets String.class and the value of keyColumn2.
     */
    @Override
    public List<Map<String, Object>> getDuplicatedList(String tenantId, String tableName, String keyColumn1,
            String keyColumn2, String keyValue1, String keyValue2) {
        return selectList("getDuplicatedList",
                "tenantId,tableName,keyColumn1,keyColumn2,keyValue1,keyValue2",
                tenantId, tableName, keyColumn1, keyColumn2, keyValue1, keyValue2);
    }

    @Override
    public List<Map<String, Object>> getExistingList(String tenantId, String tableName, String keyColumn,
            String keyValue) {
        return selectList("getExistingList",
                "tenantId,tableName,keyColumn,keyValue",
                tenantId, tableName, keyColumn, keyValue);
    }

    /**
     * Single-parameter lookups like this one still pass a names string, which splits to the one
     * name "tenantId".
     */
    @Override
    public List<Map<String, Object>> getWeekHolidayList(String tenantId) {
        return selectList("getWeekHolidayList", "tenantId", tenantId);
    }

    @Override
    public List<Map<String, Object>> getHolidayList(String tenantId) {
        return selectList("getHolidayList", "tenantId", tenantId);
    }

    @Override
    public List<Map<String, Object>> getNewsFileData(String tenantId, String newsCd) {
        return selectList("getNewsFileData", "tenantId,newsCd", tenantId, newsCd);
    }

    /**
     * Goes through the delete path, so the returned int is the row count reported by Doma's delete
     * command, 0 when no row matched.
     */
    @Override
    public int deleteDeliveryFeeCd(String tenantId, String userCd) {
        return delete("deleteDeliveryFeeCd", "tenantId,userCd", tenantId, userCd);
    }

    @Override
    public int deleteCalendarByYear(String tenantId, String calendarYear) {
        return delete("deleteCalendarByYear", "tenantId,calendarYear", tenantId, calendarYear);
    }

    @Override
    public List<Map<String, Object>> getShoporder(String tenantId, String orderCd) {
        return selectList("getShoporder", "tenantId,orderCd", tenantId, orderCd);
    }

    /**
     * Six names for six parameters; the loop in addParameters runs once per name, so adding a
     * parameter to the interface without extending this string leaves that argument unbound in the
     * SQL file.
     */
    @Override
    public int deleteOrderSpecialDetail(String tenantId, String orderCd, String itemTypeCd, String itemCd,
            String recordNo, String orderType) {
        return delete("deleteOrderSpecialDetail",
                "tenantId,orderCd,itemTypeCd,itemCd,recordNo,orderType",
                tenantId, orderCd, itemTypeCd, itemCd, recordNo, orderType);
    }

    /**
     * The names string is built by concatenation, so the comma at the end of the first piece
     * matters. Without it, "welfareUsageAmount" and "accountsReceivableAmount" would fuse into one
     * name, only 7 names would exist for 8 arguments, the fused name would take
     * welfareUsageAmount's value, and prepayUsageAmount would never be registered.
     */
    @Override
    public int updateOrder(String tenantId, String orderCd, String oldLastDatetime, String oldLastUserCd,
            BigDecimal payTotalAmount, BigDecimal welfareUsageAmount, BigDecimal accountsReceivableAmount,
            BigDecimal prepayUsageAmount) {
        return update("updateOrder",
                "tenantId,orderCd,oldLastDatetime,oldLastUserCd,payTotalAmount,welfareUsageAmount," +
                "accountsReceivableAmount,prepayUsageAmount",
                tenantId, orderCd, oldLastDatetime, oldLastUserCd, payTotalAmount, welfareUsageAmount,
                accountsReceivableAmount, prepayUsageAmount);
    }

    /**
     * The primitive arguments are boxed by the varargs call, but addParameters registers them with
     * the declared types from the interface, so taxDutyDiv goes in as int.class and oldPrice as
     * double.class, not Integer or Double.
     */
    @Override
    public int updateOrderDetail(String tenantId, String orderCd, String detailRecordNo, int taxDutyDiv,
            String itemCd, BigDecimal price, BigDecimal taxRate, BigDecimal oldQuantity, BigDecimal quantity,
            BigDecimal subtotal, double oldPrice, int oldTaxDutyDiv, int shipping, int wellfareShipping,
            int prepaidShipping, int changedNotShipping) {
        return update("updateOrderDetail",
                "tenantId,orderCd,detailRecordNo,taxDutyDiv,itemCd,price,taxRate,oldQuantity,quantity," +
                "subtotal,oldPrice,oldTaxDutyDiv,shipping,wellfareShipping,prepaidShipping,changedNotShipping",
                tenantId, orderCd, detailRecordNo, taxDutyDiv, itemCd, price, taxRate, oldQuantity, quantity,
                subtotal, oldPrice, oldTaxDutyDiv, shipping, wellfareShipping, prepaidShipping, changedNotShipping);
    }

    /**
     * The CartItem is bound as an ordinary named parameter through addParameter; setUpModifyQuery
     * registers no entity with the update query, so the SQL file itself decides which of its
     * properties are used.
     */
    @Override
    public int updateCartItem(String tenantId, String itemCd, String cartId, CartItem cartItem) {
        return update("updateCartItem", "tenantId,itemCd,cartId,cartItem", tenantId, itemCd, cartId, cartItem);
    }

    /**
     * The only method here without a tenantId parameter, so its names string starts directly with
     * "seqName".
     */
    @Override
    public List<Map<String, Object>> getSeqNextVal(String seqName) {
        return selectList("getSeqNextVal", "seqName", seqName);
    }

    @Override
    public List<Map<String, Object>> getSeqSfNextVal(String tenantId, String tableName, String colCd) {
        return selectList("getSeqSfNextVal", "tenantId,tableName,colCd", tenantId, tableName, colCd);
    }

    /**
     * includeDeleted is registered with boolean.class, its declared type, even though it arrives
     * boxed.
     */
    @Override
    public List<Map<String, Object>> getCartByItemCd(String tenantId, String itemCd, String cartId,
            String warehouseCd, boolean includeDeleted) {
        return selectList("getCartByItemCd",
                "tenantId,itemCd,cartId,warehouseCd,includeDeleted",
                tenantId, itemCd, cartId, warehouseCd, includeDeleted);
    }

    @Override
    public List<Map<String, Object>> getCartByCartId(String tenantId, String itemTypeCd, String orderType,
            String cartId) {
        return selectList("getCartByCartId",
                "tenantId,itemTypeCd,orderType,cartId",
                tenantId, itemTypeCd, orderType, cartId);
    }

    @Override
    public List<Map<String, Object>> getCartQuantityCount(String tenantId, String cartId, String orderType,
            String itemTypeCd) {
        return selectList("getCartQuantityCount",
                "tenantId,cartId,orderType,itemTypeCd",
                tenantId, cartId, orderType, itemTypeCd);
    }

    /**
     * Nine names split over a concatenation; as in updateOrder, the trailing comma before the
     * second piece keeps "currencyCd" and "userCd" as separate names.
     */
    @Override
    public List<Map<String, Object>> getCartPriceList(String tenantId, String itemCd, String cartId,
            String deliveryKbnCd, String deliveryFeeCd, String priceKbnCd, String salesDatetimeStr,
            String currencyCd, String userCd) {
        return selectList("getCartPriceList",
                "tenantId,itemCd,cartId,deliveryKbnCd,deliveryFeeCd,priceKbnCd,salesDatetimeStr,currencyCd," +
                "userCd",
                tenantId, itemCd, cartId, deliveryKbnCd, deliveryFeeCd, priceKbnCd, salesDatetimeStr, currencyCd,
                userCd);
    }

    @Override
    public List<Map<String, Object>> getItemUserPrice(String tenantId, String deliveryFeeCd,
            String priceCalcDatetimeStr, String itemCd, String priceAppliedQuantity, String currencyCd,
            String priceKbn, String isMember, String isSvip) {
        return selectList("getItemUserPrice",
                "tenantId,deliveryFeeCd,priceCalcDatetimeStr,itemCd,priceAppliedQuantity,currencyCd,priceKbn," +
                "isMember,isSvip",
                tenantId, deliveryFeeCd, priceCalcDatetimeStr, itemCd, priceAppliedQuantity, currencyCd, priceKbn,
                isMember, isSvip);
    }

    @Override
    public List<Map<String, Object>> getWebCampaignList(String tenantId) {
        return selectList("getWebCampaignList", "tenantId", tenantId);
    }

    @Override
    public List<Map<String, Object>> getWebCampaignListForOrderHisInfo(String tenantId, Timestamp targetDate) {
        return selectList("getWebCampaignListForOrderHisInfo", "tenantId,targetDate", tenantId, targetDate);
    }

    @Override
    public List<Map<String, Object>> getChargeFeeSettingList(String tenantId) {
        return selectList("getChargeFeeSettingList", "tenantId", tenantId);
    }

    /**
     * uriageKbnCd is declared int, so a caller cannot pass null for it; it is bound with
     * int.class.
     */
    @Override
    public List<Map<String, Object>> getLastSelectedDelivery(String tenantId, String gid, int uriageKbnCd) {
        return selectList("getLastSelectedDelivery", "tenantId,gid,uriageKbnCd", tenantId, gid, uriageKbnCd);
    }

    @Override
    public List<Map<String, Object>> getMatchingDeliveryFee(String tenantId, String address) {
        return selectList("getMatchingDeliveryFee", "tenantId,address", tenantId, address);
    }

    @Override
    public List<Map<String, Object>> getTmpOrderDetail(String tenantId, String gid) {
        return selectList("getTmpOrderDetail", "tenantId,gid", tenantId, gid);
    }

    @Override
    public List<Map<String, Object>> getTmpOrder(String tenantId, String gid) {
        return selectList("getTmpOrder", "tenantId,gid", tenantId, gid);
    }

    @Override
    public List<Map<String, Object>> getTmpOrderDetailExt(String tenantId, String gid) {
        return selectList("getTmpOrderDetailExt", "tenantId,gid", tenantId, gid);
    }

    @Override
    public List<Map<String, Object>> getTmpOrderExt(String tenantId, String gid) {
        return selectList("getTmpOrderExt", "tenantId,gid", tenantId, gid);
    }

    @Override
    public List<Map<String, Object>> getPaymentWay(String tenantId, String webPaymentList, String itemTypeCd) {
        return selectList("getPaymentWay", "tenantId,webPaymentList,itemTypeCd", tenantId, webPaymentList, itemTypeCd);
    }

    @Override
    public List<Map<String, Object>> getCreditNumberOfPayment(String tenantId) {
        return selectList("getCreditNumberOfPayment", "tenantId", tenantId);
    }

    @Override
    public List<Map<String, Object>> getCreditNumberOfPaymentMethod(String tenantId) {
        return selectList("getCreditNumberOfPaymentMethod", "tenantId", tenantId);
    }

    @Override
    public List<Map<String, Object>> getCreditPayment(String tenantId) {
        return selectList("getCreditPayment", "tenantId", tenantId);
    }

    @Override
    public List<Map<String, Object>> getCreditPaymentMethod(String tenantId) {
        return selectList("getCreditPaymentMethod", "tenantId", tenantId);
    }

    @Override
    public List<Map<String, Object>> getConveniencePayment(String tenantId) {
        return selectList("getConveniencePayment", "tenantId", tenantId);
    }

    @Override
    public List<Map<String, Object>> getSmbcPayment(String tenantId, String smbcPaymentSettingId) {
        return selectList("getSmbcPayment", "tenantId,smbcPaymentSettingId", tenantId, smbcPaymentSettingId);
    }

    @Override
    public List<Map<String, Object>> getUserPaymentSetting(String tenantId, String userCd) {
        return selectList("getUserPaymentSetting", "tenantId,userCd", tenantId, userCd);
    }

    @Override
    public List<Map<String, Object>> getPayment(String tenantId) {
        return selectList("getPayment", "tenantId", tenantId);
    }

    /**
     * Timestamp values are bound as Timestamp.class, the declared type, and reach the SQL file as
     * timestamps rather than strings.
     */
    @Override
    public List<Map<String, Object>> getTaxSettingByTaxDivCd(String tenantId, String taxDivCd, Timestamp systemDate) {
        return selectList("getTaxSettingByTaxDivCd", "tenantId,taxDivCd,systemDate", tenantId, taxDivCd, systemDate);
    }

    @Override
    public List<Map<String, Object>> getTaxRateByDate(String tenantId, Timestamp systemDate) {
        return selectList("getTaxRateByDate", "tenantId,systemDate", tenantId, systemDate);
    }

    @Override
    public List<Map<String, Object>> getTaxReducedRateByDate(String tenantId, Timestamp systemDate) {
        return selectList("getTaxReducedRateByDate", "tenantId,systemDate", tenantId, systemDate);
    }

    @Override
    public List<Map<String, Object>> getCartForOrder(String tenantId, String itemCd, String orderType, String cartId) {
        return selectList("getCartForOrder", "tenantId,itemCd,orderType,cartId", tenantId, itemCd, orderType, cartId);
    }

    @Override
    public List<Map<String, Object>> getItemForOrder(String tenantId, String itemCd, String userCd) {
        return selectList("getItemForOrder", "tenantId,itemCd,userCd", tenantId, itemCd, userCd);
    }

    @Override
    public int deleteOrder(String tenantId, String orderCd) {
        return delete("deleteOrder", "tenantId,orderCd", tenantId, orderCd);
    }

    @Override
    public int deleteOrderDetail(String tenantId, String orderCd) {
        return delete("deleteOrderDetail", "tenantId,orderCd", tenantId, orderCd);
    }

    @Override
    public int deleteOrderDetailByRecordNo(String tenantId, String orderCd, String detailRecordNo) {
        return delete("deleteOrderDetailByRecordNo",
                "tenantId,orderCd,detailRecordNo",
                tenantId, orderCd, detailRecordNo);
    }

    @Override
    public int deleteCartItem(String tenantId, String itemCd, String orderType, String cartId) {
        return delete("deleteCartItem", "tenantId,itemCd,orderType,cartId", tenantId, itemCd, orderType, cartId);
    }

    /**
     * tableNames is declared as List, so addParameters throws DomaNullPointerException naming
     * "tableNames" if it is null, before any SQL is built; an empty list is bound as is.
     */
    @Override
    public List<Map<String, Object>> selectSettings(String tenantId, List<String> tableNames) {
        return selectList("selectSettings", "tenantId,tableNames", tenantId, tableNames);
    }

    @Override
    public List<Map<String, Object>> selectSortsByPageDiv(String tenantId, String pageDiv) {
        return selectList("selectSortsByPageDiv", "tenantId,pageDiv", tenantId, pageDiv);
    }

    /**
     * ActionDto and Map arguments are bound whole with their declared types; only List parameters
     * get the null check, so a null action or data reaches the SQL file as null.
     */
    @Override
    public List<Map<String, Object>> selectShohins(String tenantId, ActionDto action, Map<String,String> data) {
        return selectList("selectShohins", "tenantId,action,data", tenantId, action, data);
    }

    /**
     * pageDiv is an int here but a String in selectSortsByPageDiv, and each is bound with its own
     * declared type.
     */
    @Override
    public List<Map<String, Object>> selectShohinCategories(String tenantId, int pageDiv) {
        return selectList("selectShohinCategories", "tenantId,pageDiv", tenantId, pageDiv);
    }

    @Override
    public List<Map<String, Object>> selectSystemSettingValData(String tenantId, String systemSettingId) {
        return selectList("selectSystemSettingValData", "tenantId,systemSettingId", tenantId, systemSettingId);
    }

    @Override
    public int updateFixedMessageData(String tenantId, String sentenceDiv, String sentence) {
        return update("updateFixedMessageData", "tenantId,sentenceDiv,sentence", tenantId, sentenceDiv, sentence);
    }

    /**
     * Another concatenated names string; "teConfirmKbnText" and "methodFlgText" only stay apart
     * because of the comma closing the second piece.
     */
    @Override
    public int updateMailSettingData(String tenantId, String mailCd, String mailInfoDivText, String subject,
            String senderAddress, String senderPsw, String teConfirmText, String teConfirmKbnText,
            String methodFlgText) {
        return update("updateMailSettingData",
                "tenantId,mailCd,mailInfoDivText,subject,senderAddress,senderPsw,teConfirmText," +
                "teConfirmKbnText,methodFlgText",
                tenantId, mailCd, mailInfoDivText, subject, senderAddress, senderPsw, teConfirmText,
                teConfirmKbnText, methodFlgText);
    }

    /**
     * offset and limit are bound as int.class. conditionValues is a List, so a null list throws
     * DomaNullPointerException naming "conditionValues"; callers with no condition values need to
     * pass an empty list.
     */
    @Override
    public List<Map<String, Object>> selectTableData(String tenantId, String tableName, String selectColumnList,
            String condition, String orderColumnList, int offset, int limit, List<String> conditionValues) {
        return selectList("selectTableData",
                "tenantId,tableName,selectColumnList,condition,orderColumnList,offset,limit,conditionValues",
                tenantId, tableName, selectColumnList, condition, orderColumnList, offset, limit, conditionValues);
    }

    @Override
    public int updateShohinData(String tenantId, Item item) {
        return update("updateShohinData", "tenantId,item", tenantId, item);
    }

    @Override
    public int deleteShohinFiles(String tenantId, String itemCd) {
        return delete("deleteShohinFiles", "tenantId,itemCd", tenantId, itemCd);
    }

    /**
     * Goes through the insert path; the ItemFile is bound as a plain named parameter and the
     * return value is the inserted row count from Doma's insert command.
     */
    @Override
    public int insertShohinFileData(String tenantId, ItemFile file) {
        return insert("insertShohinFileData", "tenantId,file", tenantId, file);
    }

    @Override
    public List<Map<String, Object>> selectShohinThresholdData(String tenantId, String itemCd) {
        return selectList("selectShohinThresholdData", "tenantId,itemCd", tenantId, itemCd);
    }

    @Override
    public int insertShohinThresholdData(String tenantId, ItemStockThreshold threshold) {
        return insert("insertShohinThresholdData", "tenantId,threshold", tenantId, threshold);
    }

    @Override
    public int updateShohinThresholdData(String tenantId, ItemStockThreshold threshold) {
        return update("updateShohinThresholdData", "tenantId,threshold", tenantId, threshold);
    }

    @Override
    public int insertShohinData(String tenantId, Item item) {
        return insert("insertShohinData", "tenantId,item", tenantId, item);
    }

    @Override
    public int deleteShohinData(String tenantId, String itemCd) {
        return delete("deleteShohinData", "tenantId,itemCd", tenantId, itemCd);
    }

    @Override
    public int deleteShohinThresholdData(String tenantId, String itemCd) {
        return delete("deleteShohinThresholdData", "tenantId,itemCd", tenantId, itemCd);
    }

    /**
     * Unlike selectTableData, page and limit are Strings here and are bound with String.class, so
     * any numeric handling happens inside the SQL file.
     */
    @Override
    public List<Map<String, Object>> selectEditTableDataList(String tenantId, String tableName,
            String selectColumnList, String queryConditions, String orderByColumnList, String page, String limit) {
        return selectList("selectEditTableDataList",
                "tenantId,tableName,selectColumnList,queryConditions,orderByColumnList,page,limit",
                tenantId, tableName, selectColumnList, queryConditions, orderByColumnList, page, limit);
    }

    @Override
    public List<Map<String, Object>> selectRowForDownload(String tenantId, String tableName, String selectColumnList,
            String queryConditions) {
        return selectList("selectRowForDownload",
                "tenantId,tableName,selectColumnList,queryConditions",
                tenantId, tableName, selectColumnList, queryConditions);
    }

    /**
     * Although it inserts, this runs through selectOne, so the SQL file is executed as a select
     * query and its single result row comes back as a Map keyed by column name. If the SQL yields
     * more than one row, Doma's single-result handler throws NonUniqueResultException.
     */
    @Override
    public Map<String, Object> insertEditTableData(String tenantId, String tableName, String userName,
            String columnValueJson) {
        return selectOne("insertEditTableData",
                "tenantId,tableName,userName,columnValueJson",
                tenantId, tableName, userName, columnValueJson);
    }

    @Override
    public Map<String, Object> insertEditTableDataByGeneratedValue(String tenantId, String tableName,
            String columnValueJson, String autoKeyColumnName) {
        return selectOne("insertEditTableDataByGeneratedValue",
                "tenantId,tableName,columnValueJson,autoKeyColumnName",
                tenantId, tableName, columnValueJson, autoKeyColumnName);
    }

    /**
     * outputReverseMigrationJson is the only int among these parameters and is bound as int.class;
     * the rest go in as String.
     */
    @Override
    public Map<String, Object> insertEditTableDataUsingScreenItemDefinitionFile(String tenantId, String tableName,
            String userName, String columnValueJson, String definitionFileName, int outputReverseMigrationJson) {
        return selectOne("insertEditTableDataUsingScreenItemDefinitionFile",
                "tenantId,tableName,userName,columnValueJson,definitionFileName,outputReverseMigrationJson",
                tenantId, tableName, userName, columnValueJson, definitionFileName, outputReverseMigrationJson);
    }

    @Override
    public Map<String, Object> updateEditTableData(String tenantId, String tableName, String userName,
            String columnValueJson) {
        return selectOne("updateEditTableData",
                "tenantId,tableName,userName,columnValueJson",
                tenantId, tableName, userName, columnValueJson);
    }

    @Override
    public Map<String, Object> deleteEditTableData(String tenantId, String tableName, String queryConditions) {
        return selectOne("deleteEditTableData",
                "tenantId,tableName,queryConditions",
                tenantId, tableName, queryConditions);
    }

    @Override
    public Map<String, Object> deleteEditTableDataLogically(String tenantId, String tableName, String userName,
            String queryConditions) {
        return selectOne("deleteEditTableDataLogically",
                "tenantId,tableName,userName,queryConditions",
                tenantId, tableName, userName, queryConditions);
    }

    @Override
    public Map<String, Object> getEditTableRow(String tenantId, String tableName, String selectColumnList,
            String keyJson) {
        return selectOne("getEditTableRow",
                "tenantId,tableName,selectColumnList,keyJson",
                tenantId, tableName, selectColumnList, keyJson);
    }

    @Override
    public List<Map<String, Object>> getSelpopupColumns(String tenantId, String tableName) {
        return selectList("getSelpopupColumns", "tenantId,tableName", tenantId, tableName);
    }

    /**
     * Physical child deletion uses the delete path, while the logical variant below uses update.
     */
    @Override
    public int deleteEditTableChildData(String tenantId, String tableName, String fieldWhere) {
        return delete("deleteEditTableChildData", "tenantId,tableName,fieldWhere", tenantId, tableName, fieldWhere);
    }

    /**
     * Goes through update rather than delete, so a SqlFileUpdateQuery and update command run the
     * file deleteEditTableChildDataLogically.sql and the result is the updated row count.
     */
    @Override
    public int deleteEditTableChildDataLogically(String tenantId, String tableName, String fieldWhere,
            String userName) {
        return update("deleteEditTableChildDataLogically",
                "tenantId,tableName,fieldWhere,userName",
                tenantId, tableName, fieldWhere, userName);
    }

    /**
     * selectOne path: a table with no matching row yields null, not an empty Map.
     */
    @Override
    public Map<String, Object> getKeyColumns(String tenantId, String tableName) {
        return selectOne("getKeyColumns", "tenantId,tableName", tenantId, tableName);
    }

    @Override
    public List<Map<String, Object>> getLabelListShohinCategory(String tenantId) {
        return selectList("getLabelListShohinCategory", "tenantId", tenantId);
    }

    @Override
    public List<Map<String, Object>> getFixedMessageListEditable(String tenantId) {
        return selectList("getFixedMessageListEditable", "tenantId", tenantId);
    }

    @Override
    public List<Map<String, Object>> getMailPatternList(String tenantId) {
        return selectList("getMailPatternList", "tenantId", tenantId);
    }

    @Override
    public Map<String, Object> insertEditTableDataByKeyColumns(String tenantId, String tableName, String userName,
            String columnValueJson, String keyColumns) {
        return selectOne("insertEditTableDataByKeyColumns",
                "tenantId,tableName,userName,columnValueJson,keyColumns",
                tenantId, tableName, userName, columnValueJson, keyColumns);
    }

    @Override
    public Map<String, Object> updateEditTableDataByKeyColumns(String tenantId, String tableName, String userName,
            String columnValueJson, String keyColumns) {
        return selectOne("updateEditTableDataByKeyColumns",
                "tenantId,tableName,userName,columnValueJson,keyColumns",
                tenantId, tableName, userName, columnValueJson, keyColumns);
    }

    @Override
    public List<Map<String, Object>> selectAdminUser(String tenantId, String userCd, String userName, String statusCd) {
        return selectList("selectAdminUser", "tenantId,userCd,userName,statusCd", tenantId, userCd, userName, statusCd);
    }

    @Override
    public List<Map<String, Object>> selectUserCharge(String tenantId, String userCd, String chargeName,
            String statusCd) {
        return selectList("selectUserCharge",
                "tenantId,userCd,chargeName,statusCd",
                tenantId, userCd, chargeName, statusCd);
    }

    @Override
    public List<Map<String, Object>> selectUserChargeByUserChargeId(String tenantId, String userChargeId) {
        return selectList("selectUserChargeByUserChargeId", "tenantId,userChargeId", tenantId, userChargeId);
    }

    /**
     * Four String parameters bound by name; any use of dateFunctionName or additionalCondition is
     * up to the SQL file, since this method only forwards them.
     */
    @Override
    public List<Map<String, Object>> selectNewMemberApproval(String tenantId, String dateFunctionName,
            String userName, String additionalCondition) {
        return selectList("selectNewMemberApproval",
                "tenantId,dateFunctionName,userName,additionalCondition",
                tenantId, dateFunctionName, userName, additionalCondition);
    }

    @Override
    public Map<String, Object> updateMergeEditTableData(String tenantId, String tableName, String userName,
            String columnValueJson, String keyColumns) {
        return selectOne("updateMergeEditTableData",
                "tenantId,tableName,userName,columnValueJson,keyColumns",
                tenantId, tableName, userName, columnValueJson, keyColumns);
    }

    @Override
    public Map<String, Object> getUserByUserCdForUserSite(String tenantId, String userCd, String gid) {
        return selectOne("getUserByUserCdForUserSite", "tenantId,userCd,gid", tenantId, userCd, gid);
    }

    @Override
    public Map<String, Object> getUserChargeInfoByUserCdUserChargeId(String tenantId, String userCd,
            String userChargeId) {
        return selectOne("getUserChargeInfoByUserCdUserChargeId",
                "tenantId,userCd,userChargeId",
                tenantId, userCd, userChargeId);
    }

    @Override
    public List<Map<String, Object>> getUserSystemAuthority(String tenantId, String defaultAuthorityDiv,
            boolean adminDisp, String userChargeId) {
        return selectList("getUserSystemAuthority",
                "tenantId,defaultAuthorityDiv,adminDisp,userChargeId",
                tenantId, defaultAuthorityDiv, adminDisp, userChargeId);
    }

    @Override
    public List<Map<String, Object>> getListByUserChargeId(String tenantId, String userChargeId,
            String targetSystemCd) {
        return selectList("getListByUserChargeId",
                "tenantId,userChargeId,targetSystemCd",
                tenantId, userChargeId, targetSystemCd);
    }

    @Override
    public Map<String, Object> getTableInfo(String tenantId, String tableName) {
        return selectOne("getTableInfo", "tenantId,tableName", tenantId, tableName);
    }

    /**
     * functionName is the first parameter here, ahead of tenantId, and the names string follows
     * that order; moving it in the interface without reordering this string would bind each value
     * under the wrong name and type.
     */
    @Override
    public Map<String, Object> insertEditTableDataBySpecifiedFunction(String functionName, String tenantId,
            String tableName, String userName, String columnValueJson) {
        return selectOne("insertEditTableDataBySpecifiedFunction",
                "functionName,tenantId,tableName,userName,columnValueJson",
                functionName, tenantId, tableName, userName, columnValueJson);
    }

    @Override
    public Map<String, Object> updateEditTableDataBySpecifiedFunction(String functionName, String tenantId,
            String tableName, String userName, String columnValueJson) {
        return selectOne("updateEditTableDataBySpecifiedFunction",
                "functionName,tenantId,tableName,userName,columnValueJson",
                functionName, tenantId, tableName, userName, columnValueJson);
    }

    @Override
    public Map<String, Object> deleteEditTableDataBySpecifiedFunction(String functionName, String tenantId,
            String tableName, String queryConditions) {
        return selectOne("deleteEditTableDataBySpecifiedFunction",
                "functionName,tenantId,tableName,queryConditions",
                functionName, tenantId, tableName, queryConditions);
    }

    /**
     * Five names for five arguments; the same functionName-first order as the other
     * SpecifiedFunction methods.
     */
    @Override
    public Map<String, Object> deleteEditTableDataLogicallyBySpecifiedFunction(String functionName, String tenantId,
            String tableName, String userName, String queryConditions) {
        return selectOne("deleteEditTableDataLogicallyBySpecifiedFunction",
                "functionName,tenantId,tableName,userName,queryConditions",
                functionName, tenantId, tableName, userName, queryConditions);
    }

    @Override
    public Map<String, Object> selectEditTableDataFromJson(String tenantId, String tableName, String json) {
        return selectOne("selectEditTableDataFromJson", "tenantId,tableName,json", tenantId, tableName, json);
    }

    /**
     * The last of the selectOne callers; a missing row gives null and more than one row throws, as
     * with the other single-row lookups.
     */
    @Override
    public Map<String, Object> selectEditTableDataFieldFromJson(String tenantId, String tableName, String json,
            String key) {
        return selectOne("selectEditTableDataFieldFromJson",
                "tenantId,tableName,json,key",
                tenantId, tableName, json, key);
    }

    /**
     * 複数行検索(@Select、戻り値List)
     * @param name メソッド名
     * @param names SQLファイルでのパラメータ名(カンマ区切り、引数の順)
     * @param args 引数
     * @return 検索結果
     */
    private List<Map<String, Object>> selectList(String name, String names, Object... args) {
        // MapResultListHandler turns each row into its own Map in result-set order; since select
        // turns off the result-ensured check, zero rows give an empty list rather than an
        // exception.
        return select(name, names, args, new MapResultListHandler(MapKeyNamingType.NONE));
    }

    /**
     * 1行検索(@Select、戻り値Map)
     * @param name メソッド名
     * @param names SQLファイルでのパラメータ名(カンマ区切り、引数の順)
     * @param args 引数
     * @return 検索結果(0件はnull)
     */
    private Map<String, Object> selectOne(String name, String names, Object... args) {
        // The single-result handler is what makes zero rows return null; with resultEnsured set to
        // false in select, Doma does not raise an exception for an empty result.
        return select(name, names, args, new MapSingleResultHandler(MapKeyNamingType.NONE));
    }

    /**
     * 登録(@Insert(sqlFile = true))
     * @param name メソッド名
     * @param names SQLファイルでのパラメータ名(カンマ区切り、引数の順)
     * @param args 引数
     * @return 登録件数
     */
    private int insert(String name, String names, Object... args) {
        // The order is fixed: setUpModifyQuery sets the file path and parameters and calls prepare
        // before the command is created, the command executes, and complete runs only after
        // execute returns a row count.
        return execute(name, args, method -> {
            SqlFileInsertQuery query = getQueryImplementors().createSqlFileInsertQuery(method);
            setUpModifyQuery(query, method, names, args);
            int result = getCommandImplementors().createInsertCommand(method, query).execute();
            query.complete();
            return result;
        });
    }

    /**
     * 更新(@Update(sqlFile = true))
     * @param name メソッド名
     * @param names SQLファイルでのパラメータ名(カンマ区切り、引数の順)
     * @param args 引数
     * @return 更新件数
     */
    private int update(String name, String names, Object... args) {
        // Same sequence as insert with the update query and command; the returned int is the
        // updated row count.
        return execute(name, args, method -> {
            SqlFileUpdateQuery query = getQueryImplementors().createSqlFileUpdateQuery(method);
            setUpModifyQuery(query, method, names, args);
            int result = getCommandImplementors().createUpdateCommand(method, query).execute();
            query.complete();
            return result;
        });
    }

    /**
     * 削除(@Delete(sqlFile = true))
     * @param name メソッド名
     * @param names SQLファイルでのパラメータ名(カンマ区切り、引数の順)
     * @param args 引数
     * @return 削除件数
     */
    private int delete(String name, String names, Object... args) {
        // Same sequence as insert with the delete query and command; the returned int is the
        // deleted row count.
        return execute(name, args, method -> {
            SqlFileDeleteQuery query = getQueryImplementors().createSqlFileDeleteQuery(method);
            setUpModifyQuery(query, method, names, args);
            int result = getCommandImplementors().createDeleteCommand(method, query).execute();
            query.complete();
            return result;
        });
    }

    /**
     * SQLファイル検索の実行
     */
    private <R> R select(String name, String names, Object[] args, ResultSetHandler<R> handler) {
        // Builds the file path from name, while setUpModifyQuery uses method.getName(); both give
        // the same string because METHODS is keyed by method name.
        return execute(name, args, method -> {
            SqlFileSelectQuery query = getQueryImplementors().createSqlFileSelectQuery(method);
            setUpQuery(query, method);
            query.setSqlFilePath(SQL_DIR + name + ".sql");
            addParameters(query::addParameter, method, names, args);
            // With this set to false, an empty result is not an error, which lets selectList
            // return an empty list and selectOne return null.
            query.setResultEnsured(false);
            query.setResultMappingEnsured(false);
            query.setFetchType(FetchType.LAZY);
            query.setMaxRows(-1);
            query.setFetchSize(-1);
            query.setSqlLogType(SqlLogType.FORMATTED);
            // Must come after the file path and parameters are set, because prepare reads the SQL
            // file and builds the statement from the registered parameters.
            query.prepare();
            // The handler passed in decides the result shape: a List of Maps from selectList or a
            // single Map from selectOne.
            R result = getCommandImplementors().createSelectCommand(method, query, handler).execute();
            query.complete();
            return result;
        });
    }

    /**
     * SQLファイル更新クエリの準備(prepareまで)
     */
    private void setUpModifyQuery(SqlFileModifyQuery query, Method method, String names, Object[] args) {
        // Order matters here as in select: common settings, then path and parameters, then prepare
        // last, so prepare sees everything it needs before insert, update or delete creates its
        // command.
        setUpQuery(query, method);
        query.setSqlFilePath(SQL_DIR + method.getName() + ".sql");
        addParameters(query::addParameter, method, names, args);
        query.setSqlLogType(SqlLogType.FORMATTED);
        query.prepare();
    }

    /**
     * クエリ共通項目の設定
     */
    private void setUpQuery(AbstractQuery query, Method method) {
        // Stores the interface Method on the query, then supplies the config, caller names used in
        // Doma's logging, and a timeout value of -1.
        query.setMethod(method);
        query.setConfig(__config);
        query.setCallerClassName(CLASS_NAME);
        query.setCallerMethodName(method.getName());
        query.setQueryTimeout(-1);
    }

    /**
     * 引数を名前を付けて登録(型はインターフェースの引数の型)
     */
    private static void addParameters(ParameterAdder adder, Method method, String names, Object[] args) {
        // split(",") does not trim, so a space after a comma becomes part of the name: "tenantId,
        // gid" would register " gid", not "gid".
        String[] paramNames = names.split(",");
        // Types come from the interface method, not from the runtime classes of the arguments, so
        // a null argument still gets a concrete type.
        Class<?>[] types = method.getParameterTypes();
        // Loops over the names, so the names list must not be longer than the method's parameter
        // list or args, or indexing past the end throws ArrayIndexOutOfBoundsException; if it is
        // shorter, the trailing arguments are silently skipped.
        for (int i = 0; i < paramNames.length; i++) {
            // Only parameters declared exactly as List are checked, since the comparison is ==; a
            // null List fails here with the SQL parameter name, while nulls of any other type are
            // bound as null.
            if (types[i] == List.class && args[i] == null) {
                throw new DomaNullPointerException(paramNames[i]);
            }
            adder.add(paramNames[i], types[i], args[i]);
        }
    }

    /**
     * ログ(entering/exiting/throwing)を付けて実行
     */
    private <R> R execute(String name, Object[] args, Function<Method, R> body) {
        // Logs the method name and the raw argument array before anything is built, so the
        // entering entry is written even when the call later fails.
        entering(CLASS_NAME, name, args);
        try {
            // METHODS.get needs name to match an interface method name exactly. METHODS is built
            // with Collectors.toMap, which throws IllegalStateException on duplicate keys, so
            // adding an overload to JsonDataDao would make this class fail to initialize.
            R result = body.apply(METHODS.get(name));
            exiting(CLASS_NAME, name, result);
            return result;
        } catch (RuntimeException e) {
            throwing(CLASS_NAME, name, e);
            throw e;
        }
    }
}
