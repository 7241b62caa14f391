/*
 * Stores a delivery address the user selected in the session and writes it against the user and
 * the charge person through one upsert SQL file. execute first copies the bound Delivery to a map
 * and puts that copy in the session, before any database work. It then rebuilds the delivery field
 * through createData and builds the upsert parameters from it. Once the upsert command returns,
 * whatever rows it yields, close_flg is returned as true.
 */
package jp.telnezo.photon.module.cart;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.annotation.DefaultParamSetting;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.doma.SqlSelectQueryFactory;
import jp.telnezo.photon.exception.PhotonModuleException;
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

public class UpdateSelectedDeliveryModule implements PhotonModule {
  /**
   * Session attribute name for the selected delivery's input map. It is written on every call to
   * execute, before the upsert runs.
   */
  @ModuleParam(required = false)
  private String sessionKeyUserDelivery = "aec_user_delivery";

  @ModuleParam(required = true)
  @DefaultParamSetting(transferType = "dto", transferVal = "common.aladdinsetting")
  private AoSetting aoSetting;

  @ModuleParam(required = true)
  @DefaultParamSetting(transferType = "dto", transferVal = "common.systemsetting.priceCalcType.note")
  private String priceCalcType;
  @ModuleParam(required = true)
  @DefaultParamSetting(transferType = "dto", transferVal = "common.systemsetting.verNo.note")
  private String aoVersion;
  /**
   * createData copies this into the model with null replaced by an empty string, but the upsert
   * parameters pass the field itself.
   */
  @ModuleParam(required = true)
  @DefaultParamSetting(transferType = "dto", transferVal = "got_session.userForm.user_cd")
  private String userCd;
  /**
   * Sent as the userChargeId parameter after conversion to text. Being an int, it is 0 when never
   * set.
   */
  @ModuleParam(required = true)
  @DefaultParamSetting(transferType = "dto", transferVal = "got_session_charge.userChargeForm.user_charge_id")
  private int userChargeId;
  /**
   * Used here only as the insert and update user name. createData does not copy it to the
   * delivery's charge name, and the upsert sends no chargeName entry.
   */
  @ModuleParam(required = true)
  @DefaultParamSetting(transferType = "dto", transferVal = "got_session_charge.userChargeForm.user_charge_name")
  private String chargeName;

  // 選択された注文配送先(コード、担当者指定できるKeyの情報 部分)を格納する
  @ModuleParam(required = true, paramGroup = true)
  private Delivery delivery = new Delivery();

  /**
   * Sent as the tenantId parameter of the upsert SQL.
   */
  @ModuleParam(required = true)
  @DefaultParamSetting(transferType = "param", transferVal = "_init.tenant_id")
  private String tenantId;
  // 共通モジュール(SQL)からのファイルを読み込む
  @ModuleParam(required = false)
  @DefaultParamSetting(transferType = "dto", transferVal = "common.systemsetting.exSqlFileDir.note")
  private String sqlFileDirPath;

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

  public int getUserChargeId() {
    return userChargeId;
  }

  public void setUserChargeId(int userChargeId) {
    this.userChargeId = userChargeId;
  }

  public String getChargeName() {
    return chargeName;
  }

  public void setChargeName(String chargeName) {
    this.chargeName = chargeName;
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

  public Delivery getDelivery() {
    return delivery;
  }

  public void setDelivery(Delivery delivery) {
    this.delivery = delivery;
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

  /**
   * 選択された注文配送先をセッションに格納し、ユーザ・担当者に紐づけて登録・更新する
   *
   * @param context
   *          モジュールコンテキスト
   * @return モジュール実行結果
   */
  @Override
  public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
    // 初期化
    ModuleResult result = new ModuleResult();
    // 入力値のコピー
    Map<String, Object> deliveryInputMap = delivery.toMap();
    // セッションに入力値を格納する
    context.getDto().getSession().setAttribute(sessionKeyUserDelivery, deliveryInputMap);

    // DOMA
    final TransactionManager tm = DomaConfig.singleton().getTransactionManager();
    // The session has already been written at this point, so it keeps the selected input even if
    // the upsert below throws.
    SqlSelectQueryFactory selectFactory = SqlSelectQueryFactory.newInstance();

    // 入力値から注文配送先データを作る
    delivery = createData(deliveryInputMap);

    // ユーザ紐づけ注文配送先UPDATE
    {
      // DOMA用のパラメータ設定=>
      HashMap<String, Object> upsertUserChargeInfoParamMap = createUpsertUserChargeInfoParams();
      // Parameters come from the rebuilt delivery, including the selected userDeliveryCd, so
      // createData must run first. The query is loaded from sqlFileDirPath with the request DTO.
      SqlSelectQuery upsertUserChargeInfoQuery = selectFactory.createSelectQueryFromFile(upsertUserChargeInfoParamMap,
          context.getDto(), sqlFileDirPath, "aec20/user_charge_info/insertUpdateUserChargeInfo.sql");
      upsertUserChargeInfoQuery.prepare();
      // <=DOMA用のパラメータ設定

      // SQLを実行=>
      List<Map<String, Object>> upsertResult = tm.required(() -> {
        // tm.required runs the upsert inside a transaction, joining one already active. Result
        // rows come back as maps keyed exactly as the SQL names them.
        final SelectCommand<List<Map<String, Object>>> command = new SelectCommand<>(upsertUserChargeInfoQuery,
            new MapResultListHandler(MapKeyNamingType.NONE));
        return command.execute();
      });
      // <=SQLを実行
    }

    // Set to true whenever execute reaches this line; an exception from the command leaves execute
    // before it.
    result.getReturnData().put("close_flg", "true");

    return result;
  }

  /**
   * 入力された値からデータを作る
   *
   * @param deliveryInputMap
   * @return 注文配送先データ
   */
  public Delivery createData(Map<String, Object> deliveryInputMap) {
    // Delivery.valueOf builds the model from the map, keeping the selected delivery code. The code
    // below overwrites the names, the user code and the audit fields.
    Delivery model = Delivery.valueOf(deliveryInputMap);
    String userDeliveryName = (String) deliveryInputMap.get("user_delivery_name1");
    if (!CheckUtil.isEmpty(userDeliveryName)) {
      // 長さで区切る
      String[] name = StringUtil.lengthSplitBytes(userDeliveryName, 30, "Windows-31J");
      // 取り出す
      model.setUserDeliveryName1(name[0]);
      // Element 0 of the 30 and Windows-31J split becomes name1 and element 1 becomes name2. A
      // single element leaves name2 empty, and any elements after the second are dropped.
      if (name.length >= 2) {
        model.setUserDeliveryName2(name[1]);
      } else {
        model.setUserDeliveryName2("");
      }
    } else {
      // nullの場合は空文字を格納しておく
      model.setUserDeliveryName1("");
      // A null or empty name leaves both parts as empty strings rather than null.
      model.setUserDeliveryName2("");
    }
    // 現在日時を取得する
    String nowDatetime = SQLUtil.getNowDatetime();
    // 値を変更
    model.setUserCd(StringUtil.defaultString(getUserCd(), ""));
    // 登録・更新者名には担当者名を使う
    model.setUpdateDatetime(nowDatetime);
    // Both user names come from the charge name, or an empty string. The insert and update stamps
    // share one nowDatetime, and both divisions are fixed at 1.
    model.setUpdateUserName(StringUtil.defaultString(getChargeName(), ""));
    model.setUpdateDiv(1);
    model.setInsertDatetime(nowDatetime);
    model.setInsertUserName(StringUtil.defaultString(getChargeName(), ""));
    model.setInsertDiv(1);
    return model;
  }

  /**
   * Wraps a value as type "static" with val set to it, the form every upsert parameter takes. A
   * null value is kept.
   */
  private Map<String, Object> toSubMap(String val) {
    // If entry set uses linked hash map, return order has relational saved.
    Map<String, Object> subMap = new LinkedHashMap<>();
    subMap.put("type", "static");
    subMap.put("val", val);
    return subMap;
  }

  /**
   * ユーザ・担当者紐づけ注文配送先の登録・更新用パラメータを作る
   *
   * @return パラメータ（HashMap）
   */
  private HashMap<String, Object> createUpsertUserChargeInfoParams() {
    // Reads the delivery field as reassigned in execute, so it must run after createData.
    HashMap<String, Object> paramMap = new HashMap<>();
    // テナントID
    paramMap.put("tenantId", toSubMap(tenantId));
    // ユーザコード
    paramMap.put("userCd", toSubMap(userCd));
    // userChargeId is an int, so the one-argument StringUtil.defaultString turns it into text
    // before wrapping.
    paramMap.put("userChargeId", toSubMap(StringUtil.defaultString(userChargeId)));

    // 注文配送先コード
    paramMap.put("userDeliveryCd", toSubMap(delivery.getUserDeliveryCd()));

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

    // 登録更新情報
    paramMap.put("insertUserName", toSubMap(delivery.getInsertUserName()));
    paramMap.put("insertDatetime", toSubMap(delivery.getInsertDatetime()));
    // The division ints are converted to text in the same way as userChargeId.
    paramMap.put("insertDiv", toSubMap(StringUtil.defaultString(delivery.getInsertDiv())));
    paramMap.put("updateUserName", toSubMap(delivery.getUpdateUserName()));
    paramMap.put("updateDatetime", toSubMap(delivery.getUpdateDatetime()));
    paramMap.put("updateDiv", toSubMap(StringUtil.defaultString(delivery.getUpdateDiv())));

    return paramMap;
  }
}
