/*
 * Builds the "form_items" map a search screen renders, from configuration injected as module
 * parameters and from values resolved against the ActionDto through ParamUtil. execute first
 * settles the redisplay flag and proc_mode, because the per-mode lookups in getParamValuesInfo and
 * getParamInputsInfo read the procMode and redisplayFlg fields. It then fills the input, grouped
 * input, header input, button, sort and limit sections in that order. Each configured item pairs
 * "values" (where the current value is read from) with "inputs" (how the item is drawn). procMode,
 * hideInput and redisplayFlg are instance state rewritten on every execute, so nothing reads them
 * until execute has set them.
 */
package jp.telnezo.photon.module.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import jp.telnezo.photon.annotation.DefaultParamSetting;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.builder.DomaSQLQueryBuilder;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.JsonUtil;
import jp.telnezo.photon.util.ParamUtil;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * <p>検索画面汎用モジュール。</p>
 *
 */
public class GeneralSearchFormCreateModule implements PhotonModule {

    /**
     * These strings are compared with an item's configured "type", or with the forced hidden type,
     * to decide which extra keys a form item gets.
     */
    public static String TYPE_LABEL = "label";
    public static String TYPE_TEXT = "text";
    public static String TYPE_CHECKBOX = "checkbox";
    public static String TYPE_RADIO = "radio";
    public static String TYPE_COMBOBOX = "combobox";
    public static String TYPE_LISTBOX = "listbox";
    public static String TYPE_TEXTAREA = "textarea";
    public static String TYPE_FILE = "file";
    public static String TYPE_FILE_MULTI = "file_multi";
    public static String TYPE_DATE = "date";
    public static String TYPE_DATETIME = "datetime";
    public static String TYPE_RICHTEXT = "richtext";
    public static String TYPE_FOREIGN = "foreign";
    public static String TYPE_FOREIGN_MULTI = "foreign_multi";
    public static String TYPE_JSON = "json";
    public static String TYPE_HIDDEN = "hidden";
    protected static String TYPE_PASSWORD = "password";
    public static String TYPE_RANGE_TEXT = "range_text";
    public static String TYPE_RANGE_NUMBER = "range_number";
    public static String TYPE_RANGE_DATE = "range_date";
    public static String TYPE_RANGE_DATETIME = "range_datetime";

    /**
     * Set in execute from the "proc_mode" item of inputList. getParamValuesInfo and
     * getParamInputsInfo read it to choose which mode section of an item's configuration to use.
     */
    private String procMode;
    /**
     * execute resets this to true, then clears it once any main input turns out to be something
     * other than hidden.
     */
    private boolean hideInput;

    //モジュールパラメータ
    @ModuleParam(required = false)
    private String redisplayFlg;                            //再表示フラグ
    /**
     * Maps a setting id to a map whose "note" entry getCommonByKey returns. File inputs read their
     * context path from it.
     */
    @ModuleParam(required = false)
    private Map<String, Object> common;                     //共通設定値
    /**
     * Each entry holds "key", "values" and "inputs". "values" and "inputs" are keyed by mode name:
     * "", the proc mode, "redisp" or "<mode>_redisp". The items keyed "proc_mode" and
     * "redisplay_flg" also feed execute.
     */
    @ModuleParam(required = false)
    private List<Map<String, Object>> inputList;
    /**
     * Same shape as inputList. When it is non-empty, every main input is rendered as hidden.
     */
    @ModuleParam(required = false)
    private List<Map<String, Object>> headerInputList;
    /**
     * Maps a button group name to its buttons. Each button's "action" map is replaced by a URL
     * string during execute.
     */
    @ModuleParam(required = false)
    private Map<String, List<Map<String, Object>>> buttonList;
    /**
     * Its entries are built like plain parameters, but only the entry keyed "sort" reaches the
     * result.
     */
    @ModuleParam(required = false)
    private List<Map<String, Object>> sortCond;             //ソート条件取得
    /**
     * As with sortCond, only the entry keyed "limit" reaches the result.
     */
    @ModuleParam(required = false)
    private List<Map<String, Object>> limit;                //リミット関連取得
    /**
     * When nothing else is configured, the static default text is injected.
     */
    @ModuleParam(required = false)
    @DefaultParamSetting(transferType = "static", transferVal = "条件検索")
    private String condTitleText;                           //「条件検索」等の画面表示文字
    /**
     * Copied into the result unchanged.
     */
    @ModuleParam(required = false)
    private String disableCondTitleOpenclose;               //開閉ボタンの無効化(1の時は開閉ボタン無効)

    public Map<String, Object> getCommon() {
        return common;
    }

    public void setCommon(Map<String, Object> common) {
        this.common = common;
    }

    public List<Map<String, Object>> getInputList() {
        return inputList;
    }

    public void setInputList(List<Map<String, Object>> inputList) {
        this.inputList = inputList;
    }

    public List<Map<String, Object>> getHeaderInputList() {
        return headerInputList;
    }

    public void setHeaderInputList(List<Map<String, Object>> headerInputList) {
        this.headerInputList = headerInputList;
    }

    public Map<String, List<Map<String, Object>>> getButtonList() {
        return buttonList;
    }

    public void setButtonList(Map<String, List<Map<String, Object>>> buttonList) {
        this.buttonList = buttonList;
    }

    public List<Map<String, Object>> getSortCond() {
        return sortCond;
    }

    public void setSortCond(List<Map<String, Object>> sortCond) {
        this.sortCond = sortCond;
    }

    public List<Map<String, Object>> getLimit() {
        return limit;
    }

    public void setLimit(List<Map<String, Object>> limit) {
        this.limit = limit;
    }

    public String getRedisplayFlg() {
        return redisplayFlg;
    }

    public void setRedisplayFlg(String redisplayFlg) {
        this.redisplayFlg = redisplayFlg;
    }

    /**
     * Holds the mode resolved by the most recent execute, or null before the first run.
     */
    public String getProcMode() {
        return procMode;
    }

    public void setProcMode(String procMode) {
        this.procMode = procMode;
    }

    public String getCondTitleText() {
        return condTitleText;
    }

    public void setCondTitleText(String condTitleText) {
        this.condTitleText = condTitleText;
    }

    public String getDisableCondTitleOpenclose() {
        return disableCondTitleOpenclose;
    }

    public void setDisableCondTitleOpenclose(String disableCondTitleOpenclose) {
        this.disableCondTitleOpenclose = disableCondTitleOpenclose;
    }

    /**
     * [概要] モジュールを実行する。
     *
     * @param context [in] モジュールの実行に必要なパラメータ(アクションDTO、
     * アクションエラー)の保持
     * @return ModuleResult モジュールの実行結果
     */
    @Override
    public ModuleResult execute(ModuleContext context) {

        // Only this DTO is used to resolve parameter values for the rest of the run.
        ActionDto dto = context.getDto();

        // LinkedHashMap keeps the configured order of the sections and items. forms_input must
        // stay a LinkedHashMap because it is cast to one for grouping.
        Map<String, Object> forms = new LinkedHashMap();
        Map<String, Object> forms_sort = new LinkedHashMap();
        Map<String, Object> forms_limit = new LinkedHashMap();
        Map<String, Object> forms_input = new LinkedHashMap();
        Map<String, Object> forms_header_input = new LinkedHashMap();
        // A HashMap, so the order of button groups in the output does not follow the
        // configuration.
        Map<String, List<Map<String, Object>>> forms_button = new HashMap();

        //再表示フラグが無い場合は、inputListからの設定を試みる
        if (StringUtils.isEmpty(redisplayFlg)) {
            // At this point procMode has not been set for this run, so this lookup picks its
            // values section using only the current redisplay state.
            redisplayFlg = getParamValFromInputList("redisplay_flg", dto);
        }

        //用途モード指定
        this.procMode = getParamValFromInputList("proc_mode", dto);
        // procMode has to be resolved before the input lists are processed, because the mode
        // selection for every item depends on it.
        forms.put("proc_mode", procMode);

        //検索条件に指定される各パラメータを設定
        forms.put("redisplay_flg", redisplayFlg);
        // When headerInputList is non-empty, every main input is forced to hidden. Each valMap
        // then has type "hidden", and the loop below leaves hideInput true.
        hideInput = true;
        setInputParametersFromStaticJson(inputList, forms_input, !CollectionUtils.isEmpty(headerInputList), dto);       //isHideInputを指定
        forms.put("input", forms_input);
        // The grouping reads the finished forms_input, so it must run after that map is filled.
        forms.put("grouped_input", groupedFormsInput((LinkedHashMap<String, Object>) forms_input));
        // Header inputs are never forced hidden. They keep their configured types.
        setInputParametersFromStaticJson(headerInputList, forms_header_input, false, dto);       //isHideInputは指定しない
        forms.put("header_input", forms_header_input);

        //hidden以外のinput設定が無い場合は、入力項目を非表示とする
        for (Map.Entry<String, Object> e : forms_input.entrySet()) {
            // A single non-empty item with a non-hidden type makes the input area visible. If
            // inputList is null or empty, hide_input stays true.
            Map<String, Object> value = (Map<String, Object>) e.getValue();
            if (!MapUtils.isEmpty(value) && !TYPE_HIDDEN.equals(value.get("type"))) {
                hideInput = false;
            }
        }
        forms.put("hide_input", hideInput);

        //検索条件に指定される各ボタンを設定
        setButtonsFromStaticJson(buttonList, forms_button, dto);
        // Each button's "action" has already been rewritten in place by this point.
        forms.put("button", forms_button);

        //ソート項目の設定値取得
        setParametersFromStaticJson(sortCond, forms_sort, dto);
        // Other keys in forms_sort are dropped. Without an entry keyed "sort", the value stored is
        // null.
        forms.put("sort", forms_sort.get("sort"));

        //リミットの設定値取得
        setParametersFromStaticJson(limit, forms_limit, dto);
        // Without an entry keyed "limit", the value stored is null.
        forms.put("limit", forms_limit.get("limit"));

        //条件開閉ボタン無効化・表示文字の設定
        forms.put("disable_cond_title_openclose", disableCondTitleOpenclose);
        forms.put("cond_title_text", condTitleText);

        // モジュールの実行結果を返す
        ModuleResult result = new ModuleResult();
        // Callers find the whole form description under the single key "form_items".
        result.getReturnData().put("form_items", forms);
        return result;
    }

    /**
     * [概要] 指定したオブジェクトが空かどうかを判断する
     *
     * @param input
     * @param type
     * @return 空の時はtrue
     */
    private boolean isEmpty(Object input, String type) {
        // For "param_multi" the input must be a String[]. An empty array or the array {""} counts
        // as empty, while {"", "a"} does not. For other types only a String is checked, with null
        // or "" counting as empty. Non-null lists and maps are never considered empty.
        if (input == null) {
            return true;
        } else if ("param_multi".equals(type)) {
            String[] arr = (String[]) input;
            if (arr.length == 0) {
                return true;
            } else if (arr.length == 1 && "".equals(arr[0])) {
                return true;
            }
            return false;
        } else {
            // Compared by exact class, so only a plain String goes through the emptiness test.
            Class clazz = input.getClass();
            if (String.class.equals(clazz)) {
                return StringUtils.isEmpty((String) input);
            }
        }
        return false;
    }

    /**
     * [概要] inputListのリストから、検索キーの設定値を取得する
     *
     * @param findKey
     * @param dto
     * @return
     */
    private String getParamValFromInputList(String findKey, ActionDto dto) {
        // Returns "" when no item has the key. The loop does not stop at a match, so a later
        // duplicate key wins. The resolved value is cast to String, so it can also come back null.
        String ret = "";
        if (inputList != null) {
            for (Map<String, Object> input : inputList) {
                if (findKey.equals(input.get("key"))) {
                    Map<String, String> paramValuesInfo = getParamValuesInfo(input.get("values"));
                    ret = (String) ParamUtil.getParamValueByType(
                            paramValuesInfo.get("type"),
                            paramValuesInfo.get("val"),
                            dto);
                }
            }
        }
        return ret;
    }

    /**
     * [概要] 静的jsonから共通の設定値を設定する
     *
     * @param src
     * @param dst
     * @param dto
     */
    private void setParametersFromStaticJson(List<Map<String, Object>> src, Map<String, Object> dst, ActionDto dto) {
        // Unlike the input variant, "values" and "inputs" are read directly with no per-mode
        // selection. Both must be maps. The list and foreign settings are always computed; with no
        // list type and no action they are an empty list and an empty map.
        if (src != null) {
            Map<String, Object> paramValuesInfo = null;
            Map<String, Object> paramInputsInfo = null;

            for (Map<String, Object> param : src) {
                paramValuesInfo = (Map<String, Object>) param.get("values");
                paramInputsInfo = (Map<String, Object>) param.get("inputs");

                // The same type decides how the value is read and, through isEmpty, how emptiness
                // is judged.
                String type = (String) paramValuesInfo.get("type");
                String val = (String) paramValuesInfo.get("val");
                Object value = ParamUtil.getParamValueByType(type, paramValuesInfo.get("val"), dto);

                //再表示フラグが未設定の場合、デフォルト値の設定を試みる
                if (isEmpty(value, type) && StringUtils.isEmpty(redisplayFlg)) {
                    // The default is applied only on a first display. During a redisplay, an empty
                    // value stays as read.
                    value = getValueFromStringOrObjectSetting(paramValuesInfo.get("default"), "type", "val", dto);
                }

                Map<String, Object> valMap = new HashMap();
                // A caption may be a plain string or a {type, val} map resolved against the DTO.
                valMap.put("caption", getValueFromStringOrObjectSetting(paramInputsInfo.get("caption"), "type", "val", dto));
                // The name sent back is the raw source name from "val", not the item's key.
                valMap.put("name", (String) paramValuesInfo.get("val"));
                valMap.put("type", (String) paramInputsInfo.get("type"));
                valMap.put("list", getList(
                        (String) paramInputsInfo.get("list_type"),
                        paramInputsInfo.get("list"),
                        (String) paramInputsInfo.get("list_top_items_type"),
                        paramInputsInfo.get("list_top_items"),
                        dto)
                );
                valMap.put("foreign", getForeignSetting(
                        paramInputsInfo.get("action"),
                        val,
                        dto));
                valMap.put("value", value);

                // html_attr is added only when the key exists, so templates must allow it to be
                // absent.
                if (paramInputsInfo.containsKey("html_attr")) {
                    valMap.put("html_attr", getHtmlAttr(paramInputsInfo.get("html_attr")));
                }

                // A repeated key replaces the earlier item.
                dst.put((String) param.get("key"), valMap);
            }
        }
    }

    /**
     * [概要] stringまたは、connbine型の値より画面表示用の実際の値を取得する
     *
     * @param val
     * @param typeKey
     * @param valKey
     * @param dto
     * @return
     */
    private Object getValueFromStringOrObjectSetting(Object val, String typeKey, String valKey, ActionDto dto) {
        // A String is returned as is and null stays null. Any other value is treated as a map
        // whose typeKey and valKey entries are passed to ParamUtil. For example,
        // {"type":"param","val":"name"} resolves "name" through the DTO, while "検索" comes back
        // unchanged.
        Object ret = val;
        if (ret != null && !String.class.equals(ret.getClass())) {
            Map<String, Object> mp = (Map<String, Object>) ret;
            ret = ParamUtil.getParamValueByType(
                    (String) mp.get(typeKey),
                    mp.get(valKey),
                    dto);
        }
        return ret;
    }

    /**
     * [概要] 静的jsonから検索条件の設定値を設定する
     *
     * @param src
     * @param dst
     * @param isHideInput 入力項目を非表示とするか
     * @param dto
     */
    private void setInputParametersFromStaticJson(List<Map<String, Object>> src, Map<String, Object> dst, boolean isHideInput, ActionDto dto) {
        // Each item goes through three steps: resolve its current value, fall back to its default,
        // then build a view map. The view map always holds the common keys, plus extra keys chosen
        // by the effective input type.
        if (src != null) {
            Map<String, String> paramValuesInfo = null;
            Map<String, Object> paramInputsInfo = null;

            for (Map<String, Object> param : src) {
                // The key must be a String. It is tested by prefix further down and used as the
                // output key.
                String key = (String) param.get("key");
                // getParamValuesInfo and getParamInputsInfo return an empty map when no mode
                // section matches, so the gets below yield null rather than failing.
                paramValuesInfo = getParamValuesInfo(param.get("values"));
                paramInputsInfo = getParamInputsInfo(param.get("inputs"));

                String type = paramValuesInfo.get("type");
                Object val = paramValuesInfo.get("val");
                Object value = null;

                // Without a source type the value is never read and stays null, which leads to the
                // default below.
                if (!StringUtils.isEmpty(type)) {
                    value = ParamUtil.getParamValueByType(
                            type,
                            val,
                            dto);
                    // This check uses the configured type, not the forced hidden type. A password
                    // value is therefore dropped on a first display even when the item is rendered
                    // hidden.
                    if (TYPE_PASSWORD.equals((String) paramInputsInfo.get("type")) && StringUtils.isEmpty(redisplayFlg)) {
                        value = null;
                    }
                }

                //値が空の場合、ラベルまたは再表示時でない場合は、デフォルト値の設定を試みる
                if (isEmpty(value, type)) {
                    // Labels take their default whenever the value is empty, even on redisplay.
                    // Other types take it only on a first display, so a user who cleared a field
                    // sees it stay cleared.
                    if (TYPE_LABEL.equals((String) paramInputsInfo.get("type"))) {
                        value = paramValuesInfo.get("default");
                    } else if (StringUtils.isEmpty(redisplayFlg)) {
                        value = paramValuesInfo.get("default");
                    }
                }

                Map<String, Object> valMap = new HashMap();
                // When isHideInput is true, the type becomes hidden. Every type-specific branch
                // below is then skipped, so hidden items get no list, foreign or file settings.
                String inputType = isHideInput ? TYPE_HIDDEN : (String) paramInputsInfo.get("type");
                valMap.put("type", inputType);
                // A missing required_flg becomes "0".
                valMap.put("required_flg", StringUtils.defaultString((String) paramInputsInfo.get("required_flg"), "0"));
                valMap.put("unit_name", (String) paramInputsInfo.get("unit_name"));
                valMap.put("include_html", (String) paramInputsInfo.get("include_html"));
                valMap.put("group_name", (String) paramInputsInfo.get("group_name"));
                valMap.put("group_separator", (String) paramInputsInfo.get("group_separator"));
                // These two keys default to "". The other optional string settings above stay null
                // when absent.
                valMap.put("text_data_format", paramInputsInfo.getOrDefault("text_data_format", ""));
                valMap.put("text_half_zero_fill_flg", paramInputsInfo.getOrDefault("text_half_zero_fill_flg", ""));
                // caption, column_guide and sel_pop_data_name all accept either a fixed string or
                // a {type, val} map.
                valMap.put("caption", getValueFromStringOrObjectSetting(paramInputsInfo.get("caption"), "type", "val", dto));
                valMap.put("column_guide", getValueFromStringOrObjectSetting(paramInputsInfo.get("column_guide"), "type", "val", dto));
                valMap.put("sel_pop_data_name", getValueFromStringOrObjectSetting(paramInputsInfo.get("sel_pop_data_name"), "type", "val", dto));
                // is_editable defaults to true. When it is configured, it must be a Boolean for
                // this cast to hold.
                Boolean isEditable = (Boolean)ObjectUtils.defaultIfNull(paramInputsInfo.get("is_editable"), true);
                valMap.put("is_editable", isEditable);

                //リスト値のセッティング
                if (TYPE_CHECKBOX.equals(inputType)
                        || TYPE_RADIO.equals(inputType)
                        || TYPE_COMBOBOX.equals(inputType)
                        || TYPE_LISTBOX.equals(inputType)) {

                    // Only choice-style inputs get a "list" entry.
                    valMap.put("list", getList(
                            (String) paramInputsInfo.get("list_type"),
                            paramInputsInfo.get("list"),
                            (String) paramInputsInfo.get("list_top_items_type"),
                            paramInputsInfo.get("list_top_items"),
                            dto)
                    );
                }

                //外部参照のセッティング
                if (TYPE_FOREIGN.equals(inputType)
                        || TYPE_FOREIGN_MULTI.equals(inputType)) {
                    // The raw source name is passed so the display text can be read from
                    // "<val>_disp".
                    valMap.put("foreign", getForeignSetting(
                            paramInputsInfo.get("action"),
                            (String) val,
                            dto));
                }

                //パスワードのセッティング
                if (TYPE_PASSWORD.equals(inputType)) {
                    // Each of these settings is resolved through ParamUtil.getParamStrValueByType
                    // with the DTO.
                    valMap.put("pw_change_checkbox_disp_flg", ParamUtil.getParamStrValueByType(paramInputsInfo.get("pw_change_checkbox_disp_flg"), dto));
                    valMap.put("pw_change_checkbox_checked", ParamUtil.getParamStrValueByType(paramInputsInfo.get("pw_change_checkbox_checked"), dto));
                    valMap.put("pw_change_label_str", ParamUtil.getParamStrValueByType(paramInputsInfo.get("pw_change_label_str"), dto));
                    valMap.put("pw_confirm_input_string", ParamUtil.getParamStrValueByType(paramInputsInfo.get("pw_confirm_input_string"), dto));

                    // The check and confirmation values are read with the same source type, under
                    // the source name plus a suffix. For example, val "pw" reads "pw_chk" and
                    // "pw_con".
                    String valueChk = (String) ParamUtil.getParamValueByType(
                            type,
                            val + "_chk",
                            dto);
                    String valueCon = (String) ParamUtil.getParamValueByType(
                            type,
                            val + "_con",
                            dto);
                    valMap.put("value_chk", valueChk);
                    valMap.put("value_con", valueCon);
                }

                //ファイルアップロードのセッティング
                if (TYPE_FILE.equals(inputType)) {
                    // With no context path setting id, the path is "". With an id that common does
                    // not hold, getCommonByKey returns null. Either way file_path stays "".
                    String contextPath = (paramInputsInfo.get("file_context_path_system_setting_id") == null ? "" : getCommonByKey(paramInputsInfo.get("file_context_path_system_setting_id")));
                    // This cast assumes a file input's value is a String file name.
                    String fileName = (value == null ? "" : (String) value);
                    String filePath = "";
                    // file_path is built only when both parts are present. For example, context
                    // "/img" and file "a.png" give "/img/a.png".
                    if (!StringUtils.isEmpty(contextPath) && !StringUtils.isEmpty(fileName)) {
                        filePath = contextPath + "/" + fileName;
                    }
                    valMap.put("file_store_path_system_setting_id", (String) paramInputsInfo.get("file_store_path_system_setting_id"));
                    valMap.put("file_context_path_system_setting_id", (String) paramInputsInfo.get("file_context_path_system_setting_id"));
                    valMap.put("file_name_select_query", (String) paramInputsInfo.get("file_name_select_query"));
                    valMap.put("file_image_use_flg", (String) paramInputsInfo.get("file_image_use_flg"));
                    valMap.put("file_image_disp_width", (String) paramInputsInfo.get("file_image_disp_width"));
                    valMap.put("file_path", filePath);
                }

                //複数ファイルアップロードのセッティング
                if (TYPE_FILE_MULTI.equals(inputType)) {
                    // files_max_count must be a {type, val} map. A null result becomes "0". A
                    // non-numeric string makes Integer.parseInt throw NumberFormatException.
                    Map<String, Object> filesMaxCount = (Map<String, Object>) paramInputsInfo.get("files_max_count");
                    Object filesMaxCountVal = (String) ParamUtil.getParamValueByType((String) filesMaxCount.get("type"), filesMaxCount.get("val"), dto);
                    String filesMaxCountStr = (filesMaxCountVal == null ? "0" : (String) filesMaxCountVal);

                    valMap.put("files_max_count", Integer.parseInt(filesMaxCountStr));
                    // files_list names a DTO entry, read through the "dto" source type. The list
                    // stored may be null.
                    String filesListVal = (String) paramInputsInfo.get("files_list");
                    List<Map<String, Object>> list = (List<Map<String, Object>>) ParamUtil.getParamValueByType("dto", filesListVal, dto);

                    valMap.put("files_list", list);
                }

                // auto_numのセッティング
                if (TYPE_LABEL.equals(inputType) || TYPE_TEXT.equals(inputType)) {
                    // Only label and text inputs carry autonum_div.
                    valMap.put("autonum_div", (String) paramInputsInfo.get("autonum_div"));
                }

                // json用のセッティング
                if (TYPE_JSON.equals(inputType)) {
                    // Only json inputs carry input_id.
                    valMap.put("input_id", (String) paramInputsInfo.get("input_id"));
                }

                //範囲テキスト、範囲数値
                if (TYPE_RANGE_TEXT.equals(inputType)
                        || TYPE_RANGE_NUMBER.equals(inputType)
                        || TYPE_RANGE_DATE.equals(inputType)
                        || TYPE_RANGE_DATETIME.equals(inputType)
                        || (TYPE_TEXT.equals(inputType) && "2".equals(paramInputsInfo.get("text_data_format")))) {

                    //範囲の値をセッティング
                    setRangeValue(valMap, type, val, dto);

                    // Range inputs, and text inputs whose text_data_format is "2", have already
                    // received value_from and value_to. The same resolved unit is used for both
                    // ends.
                    String rangeSeparator = ParamUtil.getParamStrValueByType(paramInputsInfo.get("range_separator"), dto);
                    String unit = ParamUtil.getParamStrValueByType(paramInputsInfo.get("unit"), dto);
                    valMap.put("range_separator", rangeSeparator);
                    valMap.put("unit_from", unit);
                    valMap.put("unit_to", unit);

                    //範囲日時
                    if (TYPE_RANGE_DATETIME.equals(inputType)) {
                        // Datetime ranges also get separate date and time halves, on top of
                        // value_from and value_to.
                        setRangeDatetimeValue(valMap, type, val, dto);
                    }
                }

                //範囲日時(ex_fieldのみ)
                if (key.indexOf("_ex_field_item") == 0) {
                    // indexOf(...) == 0 means the key starts with "_ex_field_item". Such plain
                    // date and datetime inputs also get range values.
                    if (TYPE_DATE.equals(inputType)) {
                        setRangeValue(valMap, type, val, dto);
                    }
                    if (TYPE_DATETIME.equals(inputType)) {
                        setRangeDatetimeValue(valMap, type, val, dto);
                    }
                }

                //inputs側のreplace_key_nameが空でない場合、keyを差し替える
                String replaceKeyName = (String) paramInputsInfo.getOrDefault("replace_key_name", "");
                // Only the "name" shown in the form changes. The item is still stored under its
                // original key.
                valMap.put("name", StringUtils.isEmpty(replaceKeyName) ? key : replaceKeyName);

                // May still be null when neither a source nor a default supplied a value.
                valMap.put("value", value);

                if (paramInputsInfo.containsKey("html_attr")) {
                    valMap.put("html_attr", getHtmlAttr(paramInputsInfo.get("html_attr")));
                }

                // dst is a LinkedHashMap here, so a repeated key keeps its first position and
                // takes the later item's map.
                dst.put(key, valMap);
            }
        }
    }

    /**
     * [概要] 「開始」「終了」の値を設定する
     *
     * @param dest
     * @param type
     * @param val
     * @param dto
     */
    private void setRangeValue(Map<String, Object> dest, String type, Object val, ActionDto dto) {
        // Reads two sibling values next to the base name. For example, val "price" reads
        // "price_from" and "price_to" with the same source type.
        String valueFrom = (String) ParamUtil.getParamValueByType(
                type,
                val + "_from",
                dto);
        String valueTo = (String) ParamUtil.getParamValueByType(
                type,
                val + "_to",
                dto);
        dest.put("value_from", valueFrom);
        dest.put("value_to", valueTo);
    }

    /**
     * [概要] 「開始」「終了」の値を設定する(範囲日付モードの場合)
     *
     * @param dest
     * @param type
     * @param val
     * @param dto
     */
    private void setRangeDatetimeValue(Map<String, Object> dest, String type, Object val, ActionDto dto) {
        // For val "t", reads "t_date_from", "t_date_to", "t_time_from" and "t_time_to".
        String valueDataFrom = (String) ParamUtil.getParamValueByType(
                type,
                val + "_date_from",
                dto);
        String valueDataTo = (String) ParamUtil.getParamValueByType(
                type,
                val + "_date_to",
                dto);
        String valueTimeFrom = (String) ParamUtil.getParamValueByType(
                type,
                val + "_time_from",
                dto);
        String valueTimeTo = (String) ParamUtil.getParamValueByType(
                type,
                val + "_time_to",
                dto);
        dest.put("value_date_from", valueDataFrom);
        dest.put("value_date_to", valueDataTo);
        dest.put("value_time_from", valueTimeFrom);
        dest.put("value_time_to", valueTimeTo);
    }

    /**
     * [概要] 共通設定値を取得する
     *
     * @param key
     * @return
     */
    private String getCommonByKey(Object key) {
        // Returns null when common is absent, when the id has no entry, or when the entry has no
        // "note". The key must be a String.
        Map<String, Object> mp = common == null ? null : (Map<String, Object>) common.get((String) key);
        return mp == null ? null : (String) mp.get("note");
    }

    /**
     * [概要] inputsより管理モードごとの設定値を取得する
     *
     * @param map
     * @return
     */
    private Map<String, Object> getParamInputsInfo(Object map) {
        // Picks the mode section of an item's inputs. Without a redisplay flag it tries procMode,
        // then "". With a redisplay flag it tries "<procMode>_redisp", then "redisp", then "". For
        // example, mode "edit" with redisplay and keys {"", "redisp"} resolves to "redisp". If
        // even "" is missing, an empty map is returned.
        String workMode = "";
        if (!StringUtils.isEmpty(procMode)) {
            workMode = procMode;
        }

        if (!StringUtils.isEmpty(redisplayFlg)) {
            // With no procMode, this yields plain "redisp".
            workMode = (!StringUtils.isEmpty(workMode) ? workMode + "_" : "") + "redisp";
            if (!((Map<String, Object>) map).containsKey(workMode)) {
                workMode = "redisp";
            }
        }
        // Any unmatched choice, including "redisp", falls back to the common "" section.
        if (!((Map<String, Object>) map).containsKey(workMode)) {
            workMode = "";
        }
        Map<String, Object> ret = (Map<String, Object>) ((Map<String, Object>) map).get(workMode);
        return ret == null ? new HashMap<>() : ret;
    }

    /**
     * [概要] valuesより管理モードごとの設定値を取得する
     *
     * @param map
     * @return
     */
    private Map<String, String> getParamValuesInfo(Object map) {
        // Applies the same mode-selection rule as getParamInputsInfo, to an item's "values"
        // section.
        String workMode = "";
        if (!StringUtils.isEmpty(procMode)) {
            workMode = procMode;
        }

        if (!StringUtils.isEmpty(redisplayFlg)) {
            workMode = (!StringUtils.isEmpty(workMode) ? workMode + "_" : "") + "redisp";
            if (!((Map<String, String>) map).containsKey(workMode)) {
                workMode = "redisp";
            }
        }
        if (!((Map<String, Object>) map).containsKey(workMode)) {
            workMode = "";
        }
        // The result is cast to Map<String, String>, while a "default" entry may hold a
        // non-string. Callers read "default" as an Object.
        Map<String, String> ret = (Map<String, String>) ((Map<String, Object>) map).get(workMode);
        return ret == null ? new HashMap<>() : ret;
    }

    /**
     * [概要] 静的jsonから各ボタンの設定値を設定する
     *
     * @param src
     * @param dst
     * @param dto
     */
    private void setButtonsFromStaticJson(Map<String, List<Map<String, Object>>> src, Map<String, List<Map<String, Object>>> dst, ActionDto dto) {
        // The configured button maps are reused and changed in place. Only their enclosing lists
        // are new, and they keep the configured button order.
        if (src != null) {
            for (Map.Entry<String, List<Map<String, Object>>> e : src.entrySet()) {
                //valueから実際のリストを取得する
                List<Map<String, Object>> buttons = new LinkedList<>();
                for (Map<String, Object> item : e.getValue()) {
                    //actionの生成
                    if (item.containsKey("action")) {
                        // Buttons without "action" pass through untouched.
                        setConbineActionIdAndParams(item, dto);
                    }
                    buttons.add(item);
                }
                dst.put(e.getKey(), buttons);
            }
        }
    }

    /**
     * [概要] html_attrのセッティングを行う
     *
     * @param src
     * @return
     */
    private Map<String, String> getHtmlAttr(Object src) {
        // The configured map is returned itself, only cast and not copied. null gives a new empty
        // map.
        Map<String, String> ret = new HashMap<>();
        if (src != null) {
            ret = (Map<String, String>) src;
        }
        return ret;
    }

    /**
     * [概要] リスト値のセッティングを行う
     *
     * @param listType
     * @param list (staticの場合：List型)
     * @param topItemType
     * @param topItem
     * @param dto
     * @return
     */
    private List<Map<String, String>> getList(String listType, Object list, String topItemType, Object topItem, ActionDto dto) {

        // Top items always come first, followed by the main list. Only the "static", "dto" and
        // "query" list types add rows. Any other type returns just the top items.
        List<Map<String, String>> ret = new ArrayList<>();

        //リストの先頭に表示させる行のセッティング
        if (!StringUtils.isEmpty(topItemType) && topItem != null) {
            List<Map<String, Object>> topItemList = null;
            // Top items come from a static list or from a DTO entry named by the string. Only
            // list_value and list_caption are copied from each row.
            if ("static".equals(topItemType)) {
                topItemList = (List<Map<String, Object>>) topItem;
            } else if ("dto".equals(topItemType)) {
                topItemList = (List<Map<String, Object>>) ParamUtil.getParamValueByType("dto", (String) topItem, dto);
            }
            if (topItemList != null) {
                for (Map<String, Object> mp : topItemList) {
                    ret.add(new HashMap<String, String>() {
                        {
                            put("list_value", (String) mp.get("list_value"));
                            put("list_caption", (String) mp.get("list_caption"));
                        }
                    });
                }
            }
        }

        //staticのリスト値設定
        if ("static".equals(listType)) {
            // Static rows are appended as configured, with whatever keys they carry.
            ret.addAll((List<Map<String, String>>) list);

            //dtoのリスト値設定
        } else if ("dto".equals(listType)) {
            String key = (String) list;
            // DTO rows are mapped from "value" and "caption" to list_value and list_caption. A
            // null or empty result adds nothing.
            List<Map<String, Object>> resultList = (List<Map<String, Object>>) ParamUtil.getParamValueByType("dto", key, dto);
            if (resultList != null && !resultList.isEmpty()) {
                for (Map<String, Object> data : resultList) {
                    ret.add(
                            new HashMap<String, String>() {
                        {
                            put("list_value", (String) data.get("value"));
                            put("list_caption", (String) data.get("caption"));
                        }
                    }
                    );
                }
            }

            //SQLからのリスト値設定
        } else if ("query".equals(listType)) {
            // A query setting is a map holding the SQL under "query", plus a "cond" list. Each
            // entry of that list gives a bind key and how its value is resolved. The loop below
            // requires "cond" to be present.
            Map<String, Object> map = (Map<String, Object>) list;
            String query = (String) map.get("query");
            List<Map<String, String>> condList = (List<Map<String, String>>) map.get("cond");
            Map<String, Object> params = new HashMap<>();
            for (Map<String, String> mp : condList) {
                String value = (String)ParamUtil.getParamValueByType(
                        mp.get("transfer_type"),
                        mp.get("transfer_val"),
                        dto);
                params.put(mp.get("key"), value);
            }
            // Rows come back from DomaSQLQueryBuilder with the bound params. They are mapped the
            // same way as DTO rows.
            List<Map<String, Object>> resultList = new DomaSQLQueryBuilder().getListResult(query, params, dto);
            if (resultList != null && !resultList.isEmpty()) {
                for (Map<String, Object> data : resultList) {
                    ret.add(
                            new HashMap<String, String>() {
                        {
                            put("list_value", (String) data.get("value"));
                            put("list_caption", (String) data.get("caption"));
                        }
                    }
                    );
                }
            }
        }
        return ret;
    }

    /**
     * [概要] 外部参照情報を生成する
     *
     * @param action
     * @param val
     * @param dto
     * @return
     */
    private Map<String, String> getForeignSetting(Object action, String val, ActionDto dto) {
        // Builds "target?k1=v1&k2=v2" with each value passed through ActionDto.encode. "params"
        // holds the same pairs without the action id. For example, target "userSel" with id
        // resolving to "5" gives action "userSel?id=5" and params "id=5". A null action yields an
        // empty map.
        Map<String, String> ret = new HashMap<>();
        StringBuffer actionUrl = new StringBuffer();
        StringJoiner sjParam = new StringJoiner("&");
        if (action != null) {
            Map<String, Object> actionMap = (Map<String, Object>) action;
            String targetActionId = (String) actionMap.get("target_action_id");
            actionUrl.append(targetActionId);
            Map<String, String> returnItems = (Map<String, String>) actionMap.get("return_items");
            Map<String, Map<String, String>> params = (Map<String, Map<String, String>>) actionMap.get("params");

            //paramsが存在する場合は、動的パラメータの設定を行う
            if (params != null) {
                int cnt = 0;
                for (Map.Entry<String, Map<String, String>> mp : params.entrySet()) {
                    // The first pair opens the query string with "?" and later pairs add "&". Pair
                    // order follows the params map's own iteration order.
                    actionUrl.append((cnt == 0 ? "?" : "&"));
                    String value = ActionDto.encode(ParamUtil.getParamStrValueByType(mp.getValue(), dto));
                    actionUrl.append(mp.getKey() + "=" + value);
                    sjParam.add(mp.getKey() + "=" + value);
                    cnt++;
                }
            }

            // The display text is always read from the "param" source, under the name
            // "<val>_disp".
            String disp = (String) ParamUtil.getParamValueByType("param", val + "_disp", dto);
            ret.put("action", actionUrl.toString());
            ret.put("action_id", targetActionId);
            ret.put("params", sjParam.toString());
            ret.put("disp", disp);
            // foreign_ret_value and foreign_ret_disp are set only when return_items is configured.
            if (returnItems != null) {
                ret.put("foreign_ret_value", returnItems.get("val"));
                ret.put("foreign_ret_disp", returnItems.get("disp"));
            }
        }
        return ret;
    }

    /**
     * [概要] 各ボタンのアクションID及びパラメータを組み合わせる
     *
     * @param item
     * @param dto
     */
    private void setConbineActionIdAndParams(Map<String, Object> item, ActionDto dto) {
        // Replaces the button's "action" map with a URL string. It joins target_action_id and the
        // resolved params with "?", and the params with "&". Values are added in their plain
        // string form. For example, target "search" with page resolving to "2" gives
        // "search?page=2". With params but no target, the result is just "page=2".
        String ret = "";

        //ボタン情報のセッティング
        Map<String, Object> dataMap = new HashMap<>();
        if (item != null) {
            Map<String, Object> actionMap = (Map<String, Object>) item.get("action");

            //paramsが存在する場合、dataMapにセット
            Map<String, Map<String, String>> params = (Map<String, Map<String, String>>) actionMap.get("params");
            if (params != null) {
                for (Map.Entry<String, Map<String, String>> mp : params.entrySet()) {
                    // dataMap is a HashMap, so the order of the URL parameters does not follow the
                    // configuration.
                    dataMap.put(
                            mp.getKey(),
                            ParamUtil.getParamValueByType(mp.getValue().get("type"), mp.getValue().get("val"), dto));
                }
            }

            //URLの組み合わせ
            StringJoiner actionUrl = new StringJoiner("?");
            StringJoiner actionUrlParam = new StringJoiner("&");
            String targetActionId = (String) actionMap.get("target_action_id");
            for (Map.Entry<String, Object> mp : dataMap.entrySet()) {
                actionUrlParam.add(mp.getKey() + "=" + mp.getValue());
            }
            if (!StringUtils.isEmpty(targetActionId)) {
                actionUrl.add(targetActionId);
            }
            // Adding "?" only when there are parameters keeps a bare action id free of a trailing
            // separator.
            if (actionUrlParam.length() > 0) {
                actionUrl.add(actionUrlParam.toString());
            }
            ret = actionUrl.toString();
        }
        item.put("action", ret);

        //独自パラメータがある場合は、JSON化して別キーにセットする
        if (!MapUtils.isEmpty(dataMap)) {
            // data_json is added only when at least one param was configured.
            item.put("data_json", JsonUtil.mapToJson(dataMap));
        }
    }

    /**
     * [概要] 入力項目のグループ化を行う。
     *
     * @param input
     * @return
     */
    private Map<String, Object> groupedFormsInput(LinkedHashMap<String, Object> input) {
        // Ungrouped items stay under their own keys. Items sharing a group_name are gathered into
        // one map with type "group", placed where the group's first member appeared. For example,
        // a(g), b, c(g) becomes g:{list:[a,c]}, then b.
        Map<String, Object> ret = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : input.entrySet()) {
            //group_nameが空でない場合、ret内にミニマップ（list:[]を持つ型）で追加する
            Map<String, Object> mp = (Map<String, Object>) e.getValue();
            String groupName = (String) mp.get("group_name");
            // A null separator becomes "", so the group map never stores null for it.
            String groupSeparator = StringUtils.defaultIfEmpty((String) mp.get("group_separator"), "");
            if (StringUtils.isEmpty(groupName)) {
                ret.put(e.getKey(), e.getValue());
            } else {
                //グループ名が既に存在する場合は、マップを取得してlistにappendする
                Map<String, Object> mpVal = (Map<String, Object>) ret.get(groupName);
                //グループ名が初セットの場合は、listのセットを行う
                if (mpVal == null) {
                    // The separator and name come from the group's first member. Later members add
                    // to the list only.
                    mpVal = new LinkedHashMap<String, Object>() {
                        {
                            put("type", "group");
                            put("separator", groupSeparator);
                            put("name", groupName);
                        }
                    };
                }
                // An existing group's list is reused, so members keep their input order.
                List<Map<String, Object>> list = (List<Map<String, Object>>) mpVal.get("list");
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(mp);
                mpVal.put("list", list);
                ret.put(groupName, mpVal);
            }
        }
        return ret;
    }
}
