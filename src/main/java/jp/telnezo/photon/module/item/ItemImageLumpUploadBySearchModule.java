/*
 * Applies uploaded, dropped or deleted image files to one selected item row, then makes the image
 * columns of every other item from a paged search match that row, all inside one database
 * transaction. execute reads shared settings from common, runs doModifyLump, and builds the module
 * result from the sqlResult and messageListMap fields that doModifyLump leaves behind.
 * doModifyLump saves files for the selected row through deleteAndSaveFiles and re-reads that row.
 * It then walks the search results 100 rows at a time, copying or clearing each configured column.
 * The path and name helpers turn per-column settings in fieldList plus system settings into
 * storage directories and file names.
 */
package jp.telnezo.photon.module.item;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dao.JsonDataDao;
import jp.telnezo.photon.dao.JsonDataDaoImpl;
import jp.telnezo.photon.doma.SqlSelectQueryFactory;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.model.SearchForm;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.FileUtil;
import jp.telnezo.photon.util.JsonUtil;
import jp.telnezo.photon.util.ParamUtil;
import jp.telnezo.photon.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.seasar.doma.MapKeyNamingType;
import org.seasar.doma.internal.jdbc.command.MapResultListHandler;
import org.seasar.doma.jdbc.command.SelectCommand;
import org.seasar.doma.jdbc.query.SqlSelectQuery;
import org.seasar.doma.jdbc.tx.TransactionManager;

public class ItemImageLumpUploadBySearchModule implements PhotonModule {
    @ModuleParam(required = false)
    private Map<String, Object> common;

    @ModuleParam(required = true)
    private String tenantId;

    /**
     * Column definitions: each entry supplies col_cd and optionally
     * file_store_path_system_setting_id, sub_dir_name_select_query and file_name_select_query,
     * which drive both the selected-row save and the copy loop.
     */
    @ModuleParam(required = true)
    private List<Map<String, Object>> fieldList;

    @ModuleParam(required = false)
    private String selectedItemCd;

    /**
     * Keyed by item code, underscore and column code (for example "A001_item_image1"); each value
     * is a string map read for file_name, del_flg, is_dnd, image and path.
     */
    @ModuleParam(required = true)
    private Map<String, Object> filePathInfoMap;

    @ModuleParam(required = false)
    private String updateUserName;

    /**
     * Keyed by result code ("success" or "failed"); the matching entry gives the after_params,
     * next_path and result_type placed on the result.
     */
    @ModuleParam(required = false)
    private Map<String, Object> after;
    @ModuleParam(required = false)
    private Map<String, Object> messages;

    @ModuleParam(required = true, domainObject = true)
    private SearchForm searchForm;

    @ModuleParam(required = true)
    private String sqlFileDirPath;

    @ModuleParam(required = true)
    private String sqlFilePath;

    /**
     * Columns that identify a row; getKeyJson copies only these into the JSON used to locate a row
     * for reads and updates.
     */
    private List<String> keyColCdList = new LinkedList<String>() {
        {
            add("item_cd");
        }
    };

    /**
     * Only used to build the select list, so the fetched rows carry these image columns plus the
     * key columns.
     */
    private List<String> updateColCdList = new LinkedList<String>() {
        {
            add("item_image1");
            add("item_image2");
            add("item_image3");
            add("item_image4");
        }
    };

    private Map<String, Object> systemSetting;
    private Map<String, Object> errorMessage;

    /**
     * Stays -1 until the transaction finishes; doModifyLump sets 0 on success and -1 after any
     * exception, and execute maps these to the result codes.
     */
    private int sqlResult = -1;

    /**
     * Lazily created by addMessage; only returned when at least one message was added.
     */
    private Map<String, List<String>> messageListMap;

    private static String MSG_KEY = "db_modify";

    private static String EDIT_TABLE_CD = "item";

    /**
     * Values of del_flg in a file-path entry; only "1" triggers deleting the stored file before
     * saving.
     */
    private static class DeleteFlg {
        public static final String OFF = "0";
        public static final String ON = "1";
    }

    @Override
    public ModuleResult execute(ModuleContext context) throws PhotonModuleException {


        // systemsetting feeds getRootPathFromColumnInfo and mesg feeds the error message; without
        // common both stay null, and directory lookups and error text fall back accordingly.
        if (!MapUtils.isEmpty(common)) {
            systemSetting = (Map<String, Object>) common.get("systemsetting");
            errorMessage = (Map<String, Object>) common.get("mesg");
        }
        doModifyLump(getFilePathInfoMap(), context.getDto());


        ModuleResult result = new ModuleResult();
        result.getReturnData().put("sql-result", sqlResult);

        // add update result
        String resultCd = sqlResult == -1 ? "failed" : "success";
        result.getReturnData().put("result_code", resultCd);

        // add message
        if (sqlResult == 0) {
            result.setResultCode("success");
            if (!MapUtils.isEmpty(messages)) {
                String mes =
                        ParamUtil.getParamStrValueByType(messages.get(result.getResultCode()), context.getDto());
                if (!StringUtils.isEmpty(mes)) {
                    addMessage(MSG_KEY, mes);
                }
            }
        } else {
            result.setResultCode("failed");
        }

        // add result data
        if(after != null) {
            // Result code is set above before this lookup, so the entry chosen matches success or
            // failure.
            Map<String, Object> mp = (Map<String, Object>) after.get(result.getResultCode());
            if (mp != null) {
                result.getReturnData().put("after_params", mp.get("params"));
                result.setNextPath((String) mp.get("next_path"));
                result.setResultType((String) mp.get("result_type"));
            }
        }
        if (!MapUtils.isEmpty(messageListMap)) {
            result.getReturnData().put("messages", messageListMap);
        }

        return result;
    }

    private void doModifyLump(Map<String, Object> filePathInfoMap, ActionDto dto) throws PhotonModuleException {
        SqlSelectQueryFactory selectFactory = SqlSelectQueryFactory.newInstance();

        // The search form parameters fill the SQL file's bind values; limit and offset are added
        // per page inside the transaction.
        SqlSelectQuery selectQuery = selectFactory.createSelectQueryFromFile(getSearchForm().getParamMap(), dto
                , getSqlFileDirPath(), getSqlFilePath());

        TransactionManager tm = DomaConfig.singleton().getTransactionManager();
        JsonDataDao dao = new JsonDataDaoImpl();

        // Everything in the lambda runs in one transaction; any exception is caught, marks it
        // rollback-only and yields -1, so database updates for all rows are undone together.
        sqlResult = tm.required(() -> {
            // Locates the selected row by item_cd; fields selects the image and key columns as
            // text.
            Map<String, String> baseMap = new HashMap<String, String>() {
                {
                    put("item_cd", selectedItemCd);
                }
            };

            String fields = getSelectFieldStr();
            String data = JsonUtil.mapToJson(baseMap);
            // 選択行JSONデータ取得
            Map<String, Object> selectedItem = dao.getEditTableRow(tenantId, EDIT_TABLE_CD, fields, data);

            try {

                deleteAndSaveFiles(selectedItem, filePathInfoMap, dao, dto);

                // Re-read after saving so the base values used for copying reflect the selected
                // row's new file names.
                selectedItem = dao.getEditTableRow(tenantId, EDIT_TABLE_CD, fields, data);
                List<Map<String, Object>> fieldList = this.getFieldList();
                int cnt = -1;
                int limit = 100;
                int offset = 0;
                // Pages until a query returns no rows. With 250 matches, offsets 0, 100 and 200
                // return 100, 100 and 50 rows, offset 300 returns none and the loop ends.
                while (cnt != 0) {
                    selectQuery.addParameter("limit", Integer.class, limit);
                    selectQuery.addParameter("offset", Integer.class, offset);
                    // Prepared again each pass so the new limit and offset take effect.
                    selectQuery.prepare();

                    SelectCommand<List<Map<String, Object>>> command =
                            new SelectCommand<List<Map<String, Object>>>(selectQuery,
                                    new MapResultListHandler(MapKeyNamingType.NONE));
                    List<Map<String, Object>> itemList = command.execute();
                    if (itemList != null && !itemList.isEmpty()) {
                        String itemCd = null;
                        for (Map<String, Object> item : itemList) {
                            // 選択行は処理しない
                            itemCd = StringUtil.defaultString(item.getOrDefault("item_cd", ""), "");
                            // The selected row is the source, so it is never overwritten; with no
                            // column definitions nothing is done for any row, though paging still
                            // runs to the end.
                            if (itemCd.equals(selectedItemCd) || CollectionUtils.isEmpty(fieldList)) {
                                continue;
                            }

                            for (Map<String, Object> col : fieldList) {
                                String fileNameFromBase = null;
                                String fileNameFromList = null;
                                String name = (String) col.get("col_cd");
                                fileNameFromBase = (String) selectedItem.get(name);
                                fileNameFromList = (String) item.get(name);

                                // Whenever the base row has a file, the target gets a copy under a
                                // possibly new name, whether or not it already had one.
                                if (!StringUtils.isEmpty(fileNameFromBase) && StringUtils.isEmpty(fileNameFromList)) {
                                    copyAttachedFile(col, selectedItem, item, dao);
                                } else if (!StringUtils.isEmpty(fileNameFromBase) && !StringUtils.isEmpty(fileNameFromList)) {
                                    copyAttachedFile(col, selectedItem, item, dao);
                                } else if (StringUtils.isEmpty(fileNameFromBase) && StringUtils.isEmpty(fileNameFromList)) {
                                    // 処理なし(基準行、処理対象行ともに添付ファイルなし)
                                } else if (!StringUtils.isEmpty(fileNameFromBase)) {
                                    continue;
                                } else if (!StringUtils.isEmpty(fileNameFromList)) {
                                    // 基準行に添付ファイルなし、処理対象行に添付ファイルあり
                                    deleteAttachedFile(col, item, fileNameFromList, dao);
                                }
                            }
                        }
                        cnt = itemList.size();
                    } else {
                        // update処理はない
                        cnt = 0;
                    }
                    offset += limit;
                }
            } catch (Exception e) {
                // エラーメッセージの取得
                String msg = null;
                // Uses the format text of commonErrMes11 when configured; otherwise msg is null
                // and a null entry is still added.
                if (!MapUtils.isEmpty(errorMessage) && !MapUtils
                        .isEmpty((Map<String, Object>) errorMessage.get("commonErrMes11"))) {
                    msg = (String) ((Map<String, Object>) (errorMessage.get("commonErrMes11"))).get("format");
                }
                addMessage(MSG_KEY, msg);
                // エラーログ
                e.printStackTrace();
                tm.setRollbackOnly();
                return -1;
            }
            return 0;
        });
    }

    /**
     * Builds a select list that reads each JSON key of val as text, for example
     * "val->>$$item_image1$$ AS item_image1", image columns first and item_cd last.
     */
    private String getSelectFieldStr() {
        StringJoiner sjField = new StringJoiner(",");
        for (String s : updateColCdList) {
            sjField.add(String.format("val->>$$%s$$ AS %s", s, s));
        }
        for (String s : keyColCdList) {
            sjField.add(String.format("val->>$$%s$$ AS %s", s, s));
        }
        return sjField.toString();
    }

    /**
     * Appends to the list for the key, creating map and list as needed; message is stored as
     * given, even when null.
     */
    private void addMessage(String key, String message) {
        if (messageListMap == null) {
            messageListMap = new HashMap<>();
        }
        List<String> list = messageListMap.get(key);
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(message);
        messageListMap.put(key, list);
    }

    /**
     * Handles only the selected row: for each column, a file-path entry keyed "itemCd_colCd" is
     * looked up and columns without one are skipped. With no row (item null), every column is
     * skipped.
     */
    private void deleteAndSaveFiles(Map<String, Object> item, Map<String, Object> filePathInfoMap, JsonDataDao dao
            , ActionDto dto) throws Exception {
        List<Map<String, Object>> fieldList = this.getFieldList();
        if (!CollectionUtils.isEmpty(fieldList)) {
            String colCd = null;
            String paramKey = null;
            String fileNameFromDB = null;
            Map<String, String> filePathInfo = null;
            String itemCd = item == null ? "" : StringUtil.defaultString(item.getOrDefault("item_cd", ""), "");
            for (Map<String, Object> field : fieldList) {
                if (item == null) {
                    // do nothing
                    continue;
                }
                colCd = StringUtil.defaultString(field.getOrDefault("col_cd", ""), "");
                paramKey = itemCd + "_" + colCd;
                filePathInfo = (Map<String, String>) filePathInfoMap.getOrDefault(paramKey, null);
                if (filePathInfo == null) {
                    // do nothing because parameter is empty
                    continue;
                }
                fileNameFromDB = StringUtil.defaultString(item.getOrDefault(colCd, ""), "");
                // A missing del_flg counts as "0", so the old file is kept unless deletion is
                // asked for explicitly; saving still follows either way.
                String delFlg = filePathInfo.getOrDefault("del_flg", DeleteFlg.OFF);
                // delete attached file
                if (DeleteFlg.ON.equals(delFlg)) {
                    deleteAttachedFile(field, item, fileNameFromDB, dao);
                }
                saveAttachedFile(itemCd, field, item, filePathInfo, dto, dao);
            }
        }
    }

    /**
     * Clears the column in the stored JSON, then deletes the file. The root path is resolved
     * first, so any sub-directory query sees the row before the column is emptied.
     */
    private void deleteAttachedFile(Map<String, Object> col, Map<String, Object> item, String fileNameFromDB
            , JsonDataDao dao) throws Exception {
        FileUtil fileUtil = new FileUtil();

        String rootPath = getRootPathFromColumnInfo(col, item, dao);
        Map<String, Object> mp = getKeyJson(item);
        mp.put((String) col.get("col_cd"), "");
        String data = JsonUtil.mapToJson(mp);
        dao.updateEditTableData(tenantId, EDIT_TABLE_CD, getUpdateUserName(), data);

        if (!StringUtils.isEmpty(rootPath) && !StringUtils.isEmpty(fileNameFromDB)) {
            fileUtil.delFile(rootPath, fileNameFromDB);
        }
    }

    /**
     * Keeps the given name unless the column has a file-name query; then the query result for the
     * target row plus the original extension is used. For example a query value "A002_1" with
     * "photo.jpg" gives "A002_1.jpg".
     */
    private String getNewFileName(String file, Map<String, Object> col, Map<String, Object> item, JsonDataDao dao) {
        String fileNameBase = "";
        String ret = file;

        String colCd = (String) col.get("col_cd");
        // 保存ファイル名取得用SQL
        String fileNameSelectQuery = (String) col.get("file_name_select_query");
        // 使用自動ファイル名の場合新しいファイル名に変更
        if (!StringUtils.isEmpty(fileNameSelectQuery)) {
            fileNameBase = this.getFileNameByColumnInfo(fileNameSelectQuery, colCd, item, dao);
            ret = fileNameBase + "." + getSuffix(file);
        }
        return ret;
    }

    /**
     * Source and destination roots are resolved against their own rows, so a row-dependent
     * sub-directory query can place the copy in a different folder. The target column is updated
     * before the copy, and an existing destination file is replaced.
     */
    private void copyAttachedFile(Map<String, Object> col, Map<String, Object> srcData
            , Map<String, Object> dstData, JsonDataDao dao) throws Exception {

        String rootPath = getRootPathFromColumnInfo(col, srcData, dao);

        String colCd = (String) col.get("col_cd");
        String srcFileName = (String) srcData.get(colCd);

        String dstFileName = getNewFileName(srcFileName, col, dstData, dao);

        Map<String, Object> mp = getKeyJson(dstData);
        mp.put(colCd, dstFileName);
        String data = JsonUtil.mapToJson(mp);
        dao.updateEditTableData(tenantId, EDIT_TABLE_CD, getUpdateUserName(), data);

        Path srcFilePath = Paths.get(rootPath + File.separator + srcFileName);
        Path dstFilePath = Paths.get(getRootPathFromColumnInfo(col, dstData, dao) + File.separator + dstFileName);
        // Creates missing folders so a first file for a new sub-directory does not fail.
        Files.createDirectories(dstFilePath.getParent());
        Files.copy(srcFilePath, dstFilePath, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Writes the new name into the column before writing the file. A file_name entry that is empty
     * means nothing to save.
     */
    private void saveAttachedFile(String itemCd, Map<String, Object> col, Map<String, Object> item
            , Map<String, String> filePathInfo, ActionDto dto, JsonDataDao dao) throws Exception {
        // 保存先パス作成
        String rootPath = getRootPathFromColumnInfo(col, item, dao);

        String reqKey = (String) col.get("col_cd");
        String colCd = (String) col.get("col_cd");

        String dataSrcItemName = itemCd + "_" + reqKey;
        // 保存先が指定されていれば保存
        String file = filePathInfo.getOrDefault("file_name", "");
        if (!StringUtils.isEmpty(file)) {
            String updateFileName = getNewFileName(file, col, item, dao);
            Map<String, Object> mp = getKeyJson(item);
            mp.put(colCd, updateFileName);
            String data = JsonUtil.mapToJson(mp);
            dao.updateEditTableData(tenantId, EDIT_TABLE_CD, getUpdateUserName(), data);
            // is_dnd "1" means the image arrives as Base64 text in "image"; otherwise an existing
            // local file at "path" is copied, and nothing is copied when that path is empty or
            // absent.
            if (filePathInfo.getOrDefault("is_dnd", "0").equals("1")) {
                FileUtil
                        .outputFileBase64(filePathInfo.getOrDefault("image", ""), rootPath, updateFileName);
            } else {
                Path srcFilePath = getFileFromRequestParameter(filePathInfo.getOrDefault("path", ""), dto);
                if (srcFilePath != null) {
                    Path dstFilePath = Paths.get(rootPath + File.separator + updateFileName);
                    Files.createDirectories(dstFilePath.getParent());
                    Files.copy(srcFilePath, dstFilePath, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Returns a new map holding only the key columns, so callers can add the one column to update
     * without touching other values.
     */
    private Map<String, Object> getKeyJson(Map<String, Object> orgData) {
        return new HashMap<String, Object>() {
            {
                for (String key : keyColCdList) {
                    put(key, (String) orgData.get(key));
                }
            }
        };
    }

    /**
     * Base directory is the note of the system setting named by the column's setting id; an
     * optional sub-directory comes from a per-row query. For example note "/data/img" and
     * sub-directory "A001" give "/data/img/A001".
     */
    private String getRootPathFromColumnInfo(Map<String, Object> col, Map<String, Object> item, JsonDataDao dao) {
        // 保存ベースディレクトリ名
        String dir = (String) col.get("file_store_path_system_setting_id");
        // サブディレクトリ名取得用SQL
        String select = (String) col.get("sub_dir_name_select_query");
        // サブディレクトリ名
        String fileDir = "";
        if (!StringUtils.isEmpty(select)) {
            fileDir = getFileNameByColumnInfo(select, (String) col.get("col_cd"), item, dao);
        }

        StringJoiner sj = new StringJoiner(File.separator);
        String value = null;
        if (!MapUtils.isEmpty(systemSetting) && !MapUtils.isEmpty((Map<String, Object>) systemSetting.get(dir))) {
            value = (String) ((Map<String, Object>) systemSetting.get(dir)).get("note");
        }
        sj.add(value);
        if (!StringUtils.isEmpty(fileDir)) {
            sj.add(fileDir);
        }
        return sj.toString();
    }

    /**
     * valName is an SQL expression aliased as dispName, for example "val->>$$item_cd$$ AS
     * item_image1"; it is evaluated on the row matched by the item's key, and null is returned
     * when no row is found.
     */
    private String getFileNameByColumnInfo(String valName, String dispName, Map<String, Object> item, JsonDataDao dao) {
        String selectQuery = valName + " AS " + dispName;
        Map<String, Object> key = getKeyJson(item);
        Map<String, Object> mp = dao.getEditTableRow(tenantId, EDIT_TABLE_CD, selectQuery, JsonUtil.mapToJson(key));
        if (mp != null && !mp.isEmpty()) {
            return (String) mp.get(dispName);
        }
        return null;
    }

    /**
     * Returns the text after the last dot: "a.b.png" gives "png". A name without a dot is returned
     * whole, and null stays null.
     */
    private String getSuffix(String fileName) {

        if (fileName == null) {
            return null;
        }

        int point = fileName.lastIndexOf(".");
        if (point != -1) {
            return fileName.substring(point + 1);
        }
        return fileName;
    }

    /**
     * Returns null for an empty path or one that does not exist, which saveAttachedFile treats as
     * nothing to copy.
     */
    private Path getFileFromRequestParameter(String file, ActionDto dto) {
        if (StringUtils.isEmpty(file)) {
            return null;
        }

        Path srcPath = Paths.get(file);
        if (!Files.exists(srcPath)) {
            return null;
        }
        return srcPath;
    }

    public Map<String, Object> getCommon() {
        return common;
    }

    public void setCommon(Map<String, Object> common) {
        this.common = common;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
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

    /**
     * doModifyLump and deleteAndSaveFiles read the column definitions through this getter rather
     * than the field.
     */
    public List<Map<String, Object>> getFieldList() {
        return fieldList;
    }

    public void setFieldList(List<Map<String, Object>> fieldList) {
        this.fieldList = fieldList;
    }

    public String getUpdateUserName() {
        return updateUserName;
    }

    public void setUpdateUserName(String updateUserName) {
        this.updateUserName = updateUserName;
    }

    /**
     * execute passes this map to doModifyLump, which hands it on to deleteAndSaveFiles.
     */
    public Map<String, Object> getFilePathInfoMap() {
        return filePathInfoMap;
    }

    public void setFilePathInfoMap(Map<String, Object> filePathInfoMap) {
        this.filePathInfoMap = filePathInfoMap;
    }

    public String getSelectedItemCd() {
        return selectedItemCd;
    }

    public void setSelectedItemCd(String selectedItemCd) {
        this.selectedItemCd = selectedItemCd;
    }

    public SearchForm getSearchForm() {
        return searchForm;
    }

    public void setSearchForm(SearchForm searchForm) {
        this.searchForm = searchForm;
    }

    public String getSqlFileDirPath() {
        return sqlFileDirPath;
    }

    public void setSqlFileDirPath(String sqlFileDirPath) {
        this.sqlFileDirPath = sqlFileDirPath;
    }

    public String getSqlFilePath() {
        return sqlFilePath;
    }

    public void setSqlFilePath(String sqlFilePath) {
        this.sqlFilePath = sqlFilePath;
    }
}
