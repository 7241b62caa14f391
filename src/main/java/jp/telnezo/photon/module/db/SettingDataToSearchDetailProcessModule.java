/*
 * Fetches one record of an edit table for a detail screen and reshapes its values for display.
 * executeCustom runs the base class setup, builds the select list, and sets the where clause from
 * the tenant, the table code and the key values in the request. It then reads the first matching
 * row and formats it. Each configured column then gets three reshaping steps in turn: datetime
 * values are trimmed, multi-choice values become arrays, and file values are replaced by the
 * attachment's file name. The result is returned under "first".
 */
package jp.telnezo.photon.module.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.model.SearchForm;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.JsonUtil;
import jp.telnezo.photon.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 編集設定データ→詳細データ取得モジュール
 *
 */
public class SettingDataToSearchDetailProcessModule extends SettingDataToSearchProcessBaseModule implements PhotonModule {

    /**
     * カラム設定
     */
    @ModuleParam(required = true)
    protected List<Map<String, Object>> columnMap;

    /**
     * 主キー
     */
    @ModuleParam(required = false)
    protected List<Map<String, Object>> keyColumns;

    /**
     * 共通変数
     */
    @ModuleParam(required = false)
    protected Map<String, Object> common;

    /**
     * 検索フォーム
     */
    @ModuleParam(required = true)
    protected SearchForm searchForm;

    /**
     * The order matters: the select list and the where field must be set before getRow reads them
     * through getRows.
     */
    @Override
    public ModuleResult executeCustom(ModuleContext context) throws PhotonModuleException {
        // 戻り値
        ModuleResult result = new ModuleResult();

        // 定数を読み出す
        setBasicParams();
        // selectプロパティに登録する文字列を作成する
        buildSelectFiedldStr(this.columnMap, this.keyColumns);
        // 該当データ詳細を取得するWhere句の構築
        buildWhereByKeyColumns();

        Map<String, Object> data = getRow();

        // 行の整形を行う
        data = formatRow(data);

        // Each reshaping method puts into the same row map it receives, so the changes build up on
        // one map.
        if (!CollectionUtils.isEmpty(this.columnMap)) {

            for(Map<String, Object> column:this.columnMap) {
                // 返り値用の日時型のデータ整形
                data = generateDate(data,column);
                // 返り値用の多肢選択型のデータ整形
                data = generateMultiSelectItem(data,column);
                // 返り値用のファイル型のデータ整形
                data = generataFileName(data, column);

            }
        }

        result.getReturnData().put("first", data);

        return result;
    }

    /**
     * RequestParamからのWhere句の作成
     */
    private void buildWhereByKeyColumns() {
        String result = null;
        StringJoiner sj = new StringJoiner(" AND ");
        sj.add(String.format("tenant_id = $$%s$$ ", this.tenantId));
        sj.add(String.format("edit_table_cd = $$%s$$ ", this.editTableCd));
        String work = makeWhereStrFromKeyColumn(this.request,true);
        if (!StringUtils.isEmpty(work)) {
            sj.add(work);
        }
        result = sj.toString();
        if ("".equals(result)) {
            result = null;
        }
        this.where = result;
    }

    /**
     * 該当データの先頭行を取得
     *
     * @return 該当データの先頭行（該当なしの場合は空のマップ）
     * @throws PhotonModuleException
     */
    private Map<String, Object> getRow() throws PhotonModuleException {
        // Clearing sort, page and limit makes getRows run without ordering or paging. Only the
        // first row is used.
        this.sort = null;
        this.page = null;
        this.limit = null;
        List<Map<String, Object>> list = getRows();
        return CollectionUtils.isEmpty(list) ? new HashMap<String, Object>() : list.get(0);
    }

    /**
     * 返り値用の日時型のデータ整形
     * @param row 対象データ
     * @param column カラム設定
     * @return 整形後のデータ
     * @throws PhotonModuleException 実行時例外
     */
    private Map<String, Object> generateDate(Map<String, Object> row, Map<String, Object> column)
            throws PhotonModuleException {

        Map<String, Object> result = row;

        String type = (String) column.get("data_input_type");
        String key = getKeyName(column);
        // 値が無い場合は整形しない
        if ("22".equals(type) && result.get(key) != null) {
            String datetime = (String) result.get(key);
            String[] datetimeVal = datetime.split(" ");
            String dateVal = "";
            String timeVal = "";
            if (datetimeVal.length >= 2) {
                timeVal = datetimeVal[1];
            }
            if (datetimeVal.length >= 1) {
                dateVal = datetimeVal[0];
            }
            StringJoiner sj = new StringJoiner(" ");
            if (!StringUtils.isEmpty(dateVal)) {
                sj.add(dateVal);
            }
            if (!StringUtils.isEmpty(timeVal)) {
                sj.add(timeVal);
            }
            result.put(key, sj.toString());
        }

        return result;
    }

    /**
     * 返り値用の多肢選択型のデータ整形
     * @param row 対象データ
     * @param column カラム設定
     * @return 整形後のデータ
     * @throws PhotonModuleException 実行時例外
     */
    private Map<String, Object> generateMultiSelectItem(Map<String, Object> row, Map<String, Object> column)
            throws PhotonModuleException {

        Map<String, Object> result = row;

        String type = (String) column.get("data_input_type");
        String key = getKeyName(column);
        // Types 2 and 5 always end up as an Object[]. With ex_field_flg "1", the value is split on
        // the literal separator (default ","), for example "a|b" with "|" gives ["a","b"], and an
        // empty value gives an empty array. Otherwise the value is read as a JSON list. Empty
        // means [], and text that is not a list becomes a one-element array holding the raw text.
        if ("2".equals(type) || "5".equals(type)) {
            // 多肢選択の場合
            String val = (String) result.get(key);
            Object[] arr = new Object[0];
            if ("1".equals((String) column.get("ex_field_flg"))) {
                // セパレータ区切り
                if (!StringUtils.isEmpty(val)) {
                    String separator = (String)column.getOrDefault("choice_list_separator", ",");
                    arr = val.split(Pattern.quote(separator));
                }
            } else {
                // JSON形式
                if (StringUtils.isEmpty(val)) {
                    val = "[]";
                }
                List list = null;
                if (JsonUtil.isAbleToConverToList(val)) {
                    list = JsonUtil.jsonToList(val);
                } else {
                    list = new ArrayList();
                    list.add(val);
                }

                if (list != null) {
                    arr = list.toArray();
                }
            }
            result.put(key, arr);
        }

        return result;
    }

    /**
     * 返り値用のファイル型のデータ整形
     * @param row 対象データ
     * @param column カラム設定
     * @return 整形後のデータ
     * @throws PhotonModuleException 実行時例外
     */
    private Map<String, Object> generataFileName(Map<String, Object> row, Map<String, Object> column)
            throws PhotonModuleException{

        Map<String, Object> result = row;

        String type =  (String)column.get("data_input_type");
        String key = getKeyName(column);
        // Only file columns with both flags set to "1" and a non-empty value are changed. The
        // attachment is looked up by the row's guid and the column code. Its file_name replaces
        // the value, or "" is used when no attachment is found.
        if ("7".equals(type)) {
            // ファイルの場合
            if ("1".equals((String)column.get("ex_field_flg"))
                    && "1".equals((String)column.get("file_image_use_flg"))
                    && !StringUtils.isEmpty((String)row.get(key))) {
                Map<String, Object> mp = getAttachment(StringUtil.defaultString(row.get("guid")), key);
                String fileName = "";
                if (mp != null) {
                    fileName = (String) mp.get("file_name");
                }
                result.put(key, fileName);
            }
        }

        return result;
    }

    @Override
    public List<Map<String, Object>> getColumnMap() {
        return this.columnMap;
    }

    public void setColumnMap(List<Map<String, Object>> columnMap) {
        this.columnMap = columnMap;
    }

    /**
     * A detail lookup uses no search conditions or sort order, so both of these return null.
     */
    @Override
    public List<Map<String, Object>> getSearchMap() {
        return null;
    }

    @Override
    public List<Map<String, Object>> getSortData() {
        return null;
    }

    @Override
    public List<Map<String, Object>> getKeyColumns() {
        return this.keyColumns;
    }

    public void setKeyColumns(List<Map<String, Object>> keyColumns) {
        this.keyColumns = keyColumns;
    }

    @Override
    public Map<String, Object> getCommon() {
        return this.common;
    }

    public void setCommon(Map<String, Object> common) {
        this.common = common;
    }

    @Override
    public SearchForm getSearchForm() {
        return this.searchForm;
    }

    public void setSearchForm(SearchForm searchForm) {
        this.searchForm = searchForm;
    }

}
