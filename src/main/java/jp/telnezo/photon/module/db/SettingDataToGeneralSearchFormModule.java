/*
 * Supplies the search-form variants of the hooks that SettingDataToGeneralFormBaseModule declares,
 * turning setting rows into search inputs. Key names fall back to a condition number, choice
 * inputs get a blank or "条件無し" top entry and an empty default, and range inputs get a separator.
 * Data comboboxes are filled from the option lists in externalList. The hooks read the inherited
 * type and outputType fields, so those must hold the current row's values when a hook runs. The
 * injected module parameters are handed back to the base class only through the overriding getters
 * at the end.
 */
package jp.telnezo.photon.module.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.annotation.DefaultParamSetting;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.module.PhotonModule;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 概要：汎用フォーム生成：汎用検索フォーム群生成<br>
 */
public class SettingDataToGeneralSearchFormModule
        extends SettingDataToGeneralFormBaseModule
        implements PhotonModule {

    /**
     * Required rows of setting data, returned unchanged by getSettingData.
     */
    @ModuleParam(required = true)
    protected List<Map<String, Object>> settingData;
    @ModuleParam(required = false)
    protected List<Map<String, Object>> addInputList;
    @ModuleParam(required = false)
    protected Map<String, Object> common;

    @ModuleParam(required = false)
    protected String redisplayFlg;

    @ModuleParam(required = false)
    protected String procMode;

    /**
     * Option lists keyed by sel_dropdown_cd. Each value is a map whose "list" entry holds rows
     * with list_value and list_caption, which setDataTypeCombobox reads.
     */
    @ModuleParam(required = false)
    protected Map<String, Map<String, Object>> externalList;
    /**
     * Defaults to true through the static transfer setting. When false, getEnable disables every
     * input whatever its readonly value.
     */
    @ModuleParam(required = false)
    @DefaultParamSetting(transferType = "static", transferVal = "true")
    protected boolean editable;

    /** 追加ボタンの情報一覧 */
    @ModuleParam(required = false)
    protected List<Map<String, Object>> addButtonInfoList;

    /** 共通ボタンの情報 */
    @ModuleParam(required = false)
    protected Map<String, Object> commonButtonList;
    /** ヘッダの設定データ */
    @ModuleParam(required = false)
    protected List<Map<String, Object>> headerSettingData;

    /**
     * カラムのキー文字列を取得する
     *
     * @param src
     * @return
     */
    @Override
    protected String getKeyName(Map<String, Object> src) {
        // An empty or missing key_name falls back to "c_" plus cond_no, e.g. key_name null with
        // cond_no "3" gives "c_3". If cond_no is also absent, string concatenation yields
        // "c_null".
        return StringUtils.defaultIfEmpty(
                (String) src.get("key_name"),
                "c_" + (String) src.get("cond_no")
        );
    }

    @Override
    protected String generateColumnGuideStr(Map<String, Object> src) {
        // Search inputs show no column guide text.
        return "";
    }

    @Override
    protected void setInitItems(Map<String, Object> src, Map<String, Object> dst) {
        // Type "3" gets one top entry with an empty value captioned 条件無し, and type "4" gets one
        // blank entry. Choosing either sends an empty value. Other types leave dst untouched.
        if ("3".equals(type)) {
            dst.put("list_top_items_type", "static");
            dst.put("list_top_items", new ArrayList<Map<String, Object>>() {{
                add(new HashMap<String, Object>() {{
                    put("list_value", "");
                    put("list_caption", "条件無し");
                }});
            }});

        } else if ("4".equals(type)) {
            dst.put("list_top_items_type", "static");
            dst.put("list_top_items", new ArrayList<Map<String, Object>>() {{
                add(new HashMap<String, Object>() {{
                    put("list_value", "");
                    put("list_caption", "");
                }});
            }});
        }
    }

    @Override
    protected boolean getEnable(Map<String, Object> src) {
        // The local variable shadows the field and is read through isEditable, so an override of
        // that getter takes effect here.
        boolean editable = isEditable();
        //対象テーブルに対して編集できない場合は編集できない。
        if (!editable) {
            return editable;
        }

        // Only the exact string "1" makes the input read-only. A null or any other value leaves it
        // enabled.
        String readonly = (String) src.get("readonly");
        if ("1".equals(readonly)) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean isAppendButtonOnThisMode(String mode, String screenMode) {
        // A button is added only when its mode string exactly equals the screen mode. mode must be
        // non-null, or equals throws.
        return mode.equals(screenMode);
    }

    @Override
    protected boolean isAppendButtonFromSettingData() {
        return true;
    }

    @Override
    protected List<String> getScreenModeList() {
        // Three placements are returned in this order, with the empty string standing for the
        // default position.
        return new ArrayList<String>() {{
            add("");
            add("bottom");
            add("bottom_under");
        }};
    }

    /**
     * size, maxlength属性のセットを行う。
     *
     * @param src
     * @param htmlContent
     */
    @Override
    protected void setHtmlSizeAttr(Map<String, Object> src, Map<String, Object> htmlContent) {
        //入力欄の表示サイズ
        if (TYPE_TEXT.equals(this.outputType)
                || SettingDataToManipulateBaseModule.DataInputType.RANGE_TEXT.equals(this.type)
                || SettingDataToManipulateBaseModule.DataInputType.RANGE_NUMBER.equals(this.type)
                || SettingDataToManipulateBaseModule.DataInputType.RANGE_DATE.equals(this.type)
                || SettingDataToManipulateBaseModule.DataInputType.RANGE_DATETIME.equals(this.type)) {
            // Applies to text outputs and all four range types. The size is copied as stored and
            // may be null.
            htmlContent.put("size",
                    (String) src.get("text_input_size"));

            //最大入力文字数
            String maxLengthVal = StringUtils.defaultIfEmpty(
                    (String) src.get("text_length_max"),
                    "0"
            );
            // An empty or missing text_length_max becomes "0" and adds no maxlength, while "20"
            // adds maxlength "20". A non-numeric value makes parseInt throw NumberFormatException.
            if (Integer.parseInt(maxLengthVal) > 0) {
                htmlContent.put("maxlength",
                        (String) src.get("text_length_max"));
            }
        }
    }

    /**
     * Search forms need no extra initialisation.
     */
    @Override
    protected void initCustom() {
    }

    /**
     * Uses only the shared value-reference settings and adds nothing specific to search.
     */
    @Override
    protected void setValueReferences(Map<String, Object> src, Map<String, Object> content) {
        //共通の値参照設定
        setDefaultValueReferences(src, content);
    }

    @Override
    protected void setDetaultValue(Map<String, Object> src, Map<String, Object> content) {
        //default設定
        if (TYPE_COMBOBOX.equals(outputType)
                || TYPE_RADIO.equals(outputType)
                || TYPE_LISTBOX.equals(outputType)
        ) {
            // Combobox, radio and listbox search inputs start with an empty default, so no option
            // is chosen in advance.
            content.put("default", "");
        }
    }

    @Override
    protected String getTargetActionId() {
        // The fixed action id used as the target for this form's popup list.
        return "edit_table_data_popup_list";
    }

    @Override
    protected void setRangeInput(Map<String, Object> src, Map<String, Object> content) {
        //テキスト区間設定、日付区間設定
        if (SettingDataToManipulateBaseModule.DataInputType.RANGE_TEXT.equals(this.type)
                || SettingDataToManipulateBaseModule.DataInputType.RANGE_NUMBER.equals(this.type)
                || SettingDataToManipulateBaseModule.DataInputType.RANGE_DATE.equals(this.type)
                || SettingDataToManipulateBaseModule.DataInputType.RANGE_DATETIME.equals(this.type)) {

            // An empty or missing range_separator falls back to "～". A stored "-" is kept as it
            // is.
            String val = StringUtils.defaultIfEmpty(
                    (String) src.get("range_separator"),
                    "～"
            );
            // Wrapped as a static value so the separator is rendered literally, e.g. {type:
            // static, val: ～}.
            content.put("range_separator", new HashMap<String, Object>() {{
                put("type", "static");
                put("val", val);
            }});
        }
    }

    @Override
    protected void setDataTypeCombobox(Map<String, Object> src, Map<String, Object> content) {
        //コンボボックス（プリセット参照）
        if (SettingDataToManipulateBaseModule.DataInputType.DATA_COMBOBOX.equals(this.type)) {

            String selDropdownCd = (String) src.get("sel_dropdown_cd");

            List<Map<String, Object>> retList = new ArrayList<>();
            //selDropdownCdに対応するリストがない場合空リストを返す
            Map<String, Map<String, Object>> externalList = this.getExternalList();
            // A null externalList, or no entry for this sel_dropdown_cd, leaves retList empty, so
            // the combobox still renders with no options.
            if (externalList != null && externalList.get(selDropdownCd) != null) {
                Map<String, Object> mp = externalList.get(selDropdownCd);
                List<Map<String, Object>> list = (List<Map<String, Object>>) mp.get("list");
                if (!CollectionUtils.isEmpty(list)) {
                    // Only list_value and list_caption are copied from each source row, and all
                    // other keys are dropped.
                    for (Map<String, Object> data : list) {
                        retList.add(new HashMap<String, Object>() {{
                            put("list_value", data.get("list_value"));
                            put("list_caption", data.get("list_caption"));
                        }});
                    }
                }
            }

            // The list is always set, empty or not, so the output has the same shape whether or
            // not options were found.
            content.put("list_type", "static");
            content.put("list", retList);

            // The single blank top entry lets the search leave this condition unset.
            content.put("list_top_items_type", "static");
            content.put("list_top_items", new ArrayList<Map<String, Object>>() {{
                add(new HashMap<String, Object>() {{
                    put("list_value", "");
                    put("list_caption", "");
                }});
            }});
        }
    }

    /**
     * These accessors expose the injected parameters to the base class and return the stored
     * references unchanged.
     */
    @Override
    public List<Map<String, Object>> getSettingData() {
        return settingData;
    }

    public void setSettingData(List<Map<String, Object>> settingData) {
        this.settingData = settingData;
    }

    @Override
    public List<Map<String, Object>> getAddInputList() {
        return addInputList;
    }

    public void setAddInputList(List<Map<String, Object>> addInputList) {
        this.addInputList = addInputList;
    }

    @Override
    public Map<String, Object> getCommon() {
        return common;
    }

    public void setCommon(Map<String, Object> common) {
        this.common = common;
    }

    @Override
    public String getRedisplayFlg() {
        return redisplayFlg;
    }

    public void setRedisplayFlg(String redisplayFlg) {
        this.redisplayFlg = redisplayFlg;
    }

    @Override
    public String getProcMode() {
        return procMode;
    }

    public void setProcMode(String procMode) {
        this.procMode = procMode;
    }

    @Override
    public Map<String, Map<String, Object>> getExternalList() {
        return externalList;
    }

    public void setExternalList(Map<String, Map<String, Object>> externalList) {
        this.externalList = externalList;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public List<Map<String, Object>> getAddButtonInfoList() {
        return addButtonInfoList;
    }

    public void setAddButtonInfoList(List<Map<String, Object>> addButtonInfoList) {
        this.addButtonInfoList = addButtonInfoList;
    }

    @Override
    public Map<String, Object> getCommonButtonList() {
        return commonButtonList;
    }

    public void setCommonButtonList(Map<String, Object> commonButtonList) {
        this.commonButtonList = commonButtonList;
    }

    @Override
    public List<Map<String, Object>> getHeaderSettingData() {
        return headerSettingData;
    }

    public void setHeaderSettingData(List<Map<String, Object>> headerSettingData) {
        this.headerSettingData = headerSettingData;
    }
}
