/*
 * Builds the input definitions and buttons for a generic form from table setting rows.
 * executeCustom first works out the screen mode and runs the subclass setup. It then turns the
 * setting rows into input entries, adds any extra inputs, and collects buttons for each screen
 * mode. Finally it does the same conversion for the header rows. Every input is built by
 * makeInputList. It maps the row's data_input_type to an output type through a fixed table and
 * stores both in the fields type and outputType, which the abstract hooks read while that row is
 * being built.
 */
package jp.telnezo.photon.module.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.JsonUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 概要：汎用フォーム生成の基底クラス<br>
 *
 * 説明：テーブルの設定データから GeneralSearchFormCreateModule に渡す
 * input_list / header_input_list / button_list を生成する。項目ごとの違いはサブクラスのフックで決める。<br>
 */
public abstract class SettingDataToGeneralFormBaseModule extends SettingDataToManipulateBaseModule
        implements PhotonModule {

    /**
     * The input-type names reused by subclasses; the other output names appear only as literals in
     * the table below.
     */
    protected static final String TYPE_TEXT = "text";
    protected static final String TYPE_RADIO = "radio";
    protected static final String TYPE_COMBOBOX = "combobox";
    protected static final String TYPE_LISTBOX = "listbox";
    protected static final String TYPE_FILE = "file";

    /** data_input_type → 出力する入力タイプ */
    private static final Map<String, String> OUTPUT_TYPES = new HashMap<>();
    static {
        // Each pair maps a data_input_type code to an output type. Both "4" and the data-combobox
        // code map to combobox.
        String[][] types = { { "1", TYPE_TEXT }, { "2", "checkbox" }, { "3", TYPE_RADIO }, { "4", TYPE_COMBOBOX },
                { "5", TYPE_LISTBOX }, { "6", "textarea" }, { "7", TYPE_FILE }, { "21", "date" }, { "22", "datetime" },
                { DataInputType.PASSWORD, "password" }, { "24", "foreign" }, { DataInputType.DATA_COMBOBOX, TYPE_COMBOBOX },
                { "26", "foreign_multi" }, { DataInputType.RANGE_TEXT, "range_text" },
                { DataInputType.RANGE_NUMBER, "range_number" }, { DataInputType.RANGE_DATE, "range_date" },
                { DataInputType.RANGE_DATETIME, "range_datetime" }, { "99", "hidden" } };
        // The table is filled once, when the class loads; codes not listed fall back to text in
        // makeInputList.
        for (String[] t : types) {
            OUTPUT_TYPES.put(t[0], t[1]);
        }
    }

    /** 処理中の項目の data_input_type */
    protected String type;

    /** 処理中の項目の出力タイプ */
    protected String outputType;

    /** 画面処理モード(proc / proc_redisp / redisp / 空) */
    protected String screenMode;

    @Override
    public ModuleResult executeCustom(ModuleContext context) {
        // screenMode is set before initCustom, so the subclass setup can read it.
        screenMode = makeScreenModeStr(getProcMode(), getRedisplayFlg());
        initCustom();

        // Inputs from the setting rows come first, and any extra inputs are appended after them.
        List<Map<String, Object>> inputList = makeInputList(getSettingData());
        if (getAddInputList() != null) {
            inputList.addAll(getAddInputList());
        }

        Map<String, List<Map<String, Object>>> buttonList = new LinkedHashMap<>();
        // Each mode the subclass lists gets its own list, empty if it has no buttons, and the map
        // keeps the mode order.
        for (String mode : getScreenModeList()) {
            List<Map<String, Object>> buttons = new ArrayList<>();
            // Buttons from the setting data are added first, and common buttons after them. A
            // button without a mode is tested as an empty string.
            if (isAppendButtonFromSettingData() && getAddButtonInfoList() != null) {
                for (Map<String, Object> button : getAddButtonInfoList()) {
                    if (isAppendButtonOnThisMode((String) button.getOrDefault("mode", ""), mode)) {
                        buttons.add(button);
                    }
                }
            }
            // The instanceof test covers both a missing mode and a value that is not a list.
            if (getCommonButtonList() != null && getCommonButtonList().get(mode) instanceof List) {
                buttons.addAll((List<Map<String, Object>>) getCommonButtonList().get(mode));
            }
            buttonList.put(mode, buttons);
        }

        ModuleResult result = new ModuleResult();
        result.getReturnData().put("input_list", inputList);
        // The header rows also pass through makeInputList, so afterwards type and outputType hold
        // the values of the last header row, not of a body row.
        result.getReturnData().put("header_input_list", makeInputList(getHeaderSettingData()));
        result.getReturnData().put("button_list", buttonList);
        return result;
    }

    /**
     * 設定データから入力定義 [{key, values:{"":{type,val,default}}, inputs:{"":{…}}}] を作る
     *
     * @param settingData 設定データ
     * @return 入力定義のリスト
     */
    private List<Map<String, Object>> makeInputList(List<Map<String, Object>> settingData) {
        List<Map<String, Object>> ret = new ArrayList<>();
        // Null or empty setting data gives an empty list, never null.
        if (CollectionUtils.isEmpty(settingData)) {
            return ret;
        }
        for (Map<String, Object> src : settingData) {
            // These two fields must be set before any hook below runs, because the hooks read them
            // to decide per row. A missing or unlisted code gives text.
            type = (String) src.get("data_input_type");
            outputType = OUTPUT_TYPES.getOrDefault(type, TYPE_TEXT);
            String key = getKeyName(src);

            Map<String, Object> values = new HashMap<>();
            // References are set before the default value, so setDetaultValue can overwrite or add
            // to what setValueReferences put.
            setValueReferences(src, values);
            setDetaultValue(src, values);

            Map<String, Object> inputs = new HashMap<>();
            inputs.put("type", outputType);
            inputs.put("caption", getCaption(src, getCommon()));
            inputs.put("column_guide", generateColumnGuideStr(src));
            inputs.put("required_flg", src.get("required_flg"));
            inputs.put("is_editable", getEnable(src));
            inputs.put("text_data_format", src.getOrDefault("text_data_format", ""));
            inputs.put("autonum_div", src.get("etcol_autonum_div"));
            // The choice array alternates value and caption. For example, ["1","Yes","2","No"]
            // gives two list entries: 1 with caption Yes, and 2 with caption No.
            String[] choices = getStringArrayFromChoiceList(src);
            if (choices != null) {
                List<Map<String, Object>> list = new ArrayList<>();
                // The test i + 1 < length drops an odd trailing element. For example, five
                // elements give two entries, and the fifth is ignored.
                for (int i = 0; i + 1 < choices.length; i += 2) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("list_value", choices[i]);
                    item.put("list_caption", choices[i + 1]);
                    list.add(item);
                }
                inputs.put("list_type", "static");
                inputs.put("list", list);
            }
            setInitItems(src, inputs);
            // Foreign types get a pop-up action, whose edit_table_cd parameter is a static value
            // taken from the row's sel_popup_edit_table_cd.
            if ("foreign".equals(outputType) || "foreign_multi".equals(outputType)) {
                Map<String, Object> action = new HashMap<>();
                action.put("target_action_id", getTargetActionId());
                Map<String, Object> param = new HashMap<>();
                param.put("type", "static");
                param.put("val", src.get("sel_popup_edit_table_cd"));
                action.put("params", new HashMap<String, Object>() {{ put("edit_table_cd", param); }});
                inputs.put("action", action);
            }
            if (TYPE_FILE.equals(outputType)) {
                // These five file settings are always copied for file inputs; a key missing from
                // the row is stored as null.
                for (String name : new String[] { "file_store_path_system_setting_id",
                        "file_context_path_system_setting_id", "file_name_select_query", "file_image_use_flg",
                        "file_image_disp_width" }) {
                    inputs.put(name, src.get(name));
                }
            }
            Map<String, Object> htmlAttr = new HashMap<>();
            String additionalHtmlAttr = (String) src.get("additional_html_attr");
            // Extra attributes from JSON are put first, so setHtmlSizeAttr can override any size
            // attributes they contain.
            if (!StringUtils.isEmpty(additionalHtmlAttr)) {
                htmlAttr.putAll(JsonUtil.jsonToMap(additionalHtmlAttr));
            }
            setHtmlSizeAttr(src, htmlAttr);
            inputs.put("html_attr", htmlAttr);
            setRangeInput(src, inputs);
            setDataTypeCombobox(src, inputs);

            Map<String, Object> input = new LinkedHashMap<>();
            input.put("key", key);
            // Values and inputs are each wrapped under the empty-string key, matching the nested
            // form the form-creation module reads.
            input.put("values", new HashMap<String, Object>() {{ put("", values); }});
            input.put("inputs", new HashMap<String, Object>() {{ put("", inputs); }});
            ret.add(input);
        }
        return ret;
    }

    /**
     * 画面処理モードの文字列を作る
     *
     * @param procMode 処理モード
     * @param redisplayFlg 再表示フラグ
     * @return proc / proc_redisp / redisp / 空文字
     */
    protected String makeScreenModeStr(String procMode, String redisplayFlg) {
        // Examples: ("proc", "1") gives proc_redisp, (null, "1") gives redisp, ("proc", null)
        // gives proc, and (null, null) gives an empty string.
        String mode = StringUtils.defaultString(procMode);
        if (!StringUtils.isEmpty(redisplayFlg)) {
            mode = (mode.isEmpty() ? "" : mode + "_") + "redisp";
        }
        return mode;
    }

    /**
     * 値の参照先をリクエストパラメータにする(複数選択は param_multi)
     *
     * @param src 設定データ
     * @param content 値の設定
     */
    protected void setDefaultValueReferences(Map<String, Object> src, Map<String, Object> content) {
        // Checkbox, listbox and foreign_multi read several values, so they use param_multi; all
        // other types read a single param. The parameter name is the same one used for the input
        // key.
        content.put("type", "checkbox".equals(outputType) || TYPE_LISTBOX.equals(outputType)
                || "foreign_multi".equals(outputType) ? "param_multi" : "param");
        content.put("val", getKeyName(src));
    }

    /**
     * The name returned here serves as both the input key and, in setDefaultValueReferences, the
     * request parameter name.
     */
    protected abstract String getKeyName(Map<String, Object> src);

    protected abstract String generateColumnGuideStr(Map<String, Object> src);

    protected abstract void initCustom();

    protected abstract void setValueReferences(Map<String, Object> src, Map<String, Object> content);

    /**
     * This runs after setValueReferences for the same row and values map.
     */
    protected abstract void setDetaultValue(Map<String, Object> src, Map<String, Object> content);

    protected abstract void setHtmlSizeAttr(Map<String, Object> src, Map<String, Object> htmlContent);

    /**
     * This runs after the static choice list is set, so it can replace list or list_type.
     */
    protected abstract void setInitItems(Map<String, Object> src, Map<String, Object> dst);

    protected abstract String getTargetActionId();

    protected abstract void setRangeInput(Map<String, Object> src, Map<String, Object> content);

    protected abstract void setDataTypeCombobox(Map<String, Object> src, Map<String, Object> content);

    protected abstract boolean getEnable(Map<String, Object> src);

    /**
     * The first argument is the button's own mode, or an empty string; the second is the screen
     * mode whose list is being built.
     */
    protected abstract boolean isAppendButtonOnThisMode(String mode, String screenMode);

    protected abstract boolean isAppendButtonFromSettingData();

    /**
     * The order of this list sets the key order of button_list.
     */
    protected abstract List<String> getScreenModeList();

    public abstract List<Map<String, Object>> getSettingData();

    public abstract List<Map<String, Object>> getHeaderSettingData();

    public abstract List<Map<String, Object>> getAddInputList();

    public abstract Map<String, Object> getCommon();

    public abstract String getRedisplayFlg();

    public abstract String getProcMode();

    public abstract Map<String, Map<String, Object>> getExternalList();

    public abstract boolean isEditable();

    public abstract List<Map<String, Object>> getAddButtonInfoList();

    /**
     * Each entry should be a list of buttons for one mode; entries that are not lists are skipped.
     */
    public abstract Map<String, Object> getCommonButtonList();
}
