/*
 * Deletes a set of rows from one tenant's edit table, either physically or logically, and can also
 * delete the child rows linked to them, all inside one transaction. executeCustom first resolves
 * the user name. It then sorts the column settings into all, key and file columns, reads the
 * system settings and calls doDelete. Finally it turns the outcome into a success or failed
 * result, with optional follow-up navigation and a message. For each target row, doDelete builds a
 * key condition, reads the row, queues its attachment files, deletes it and then cascades to
 * children. Queued files are removed from disk only after every row has been handled, and any
 * exception rolls the transaction back and makes the result -1.
 */
package jp.telnezo.photon.module.db;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.annotation.DefaultParamSetting;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dao.JsonDataDao;
import jp.telnezo.photon.dao.JsonDataDaoImpl;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.CheckUtil;
import jp.telnezo.photon.util.FileUtil;
import jp.telnezo.photon.util.JsonUtil;
import jp.telnezo.photon.util.ParamUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.seasar.doma.jdbc.tx.TransactionManager;

/**
 * Holds per-run state in fields: executeCustom fills the column lists and userName, and doDelete
 * then reads them along with where, dao and delFileList.
 */
public class SettingDataToDeleteProcessModule extends SettingDataToManipulateQueryBaseModule implements PhotonModule {

    
    /**
     * Only its "systemsetting" entry is read, and that entry becomes systemSetting.
     */
    @ModuleParam(required = false)
    private Map<String, Object> common;
    @ModuleParam(required = true)
    private List<Map<String, Object>> settingData; // テーブルカラム情報
    /**
     * Each element is a JSON object string for one row to delete; its key column values build the
     * row condition.
     */
    @ModuleParam(required = true)
    private String[] deleteTargetData;

    @ModuleParam(required = false)
    private Map<String, Object> user;

    /**
     * "1" selects logical deletion; any other value, including the default "0", deletes
     * physically.
     */
    @ModuleParam(required = false)
    @DefaultParamSetting(transferType = "static", transferVal = "0")
    private String deleteType;//削除対象データ（物理 or 論理）
    /**
     * Child rows are deleted only when this is "1", and then cascadeType chooses how.
     */
    @ModuleParam(required = false)
    @DefaultParamSetting(transferType = "static", transferVal = "0")
    private String cascade;//カスケード（子テーブルのデータ削除）
    @ModuleParam(required = false)
    @DefaultParamSetting(transferType = "static", transferVal = "0")
    private String cascadeType;//カスケードタイプ
    /**
     * Each entry supplies delete_type, child_edit_table_cd, child_col_cd and, for cascadeType "0",
     * a child_table_col_list JSON string.
     */
    @ModuleParam(required = false)
    private List<Map<String, Object>> childTableList; // 子テーブル情報
    @ModuleParam(required = true)
    private String tenantId;
    @ModuleParam(required = true)
    private String editTableCd;
    @ModuleParam(required = false)
    private Map<String, Object> after; // 処理後の動作
    @ModuleParam(required = false)
    private Map<String, Object> messages; // 処理後のメッセージ
    private List<Map<String, Object>> dispColumns; // クエリ構築に使うカラム情報(全項目)
    private List<Map<String, Object>> keyColumns; // クエリ構築に使うカラム情報(キー項目)
    private List<Map<String, Object>> fileColumns; // クエリ構築に使うカラム情報(ファイル項目)
    private Map<String, Object> systemSetting; // システム設定
    /**
     * Stays -1 unless the transaction lambda returns 0; executeCustom maps -1 to "failed" and
     * anything else to "success".
     */
    private int sqlResult = -1;
    /**
     * Created anew in each doDelete run and then shared by the helper methods it calls.
     */
    private JsonDataDao dao;
    /**
     * Stays null when no user parameter is given.
     */
    private String userName;
    private List<String[]> delFileList = new ArrayList<>(); // 削除確定後に物理削除する添付ファイル（フォルダ, ファイル名）

    @Override
    public ModuleResult executeCustom(ModuleContext context) throws PhotonModuleException {
        // Each user entry is a map holding "type" and "val", resolved against the context DTO;
        // only the resolved "name" value is kept.
        if( user != null ) {
            Map<String, Object> params = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> param : user.entrySet()) {
                params.put(param.getKey(),
                        ParamUtil.getParamValueByType(String.valueOf(((Map) param.getValue()).get("type")), ((Map) param.getValue()).get("val"), context.getDto()));
            }
            userName = (String)params.get("name");
        }

        // setSettingItemsで利用するListを初期化
        dispColumns = new ArrayList<>();
        keyColumns = new ArrayList<>();
        fileColumns = new ArrayList<>();

        // カラム情報をListに格納
        setSettingItems(settingData, dispColumns, keyColumns, fileColumns);

        // システム設定を取得
        setSystemSettingFromCommon();

        // データの削除を実行
        doDelete();
        ModuleResult result = new ModuleResult();
        result.getReturnData().put("sql-result", sqlResult);
        String resultCd = sqlResult == -1 ? "failed" : "success";
        result.getReturnData().put("result_code", resultCd);
        result.setResultCode(resultCd);
        if (after != null) {
            // after is keyed by result code, so its "success" and "failed" entries can set
            // different params, next path and result type.
            Map<String, Object> mp = (Map<String, Object>) after.get(result.getResultCode());
            if( mp != null ) {
                result.getReturnData().put("after_params", mp.get("params"));
                result.setNextPath((String) mp.get("next_path"));
                result.setResultType((String) mp.get("result_type"));
            }
        }
        if( !MapUtils.isEmpty(messages) ) {
            // messages is also keyed by result code; a non-empty text is returned under an
            // empty-string key as a one-item list.
            String mes = ParamUtil.getParamStrValueByType(messages.get(result.getResultCode()), dto);
            if( !StringUtils.isEmpty(mes) ) {
                Map<String, List<String>> errorMessageListMap = new HashMap<>();
                errorMessageListMap.put("", new ArrayList<String>() {{
                    add(mes);
                }});
                result.getReturnData().put("messages", errorMessageListMap);
            }
        }
        return result;
    }

    /**
     * Every setting goes into dispColList. It also goes into keyColList when key_no is not "0",
     * and into fileColList when data_input_type is "7", so one column can be in all three lists. A
     * null or empty src leaves all three lists unchanged.
     */
    private void setSettingItems(List<Map<String, Object>> src,
            List<Map<String, Object>> dispColList, List<Map<String, Object>> keyColList, List<Map<String, Object>> fileColList) {
        if (!CollectionUtils.isEmpty(src)) {
            for (Map<String, Object> mp : src) {
                dispColList.add(mp);
                // A setting without key_no counts as "0" and so is not treated as a key.
                if (!"0".equals((String)mp.getOrDefault("key_no", "0"))) { // キー項目の場合
                    keyColList.add(mp);
                }
                String dataInputtype = (String)mp.get("data_input_type");
                if("7".equals(dataInputtype)) { // ファイル項目の場合
                    fileColList.add(mp);
                }
            }
        }
    }

    /**
     * 共通設定からシステム設定を取得
     */
    private void setSystemSettingFromCommon() {
        if (common != null && !common.isEmpty()) {
            systemSetting = (Map<String, Object>) common.get("systemsetting");
        }
    }

    /**
     * データ削除
     */
    private void doDelete() {
        // tm.required runs the lambda in a transaction and returns the lambda's int as sqlResult.
        TransactionManager tm = DomaConfig.singleton().getTransactionManager();
        dao = new JsonDataDaoImpl();
        sqlResult = tm.required(() -> {
            try {
                // 削除対象データが存在する場合、削除処理を行う
                if (deleteTargetData != null) {
                    // delete_proc names a database function; when it is set, every delete for this
                    // table goes through that function instead of the DAO's own statement.
                    Map<String, Object> tableInfoDataMap = dao.getTableInfo(tenantId, editTableCd);
                    for(String jsonStr : deleteTargetData) {
                        Map<String, Object> json = JsonUtil.jsonToMap(jsonStr);
                        // WHERE句を構築
                        where = makeKeyJsonStr(keyColumns, json, false);
                        String select = makeSelectFieldStrFromColumnMap(dispColumns);
                        // The row is read before it is deleted so that deleteFiles still sees its
                        // stored file names and the subfolder query still finds it.
                        Map<String, Object> orgData = dao.getEditTableRow(tenantId, editTableCd, select, where);
                        Map<String, Object> updateMap = createKeyColumnMap(keyColumns, json, false);
                        // 添付ファイル削除処理
                        deleteFiles(orgData, fileColumns, editTableCd, where, deleteType, updateMap);
                        String funcName = (String)tableInfoDataMap.get("delete_proc");
                        if ("1".equals(deleteType)) {    // 論理削除の場合
                            if (StringUtils.isEmpty(funcName)) {
                                // 編集テーブルからデータ削除
                                dao.deleteEditTableDataLogically(tenantId, editTableCd, userName, where);
                            } else {
                                // 編集テーブルからデータ削除（指定されたファンクションを利用）
                                dao.deleteEditTableDataLogicallyBySpecifiedFunction(funcName, tenantId, editTableCd, userName, where);
                            }
                        } else {    // 物理削除の場合
                            if (StringUtils.isEmpty(funcName)) {
                                // 編集テーブルからデータ削除
                                dao.deleteEditTableData(tenantId, editTableCd, where);
                            } else {
                                // 編集テーブルからデータ削除（指定されたファンクションを利用）
                                dao.deleteEditTableDataBySpecifiedFunction(funcName, tenantId, editTableCd, where);
                            }
                        }
                        // 子データも含めて削除する
                        if("1".equals(cascade)) {
                            // "1" deletes children with one condition on child_col_cd and does no
                            // per-row file handling. "0" loads each child row, handles its files
                            // and deletes it by key. Any other value deletes no children.
                            if("1".equals(cascadeType)) { // 与えられた条件で削除
                                deleteChildDataSimply(json);
                            } else if("0".equals(cascadeType)) {
                                deleteChildData(json);
                            }
                        }
                    }
                    // 全件の削除が済んでから添付ファイルを物理削除する
                    for (String[] delFile : delFileList) {
                        new FileUtil().delFile(delFile[0], delFile[1]);
                    }
                }
            } catch (Exception e) {
                // Any failure, including one while removing files, marks the transaction
                // rollback-only and yields -1.
                e.printStackTrace();
                tm.setRollbackOnly();
                return -1;
            }
            return 0;
        });
    }

    /**
     * The condition compares the child's JSON field named child_col_cd with the parent's value for
     * the same key. Both sides are dollar-quoted so that quote characters in them stay literal. A
     * parent without that key is compared against the text "null".
     */
    private void deleteChildDataSimply(Map<String, Object> parentJson) throws Exception {
        if (!CollectionUtils.isEmpty(childTableList)) {
            for (Map<String, Object> mp : childTableList) {
                String childDeleteType = (String)mp.get("delete_type");
                String childEditTableCd = (String)mp.get("child_edit_table_cd");
                String childColCd = (String) mp.get("child_col_cd");
                String childWhere = String.format("val->>%s = %s", dollarQuote(String.valueOf(childColCd)),
                        dollarQuote(String.valueOf((String) parentJson.get(childColCd))));
                if ("1".equals(childDeleteType)) {
                    // 子テーブルの論理削除
                    dao.deleteEditTableChildDataLogically(tenantId, childEditTableCd, childWhere, userName);
                } else {
                    // 子テーブルの物理削除
                    dao.deleteEditTableChildData(tenantId, childEditTableCd, childWhere);
                }
            }
        }
    }

    /**
     * 子テーブルのDataを削除する。
     * 
     * @param parentJson WHERE句の構築用データ。ここに対する子データを削除する。
     * @throws Exception 
     */
    private void deleteChildData(Map<String, Object> parentJson) throws Exception {
        if (!CollectionUtils.isEmpty(childTableList)) {
            for (Map<String, Object> mp : childTableList) {
                String childDeleteType = (String)mp.get("delete_type");
                String childEditTableCd = (String)mp.get("child_edit_table_cd");
                String childColCd = (String) mp.get("child_col_cd");
                // Unlike the parent, each child row found by this condition is then deleted
                // through a condition built from its own key columns.
                String childWhere = String.format("val->>%s = %s", dollarQuote(String.valueOf(childColCd)),
                        dollarQuote(String.valueOf((String) parentJson.get(childColCd))));
                // The child's column settings arrive as a JSON string and are parsed, then sorted
                // the same way as the parent's settingData.
                List<Map<String, Object>> childSettingData = JsonUtil.jsonToList((String) mp.get("child_table_col_list"));
                // setSettingItemsで利用するListを初期化
                List<Map<String, Object>> childDispColumns = new ArrayList<>();
                List<Map<String, Object>> childKeyColumns = new ArrayList<>();
                List<Map<String, Object>> childFileColumns = new ArrayList<>();
                // カラム情報をListに格納
                setSettingItems(childSettingData, childDispColumns, childKeyColumns, childFileColumns);
                String select = makeSelectFieldStrFromColumnMap(childDispColumns);
                List<Map<String, Object>> list =  dao.selectEditTableDataList(tenantId, childEditTableCd, select, childWhere, null, null, null);
                if (!CollectionUtils.isEmpty(list)) {
                    int max = list.size();
                    for (int i = 0; i < max; i++) {
                        Map<String, Object> orgData = list.get(i);
                        Map<String, Object> updateMap = createKeyColumnMap(childKeyColumns, orgData, false);
                        // The child row's key values are serialized to JSON, and that JSON string
                        // becomes the row condition for the file handling and the delete.
                        String childWhereJson = JsonUtil.mapToJson(updateMap);
                        // 添付ファイル削除処理
                        deleteFiles(orgData, childFileColumns, childEditTableCd, childWhereJson, childDeleteType, updateMap);
                        if ("1".equals(childDeleteType)) {
                            // 子テーブルの論理削除
                            dao.deleteEditTableDataLogically(tenantId, childEditTableCd, userName, childWhereJson);
                        } else {
                            // 子テーブルの物理削除
                            dao.deleteEditTableData(tenantId, childEditTableCd, childWhereJson);
                        }
                    }
                }
            }
        }
    }

    /**
     * 値をドル引用符で囲む（値の中に現れないタグを使用する）
     */
    private static String dollarQuote(String value) {
        // The tag starts as $$ and changes to $q0$, $q1$ and so on until it no longer appears
        // within the value. The delimiter is appended before searching, so indexOf always finds a
        // match. A match at value.length() means the tag is not inside the value. A match earlier
        // than that also catches a value whose trailing "$" would join the closing tag. For
        // example, "a$$b" matches at index 1, which is less than 4, so the tag becomes $q0$ and
        // the result is "$q0$a$$b$q0$". An empty value gives "$$$$".
        String delim = "$$";
        int n = 0;
        while ((value + delim).indexOf(delim) < value.length()) {
            delim = "$q" + n++ + "$";
        }
        return delim + value + delim;
    }

    private void deleteFiles(Map<String, Object> orgData, List<Map<String, Object>> fileColumns, 
            String editTableCd, String where, String deleteType, Map<String, Object> updateMap) throws Exception {
        if (!CollectionUtils.isEmpty(fileColumns)) {
            for (Map<String, Object> col : fileColumns) {
                // The stored file name is read under the column's key name from the row loaded
                // before deletion.
                String fileNameFromDB = (String)orgData.get(getKeyName(col));
                if ("1".equals(deleteType)) {
                    // The copy keeps the key values that locate the row and adds the file column
                    // set to null, so a logically deleted row no longer references its file.
                    String data = JsonUtil.mapToJson(new HashMap<String, Object>(updateMap) {{
                            put(getKeyName(col), null);
                        }});
                    // 論理削除の場合、ファイル項目をnullでUPDATEする。
                    dao.updateEditTableData(tenantId, editTableCd, userName, data);
                }
                // ファイルの物理削除（全件の削除が済んでから行う）
                deleteAttachedFile(col, fileNameFromDB, editTableCd, where);
            }
        }
    }

    private void deleteAttachedFile(Map<String, Object> col, String fileNameFromDB, 
            String editTableCd, String where) throws Exception {
        // This value is a key into systemSetting, and that entry's "note" gives the root folder.
        String dir = (String)col.get("file_store_path_system_setting_id");
        String select = (String)col.get("sub_dir_name_select_query");
        String fileDir = "";
        // When a subfolder query is configured, it is run against the row and aliased to the
        // column's key name; no result gives an empty subfolder.
        if (!CheckUtil.isEmpty(select)) {
            String dispName = getKeyName(col);
            Map<String, Object> mp = dao.getEditTableRow(tenantId, editTableCd, select + " AS " + dispName, where);
            fileDir = MapUtils.isEmpty(mp) ? "" : StringUtils.defaultString((String)mp.get(dispName));
        }
        // For example, a note of "/data" and a subfolder of "abc" give "/data" + File.separator +
        // "abc". An empty subfolder leaves a trailing separator. When systemSetting is empty, the
        // path is empty and nothing is queued.
        String rootPath = MapUtils.isEmpty(systemSetting) ? "" : (String)((Map)systemSetting.get(dir)).get("note") + File.separator + fileDir;
        // A file is queued only when both the folder and the stored name are non-empty; it is
        // removed at the end of doDelete.
        if (!StringUtils.isEmpty(rootPath) && !StringUtils.isEmpty(fileNameFromDB)) {
            delFileList.add(new String[] {rootPath, fileNameFromDB});
        }
    }

    /**
     * Returns the list of all columns built by executeCustom.
     */
    @Override
    public List<Map<String, Object>> getColumnMap() {
        return dispColumns;
    }

    /**
     * Returns the key-column list built by executeCustom.
     */
    @Override
    public List<Map<String, Object>> getKeyColumns() {
        return keyColumns;
    }

    public Map<String, Object> getCommon() {
        return common;
    }

    public void setCommon(Map<String, Object> common) {
        this.common = common;
    }

    public List<Map<String, Object>> getSettingData() {
        return settingData;
    }

    public void setSettingData(List<Map<String, Object>> settingData) {
        this.settingData = settingData;
    }

    public Map<String, Object> getUser() {
        return user;
    }

    public void setUser(Map<String, Object> user) {
        this.user = user;
    }

    public String getDeleteType() {
        return deleteType;
    }

    public void setDeleteType(String deleteType) {
        this.deleteType = deleteType;
    }

    public String[] getDeleteTargetData() {
        return deleteTargetData;
    }

    public void setDeleteTargetData(String[] deleteTargetData) {
        this.deleteTargetData = deleteTargetData;
    }

    public String getCascade() {
        return cascade;
    }

    public void setCascade(String cascade) {
        this.cascade = cascade;
    }

    public List<Map<String, Object>> getChildTableList() {
        return childTableList;
    }

    public void setChildTableList(List<Map<String, Object>> childTableList) {
        this.childTableList = childTableList;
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

    public String getCascadeType() {
        return cascadeType;
    }

    public void setCascadeType(String cascadeType) {
        this.cascadeType = cascadeType;
    }
}
