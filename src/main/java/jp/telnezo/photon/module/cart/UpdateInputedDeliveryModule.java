/*
 * Registers a delivery address the user typed in, unless the duplicate-check SQL finds a matching
 * one for the same tenant and user. execute copies the bound Delivery to a map and rebuilds the
 * delivery field through createData, which splits the name in two and fills in the user, charge
 * name and audit fields. Only when no delivery code was given does it run the duplicate check, and
 * then either report an error message or run the insert SQL file. Both parameter builders read the
 * rebuilt delivery field, so createData must run before them. A successful insert puts the raw
 * input map in the session and returns close_flg as true.
 */
package jp.telnezo.photon.module.cart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.annotation.DefaultParamSetting;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.doma.SqlSelectQueryFactory;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.message.ActionDtoMessage;
import jp.telnezo.photon.model.AoSetting;
import jp.telnezo.photon.model.Delivery;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.CheckUtil;
import jp.telnezo.photon.util.SQLUtil;
import jp.telnezo.photon.util.StringUtil;

import org.seasar.doma.MapKeyNamingType;
import org.seasar.doma.internal.jdbc.command.MapResultListHandler;
import org.seasar.doma.jdbc.command.SelectCommand;
import org.seasar.doma.jdbc.query.SqlSelectQuery;
import org.seasar.doma.jdbc.tx.TransactionManager;

public class UpdateInputedDeliveryModule implements PhotonModule {

  /**
   * Session attribute name under which the input map is stored after a successful insert; callers
   * may override it because the parameter is optional.
   */
  @ModuleParam(required = false)
  private String sessionKeyUserDelivery = "aec_user_delivery";
  @ModuleParam(required = true)
  @DefaultParamSetting(transferType = "dto", transferVal = "common.aladdinsetting")
  private AoSetting aoSetting;
  @ModuleParam(required = true)
  @DefaultParamSetting(transferType = "dto", transferVal = "cart_delivery_input")
  private Map<String, Object> cartDeliveryInput;
  @ModuleParam(required = true)
  @DefaultParamSetting(transferType = "dto", transferVal = "common.errormessage")
  private Map<String, Object> errorMessage;
  @ModuleParam(required = true)
  @DefaultParamSetting(transferType = "dto", transferVal = "common.systemsetting.priceCalcType.note")
  private String priceCalcType;
  @ModuleParam(required = true)
  @DefaultParamSetting(transferType = "dto", transferVal = "common.systemsetting.verNo.note")
  private String aoVersion;
  /**
   * createData copies this into the model, turning null into an empty string. The parameter
   * builders pass the field itself, so a null can reach the SQL here.
   */
  @ModuleParam(required = true)
  @DefaultParamSetting(transferType = "dto", transferVal = "got_session.userForm.user_cd")
  private String userCd;
  /**
   * createData uses this as the delivery's charge name and as both the insert and the update user
   * name, with null replaced by an empty string.
   */
  @ModuleParam(required = true)
  @DefaultParamSetting(transferType = "dto", transferVal = "got_session_charge.userChargeForm.user_charge_name")
  private String chargeName;
  @ModuleParam(required = true)
  @DefaultParamSetting(transferType = "dto", transferVal = "got_session_charge.userChargeForm.user_charge_id")
  private int userChargeId;
  // 入力値を格納する
  @ModuleParam(required = true, paramGroup = true)
  private Delivery delivery = new Delivery();
  /**
   * Sent as the tenantId parameter to both the duplicate-check and the insert SQL files.
   */
  @ModuleParam(required = true)
  @DefaultParamSetting(transferType = "param", transferVal = "_init.tenant_id")
  private String tenantId;
  // 共通モジュール(SQL)からのファイルを読み込む
  @ModuleParam(required = false)
  @DefaultParamSetting(transferType = "dto", transferVal = "common.systemsetting.exSqlFileDir.note")
  private String sqlFileDirPath;

  /**
   * Message id stored under the error_page key when the duplicate check returns at least one row.
   */
  public static final String DEL_ERROR_MSG_ID = "deliveryErrMes4";

  // 状態変数系アクセサ

  public String getSessionKeyUserDelivery() {
    return sessionKeyUserDelivery;
  }

  public void setSessionKeyUserDelivery(String sessionKeyUserDelivery) {
    this.sessionKeyUserDelivery = sessionKeyUserDelivery;
  }

  public String getUserCd() {
    return userCd;
  }

  public void setUserCd(String userCd) {
    this.userCd = userCd;
  }

  public String getChargeName() {
    return chargeName;
  }

  public void setChargeName(String chargeName) {
    this.chargeName = chargeName;
  }

  public int getUserChargeId() {
    return userChargeId;
  }

  public void setUserChargeId(int userChargeId) {
    this.userChargeId = userChargeId;
  }

  public String getAoVersion() {
    return aoVersion;
  }

  public void setAoVersion(String aoVersion) {
    this.aoVersion = aoVersion;
  }

  public String getPriceCalcType() {
    return priceCalcType;
  }

  public void setPriceCalcType(String priceCalcType) {
    this.priceCalcType = priceCalcType;
  }

  public AoSetting getAoSetting() {
    return aoSetting;
  }

  public void setAoSetting(AoSetting aoSetting) {
    this.aoSetting = aoSetting;
  }

  public Map<String, Object> getCartDeliveryInput() {
    return cartDeliveryInput;
  }

  public void setCartDeliveryInput(Map<String, Object> cartDeliveryInput) {
    this.cartDeliveryInput = cartDeliveryInput;
  }

  public Map<String, Object> getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(Map<String, Object> errorMessage) {
    this.errorMessage = errorMessage;
  }

  public String getTenantId() {
    return tenantId;
  }

  public void setTenantId(String tenantId) {
    this.tenantId = tenantId;
  }

  public String getSqlFileDirPath() {
    return sqlFileDirPath;
  }

  public void setSqlFileDirPath(String sqlFileDirPath) {
    this.sqlFileDirPath = sqlFileDirPath;
  }

  // 入力値を格納する
  public Delivery getDelivery() {
    return delivery;
  }

  // 入力値を格納する
  public void setDelivery(Delivery delivery) {
    this.delivery = delivery;
  }

  /**
   * 入力された注文配送先が重複していなければ登録する
   *
   * @param context
   *          モジュールコンテキスト
   * @return モジュール実行結果
   */
  @Override
  public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
    // 初期化
    ModuleResult moduleResult = new ModuleResult();
    // 入力値のコピー
    Map<String, Object> deliveryInputMap = delivery.toMap();

    // DOMA準備
    final TransactionManager tm = DomaConfig.singleton().getTransactionManager();
    // Both SQL files are loaded through this factory from sqlFileDirPath with the request DTO.
    // Each query is prepared before a SelectCommand executes it.
    SqlSelectQueryFactory selectFactory = SqlSelectQueryFactory.newInstance();

    // DOMAでテーブル操作
    // ------------------------------------ CLOSE_FLG用
    boolean closeFlg = false;

    // 入力値から注文配送先データを作る
    delivery = createData(deliveryInputMap);
    // The check and the insert run only when the input carries no user delivery code. When a code
    // is present, the result holds neither messages nor close_flg.
    if (CheckUtil.isEmpty(delivery.getUserDeliveryCd())) {
      // DOMA用の条件設定=>
      HashMap<String, Object> dupCheckParams = createDupDeliveryParams();
      // The duplicate check sends tenant, user, name, zip, three address lines, tel and fax. The
      // name entry comes from getUserDeliveryName(), not from the two split parts.
      SqlSelectQuery dupCheckQuery = selectFactory.createSelectQueryFromFile(dupCheckParams, context.getDto(),
          sqlFileDirPath, "aec20/user_delivery/getCheckData.sql");
      dupCheckQuery.prepare();
      // <=DOMA用の条件設定

      // データ取得=>
      List<Map<String, Object>> sameDeliveryData = tm.required(() -> {
        // tm.required runs the select inside a transaction, joining one already active.
        // MapKeyNamingType.NONE keeps column names exactly as the SQL returns them.
        final SelectCommand<List<Map<String, Object>>> command = new SelectCommand<>(dupCheckQuery,
            new MapResultListHandler(MapKeyNamingType.NONE));
        return command.execute();
      });
      // <=データ取得

      // 重複が検出された場合はエラーメッセージを出力しておく
      if (!(sameDeliveryData == null || sameDeliveryData.size() <= 0)) {
        // エラーメッセージ処理
        List<ActionDtoMessage> errorMessages = new ArrayList<>();
        // Any returned row counts as a duplicate: one message with DEL_ERROR_MSG_ID is added and
        // close_flg stays false.
        ActionDtoMessage msg = new ActionDtoMessage();
        msg.setMessageId(DEL_ERROR_MSG_ID);
        errorMessages.add(msg);
        moduleResult.getMessages().put("error_page", errorMessages);
      }
      // 重複しなかった場合は注文配送先登録
      else {
        // DOMA用の条件設定=>
        HashMap<String, Object> insertDeliveryParamMap = createInsertDeliveryParams();
        // The insert SQL is run as a select because it returns a row whose sp_insert_entity value
        // decides success.
        SqlSelectQuery insertDeliveryQuery = selectFactory.createSelectQueryFromFile(insertDeliveryParamMap,
            context.getDto(), sqlFileDirPath, "aec20/user_delivery/insertDeliveryData.sql");
        insertDeliveryQuery.prepare();
        // <=DOMA用の条件設定

        // データ取得=>
        List<Map<String, Object>> insertResult = tm.required(() -> {
          // The key sp_insert_entity must match the SQL's column label exactly, and its value must
          // be an Integer, because it is cast and unboxed to int below.
          final SelectCommand<List<Map<String, Object>>> command = new SelectCommand<>(insertDeliveryQuery,
              new MapResultListHandler(MapKeyNamingType.NONE));
          return command.execute();
        });
        // <=データ取得
        if (!(insertResult == null || insertResult.size() <= 0)) {
          // 戻り値からsp_insert_entityを取り出す
          int spInsertEntity = (int) (insertResult.get(0).get("sp_insert_entity"));
          // 0の場合正常処理とする
          if (spInsertEntity == 0) {
            // 入力値が正常に格納できたのでセッションに入力値を格納する
            context.getDto().getSession().setAttribute(sessionKeyUserDelivery, deliveryInputMap);
            // Only a value of 0 gets here. The session keeps deliveryInputMap, the copy taken
            // before createData, so it holds the values as bound rather than the split names and
            // stamps. A non-zero value or an empty result leaves close_flg false and adds no error
            // message.
            closeFlg = true;
          }
        }

      }
      // close_flg is returned as the text "true" or "false", and only in the branch without a
      // delivery code.
      moduleResult.getReturnData().put("close_flg", String.valueOf(closeFlg));
    }

    return moduleResult;
  }

  /**
   * 入力された値からデータを作る
   *
   * @param deliveryInputMap
   * @return 注文配送先データ
   */
  public Delivery createData(Map<String, Object> deliveryInputMap) {
    // Delivery.valueOf builds the model from the map. The lines below then overwrite both name
    // parts, the user code, the charge name and every audit field.
    Delivery model = Delivery.valueOf(deliveryInputMap);
    // Name2 is overwritten in every branch, so user_delivery_name1 alone feeds both name fields.
    String userDeliveryName = (String) deliveryInputMap.get("user_delivery_name1");
    if (!CheckUtil.isEmpty(userDeliveryName)) {
      // 長さで区切る
      String[] name = StringUtil.lengthSplitBytes(userDeliveryName, 30, "Windows-31J");
      // 取り出す
      model.setUserDeliveryName1(name[0]);
      // lengthSplitBytes is called with 30 and Windows-31J. Element 0 becomes name1 and element 1
      // becomes name2; with only one element name2 is empty, and with three or more the rest are
      // dropped.
      if (name.length >= 2) {
        model.setUserDeliveryName2(name[1]);
      } else {
        model.setUserDeliveryName2("");
      }
    } else {
      // nullの場合は空文字を格納しておく
      model.setUserDeliveryName1("");
      // A null or empty name stores empty strings in both parts, so the insert parameters never
      // carry null names.
      model.setUserDeliveryName2("");
    }
    // 現在日時を取得する
    String nowDatetime = SQLUtil.getNowDatetime();
    // 値を変更
    model.setUserCd(StringUtil.defaultString(getUserCd(), ""));
    // The charge name falls back to an empty string when none was bound.
    model.setChargeName(StringUtil.defaultString(getChargeName(), ""));
    // 登録・更新者名には担当者名を使う
    model.setUpdateDatetime(nowDatetime);
    // One nowDatetime value feeds both the insert and the update stamps, so they are equal. Both
    // divisions are fixed at 1.
    model.setUpdateUserName(StringUtil.defaultString(getChargeName(), ""));
    model.setUpdateDiv(1);
    model.setInsertDatetime(nowDatetime);
    model.setInsertUserName(StringUtil.defaultString(getChargeName(), ""));
    model.setInsertDiv(1);
    return model;
  }

  /**
   * Wraps each SQL parameter as a map with type "static" and val set to the value. A null value is
   * stored as it is.
   */
  private Map<String, Object> toSubMap(String val) {
    // If entry set uses linked hash map, return order has relational saved.
    Map<String, Object> subMap = new LinkedHashMap<>();
    subMap.put("type", "static");
    subMap.put("val", val);
    return subMap;
  }

  /**
   * データ重複確認用のSELECT文用パラメータを作る
   *
   * @return パラメータ（HashMap）
   */
  private HashMap<String, Object> createDupDeliveryParams() {
    // Reads the delivery field, so it only sees the createData result after execute has reassigned
    // it.
    HashMap<String, Object> paramMap = new HashMap<>();
    // テナントID
    paramMap.put("tenantId", toSubMap(tenantId));
    // ユーザコード
    paramMap.put("userCd", toSubMap(userCd));
    // 注文配送先名
    paramMap.put("name", toSubMap(delivery.getUserDeliveryName()));
    // 郵便番号
    paramMap.put("zip", toSubMap(delivery.getZip()));
    // 住所1
    paramMap.put("cityName1", toSubMap(delivery.getCityName1()));
    // 住所2
    paramMap.put("cityName2", toSubMap(delivery.getCityName2()));
    // 住所3
    paramMap.put("cityName3", toSubMap(delivery.getCityName3()));
    // 電話番号
    paramMap.put("tel", toSubMap(delivery.getTel()));
    // FAX
    paramMap.put("fax", toSubMap(delivery.getFax()));

    return paramMap;
  }

  /**
   * データ登録用のINSERT文用パラメータを作る
   *
   * @return パラメータ（HashMap）
   */
  private HashMap<String, Object> createInsertDeliveryParams() {
    // Unlike the duplicate check, this sends the two split name parts, the charge name and the
    // audit fields that createData filled in.
    HashMap<String, Object> paramMap = new HashMap<>();
    // テナントID
    paramMap.put("tenantId", toSubMap(tenantId));
    // ユーザコード
    paramMap.put("userCd", toSubMap(userCd));

    // 注文配送先名1~2
    paramMap.put("userDeliveryName1", toSubMap(delivery.getUserDeliveryName1()));
    paramMap.put("userDeliveryName2", toSubMap(delivery.getUserDeliveryName2()));

    // 郵便番号
    paramMap.put("zip", toSubMap(delivery.getZip()));
    // 住所1~3
    paramMap.put("cityName1", toSubMap(delivery.getCityName1()));
    paramMap.put("cityName2", toSubMap(delivery.getCityName2()));
    paramMap.put("cityName3", toSubMap(delivery.getCityName3()));
    // 電話番号
    paramMap.put("tel", toSubMap(delivery.getTel()));
    // FAX
    paramMap.put("fax", toSubMap(delivery.getFax()));
    // 担当者名
    paramMap.put("chargeName", toSubMap(delivery.getChargeName()));

    // 登録更新情報
    paramMap.put("insertUserName", toSubMap(delivery.getInsertUserName()));
    paramMap.put("insertDatetime", toSubMap(delivery.getInsertDatetime()));
    // The int division values become text through the one-argument StringUtil.defaultString,
    // because toSubMap takes a String.
    paramMap.put("insertDiv", toSubMap(StringUtil.defaultString(delivery.getInsertDiv())));
    paramMap.put("updateUserName", toSubMap(delivery.getUpdateUserName()));
    paramMap.put("updateDatetime", toSubMap(delivery.getUpdateDatetime()));
    paramMap.put("updateDiv", toSubMap(StringUtil.defaultString(delivery.getUpdateDiv())));

    return paramMap;
  }
}
