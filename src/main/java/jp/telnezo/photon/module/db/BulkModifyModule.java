/*
 * Parses dataJson into a list of row maps, writes every row to the edit table editTableCd inside
 * one Doma transaction, and then builds the module result. execute stores the parsed rows in the
 * json field and calls doModify. doModify reads the table's key columns once and sends each row to
 * the update, merge or insert DAO call that modifyType selects. Any exception from parsing or
 * writing is caught, so the caller always gets a result whose code is "success" or "failed". That
 * code then selects the matching entries of after and messages.
 */
package jp.telnezo.photon.module.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.annotation.DefaultParamSetting;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dao.JsonDataDao;
import jp.telnezo.photon.dao.JsonDataDaoImpl;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.JsonUtil;
import jp.telnezo.photon.util.ParamUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.seasar.doma.jdbc.tx.TransactionManager;

/**
 * データ編集モジュール.
 *
 * <p>
 * フォーム入力データの一括データ(JSONデータ内の複数の入力データ)を登録・更新・マージ更新するモジュールです。<br>
 * 登録の更新,追記,マージ更新を制御可能なパラメータがあります。<br>
 * 処理結果に合わせて分岐条件パラメータを使い分けることで処理ごとに表示遷移先の画面を変更可能です。
 */
public class BulkModifyModule implements PhotonModule {

  @ModuleParam(required = true)
  private String tenantId;
  @ModuleParam(required = true)
  private String editTableCd;
  @ModuleParam(required = true)
  private String dataJson;
  @ModuleParam(required = false)
  private String userName;
  @ModuleParam(required = false)
  @DefaultParamSetting(transferType = "static", transferVal = ModifyType.INSERT)
  private String modifyType;

  @ModuleParam(required = false)
  private Map<String, Object> after;
  @ModuleParam(required = false)
  private Map<String, Object> messages;


  /**
   * Filled by execute just before doModify reads it, so doModify relies on execute having parsed
   * dataJson first.
   */
  private List<Map<String, Object>> json;

  /**
   * モジュールから呼び出す処理の種別
   */
  private static class ModifyType {
    /**
     * データ追記
     */
    public static final String INSERT = "insert";
    /**
     * データ更新
     */
    public static final String UPDATE = "update";
    /**
     * マージ更新
     */
    public static final String MERGE = "merge";
  }

  /**
   * モジュール実行処理.
   *
   * @param context コンテキスト
   * @return 処理結果
   */
  @Override
  public ModuleResult execute(ModuleContext context) {

    // Stays -1 unless doModify returns normally. The catch below also sets it back to -1.
    int sqlResult = -1;

    try {
      json = JsonUtil.jsonToList(dataJson);

      this.doModify();

      sqlResult = 0;
    } catch (Exception e) {
      // Every exception, a JSON parse error included, is absorbed here and shows only as
      // sql-result -1 and the "failed" code.
      sqlResult = -1;
    }

    ModuleResult result = new ModuleResult();
    result.getReturnData().put("sql-result", sqlResult);

    // This code is the lookup key for both after and messages, so their maps are keyed by
    // "success" and "failed".
    String resultCd = sqlResult == -1 ? "failed" : "success";
    result.getReturnData().put("result_code", resultCd);
    result.setResultCode(resultCd);

    if (after != null) {
      // Each entry holds params, next_path and result_type. When there is no entry for the code,
      // the next path and result type keep the ModuleResult defaults.
      Map<String, Object> mp = (Map<String, Object>) after.get(result.getResultCode());
      if (mp != null) {
        result.getReturnData().put("after_params", mp.get("params"));
        result.setNextPath((String) mp.get("next_path"));
        result.setResultType((String) mp.get("result_type"));
      }
    }

    //メッセージ取得
    if (!MapUtils.isEmpty(messages)) {
      // The message setting for the code is resolved against the request DTO. An empty result adds
      // no messages entry.
      String mes = ParamUtil.getParamStrValueByType(messages.get(result.getResultCode()), context.getDto());
      if (!StringUtils.isEmpty(mes)) {
        // The single message is stored under the empty-string key as a one-element list.
        Map<String, List<String>> errorMessageListMap = new HashMap<String, List<String>>();
        errorMessageListMap.put("", new ArrayList<String>() {{
          add(mes);
        }});
        result.getReturnData().put("messages", errorMessageListMap);
      }
    }

    return result;
  }

  /**
   * データ編集処理.
   * <p>
   * JSONデータの各行を、テーブルのキー項目に基づいて登録・更新・マージ更新します。
   * </p>
   *
   * @throws Exception 例外
   */
  private void doModify() throws Exception {

    TransactionManager tm = DomaConfig.singleton().getTransactionManager();
    JsonDataDao dao = new JsonDataDaoImpl();

    // All rows are written inside the same required block, so they share one transaction.
    tm.required(() -> {

      if (!CollectionUtils.isEmpty(json)) {

        // The key definition is read once for the whole batch, and its "val" string goes unchanged
        // to every DAO call.
        Map<String, Object> key = dao.getKeyColumns(tenantId, editTableCd);

        // With no key definition nothing is written, yet execute still reports success because no
        // exception is thrown.
        if (!MapUtils.isEmpty(key)) {
          String keyColumns = (String) key.get("val");

          for (Map<String, Object> mp : json) {

            // Each row is turned back into a JSON string, the form that the DAO methods take.
            String data = JsonUtil.mapToJson(mp);

            if (ModifyType.UPDATE.equals(modifyType)) {

              dao.updateEditTableDataByKeyColumns(tenantId, editTableCd, userName, data, keyColumns);

            } else if (ModifyType.MERGE.equals(modifyType)) {

              dao.updateMergeEditTableData(tenantId, editTableCd, userName, data, keyColumns);

            } else {

              dao.insertEditTableDataByKeyColumns(tenantId, editTableCd, userName, data, keyColumns);

            }

          }

        }

      }

      // doModify does not use the returned 0.
      return 0;
    });

  }

  public String getTenantId() {
    return tenantId;
  }

  public void setTenantId(String tenantId) {
    this.tenantId = tenantId;
  }

  public String getEditTableCd() {
    return editTableCd;
  }

  public void setEditTableCd(String editTableCd) {
    this.editTableCd = editTableCd;
  }

  public String getDataJson() {
    return dataJson;
  }

  public void setDataJson(String dataJson) {
    this.dataJson = dataJson;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getModifyType() {
    return modifyType;
  }

  public void setModifyType(String modifyType) {
    this.modifyType = modifyType;
  }

  public Map<String, Object> getAfter() {
    return after;
  }

  public void setAfter(Map<String, Object> after) {
    this.after = after;
  }

  public Map<String, Object> getMessages() {
    return messages;
  }

  public void setMessages(Map<String, Object> messages) {
    this.messages = messages;
  }

}
