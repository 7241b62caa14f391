/*
 * Builds the validation settings for an edit screen from the submitted column settings and the
 * current request. executeCustom first reads the tenant, table and update flag, then sorts each
 * setting entry into the display, key and list-type column lists held in fields. Every make*
 * method then reads those lists, so the sorting step must run first. The results are the
 * per-column validation sets and captions, digit limits and number patterns, allowed-choice and
 * lookup-row lists, and password confirmation pairs. A list of key-column captions is also built
 * so messages can name the record's identifying fields.
 */
package jp.telnezo.photon.module.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dao.JsonDataDao;
import jp.telnezo.photon.dao.JsonDataDaoImpl;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.ActionUtil;
import jp.telnezo.photon.util.AoUtil;
import jp.telnezo.photon.util.JsonUtil;
import jp.telnezo.photon.util.ParamUtil;
import jp.telnezo.photon.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.seasar.doma.jdbc.tx.TransactionManager;

/**
 * 登録設定データ→バリデーション設定を作成モジュール
 *
 */
public class SettingDataToParamValidationModule extends SettingDataToManipulateQueryBaseModule implements PhotonModule {

    /**
     * テナントID
     */
    @ModuleParam(required = true)
    private String tenantId;

    /**
     * 共通変数
     */
    @ModuleParam(required = false)
    private Map<String, Object> common;

    /**
     * 編集設定
     */
    @ModuleParam(required = true)
    private List<Map<String, Object>> settingData;

    /**
     * 明示的に更新のプロセスと指定されたか
     */
    private boolean isUpdateProcess = false;

    /**
     * 表示設定
     */
    private List<Map<String, Object>> dispColumns;

    /**
     * 主キー
     */
    private List<Map<String, Object>> keyColumns;

    /**
     * 主キーリスト
     */
    private List<String> keyColumnCd;

    /**
     * 多肢選択や選択ポップアップのカラムリスト
     */
    private List<Map<String, Object>> exListColumns;

    /**
     * The two setup calls must come before the make* calls, because each of them reads the lists
     * and the update flag those calls fill in.
     */
    @Override
    public ModuleResult executeCustom(ModuleContext context) {

        // 定数を読み出す
        setBasicValuesFromRequestParam();
        // サービス・SQL用の初期化設定をセット
        setSettingItems();

        // 戻り値
        Map<String, Object> validationSetting = new HashMap<String, Object>();
        validationSetting.put("params", makeParams());

        // 戻り値
        ModuleResult result = new ModuleResult();
        result.getReturnData().put("validation_setting", validationSetting);
        result.getReturnData().put("list_for_check", makeListForCheck());
        result.getReturnData().put("compare_strings", makeCompareStrings());
        result.getReturnData().put("exec_validation", makeExecSetting());
        result.getReturnData().put("map_for_check", makeMapForCheck());

        // 識別用パラメータのリストとStringを作成
        List<Map<String, Object>> list = makeKeyNameList();
        result.getReturnData().put("key_name_list", list);
        result.getReturnData().put("key_name_string", makeKeyNameString(list));
        return result;
    }

    /**
     * リクエストより引数の基本値を取得
     */
    protected void setBasicValuesFromRequestParam() {
        // A tenantId given as a module parameter takes priority; the request value is only a
        // fallback, with "" when absent.
        if (StringUtils.isEmpty(this.tenantId)) {
            this.tenantId = ActionUtil.getActionParamString(this.request,"tenant_id", "");
        }
        this.editTableCd = ActionUtil.getActionParamString(this.request,"edit_table_cd", "");
        String upFlg = ActionUtil.getActionParamString(this.request,"up_flg", "");
        this.isUpdateProcess = "1".equals(upFlg) ? true : false;
    }

    /**
     * 各種設定に使用する項目をセット
     */
    private void setSettingItems() {
        if (!CollectionUtils.isEmpty(this.settingData)) {
            for (Map<String, Object> mp : this.settingData) {
                // 画面表示カラムセット
                if (this.dispColumns == null) {
                    this.dispColumns = new ArrayList<Map<String, Object>>();
                }
                this.dispColumns.add(mp);

                // 主キーカラムセット
                if (!"0".equals((String)mp.getOrDefault("key_no", "0"))) {
                    if (this.keyColumns == null) {
                        this.keyColumns = new ArrayList<Map<String, Object>>();
                    }
                    this.keyColumns.add(mp);

                    if (this.keyColumnCd == null) {
                        this.keyColumnCd = new ArrayList<String>();
                    }
                    this.keyColumnCd.add(getKeyName(mp));
                }

                String dataInputtype = (String) mp.get("data_input_type");

                // 多肢選択や選択ポップアップ
                if ("3".equals(dataInputtype)
                        || "4".equals(dataInputtype)
                        || "24".equals(dataInputtype)) {
                    if (this.exListColumns == null) {
                        this.exListColumns = new ArrayList<Map<String, Object>>();
                    }
                    this.exListColumns.add(mp);
                }
            }
        }
    }

    /**
     * 識別用パラメータのリスト作成
     *
     * @return 識別用パラメータのリスト作成
     */
    private List<Map<String, Object>> makeKeyNameList() {
        List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
        if (!CollectionUtils.isEmpty(this.keyColumns)) {
            for (final Map<String, Object> mp : this.keyColumns) {
                ret.add(new HashMap<String, Object>() {
                    {
                        put("col_cd", getKeyName(mp));
                        put("name", getCaption(mp, common));
                    }
                });
            }
        }
        return ret;
    }

    /**
     * 識別用パラメータのString作成
     *
     * @param list 識別用パラメータのリスト
     * @return 識別用パラメータのString
     */
    private String makeKeyNameString(List<Map<String, Object>> list) {
        // Joins the names with the Japanese comma; for example the names "ID" and "Code" become
        // "ID、Code". An empty list yields "".
        StringJoiner sj = new StringJoiner("、");
        if (!CollectionUtils.isEmpty(list)) {
            for (Map<String, Object> mp : list) {
                sj.add((String) mp.get("name"));
            }
        }
        return sj.toString();
    }

    /**
     * バリデーションカラム
     *
     * @return バリデーションカラム
     */
    private Map<String, Object> makeParams() {
        Map<String, Object> ret = new HashMap<String, Object>();

        Map<String, Object> paramJsonVal = new HashMap<String, Object>();
        Map<String, Object> paramNamesVal = new HashMap<String, Object>();

        if (!CollectionUtils.isEmpty(this.dispColumns)) {
            for (Map<String, Object> mp : this.dispColumns) {
                String colCd = getKeyName(mp);
                if (isAppendable(colCd)) {
                    // バリデーションセットの設定を取得
                    String validationSet = getValidationSet(mp);

                    String dataInputType = (String) mp.get("data_input_type");
                    String type = "";
                    // For example a file column "photo" (type 7) gets type "param_file" with val
                    // "photo.file_name". A type 2 or 5 column "tags" gets "param_multi" with val
                    // "tags".
                    if ("7".equals(dataInputType)) {
                        // ファイル
                        type = "param_file";
                    } else if ("2".equals(dataInputType)
                            || "5".equals(dataInputType)) {
                        // 多肢選択・選択肢
                        type = "param_multi";
                    } else {
                        type = "param";
                    }
                    String val = "";
                    if ("7".equals(dataInputType)) {
                        // ファイル
                        val = colCd + ".file_name";
                    } else {
                        val = colCd;
                    }
                    // The entries are only added when a validation set exists, so param_json and
                    // param_names always hold the same keys.
                    if(!StringUtils.isEmpty(validationSet)){
                        final String finalType = type;
                        final String finalVal = val;
                        paramJsonVal.put(colCd, new HashMap<String, Object>() {
                            {
                                put("type", finalType);
                                put("val", finalVal);
                                put("validation_set", validationSet);
                            }
                        });
                        paramNamesVal.put(colCd, new HashMap<String, Object>() {
                            {
                                put("type", "static");
                                put("val", getCaption(mp, common));
                            }
                        });
                    }
                }
            }
        }
        ret.put("param_json", paramJsonVal);
        ret.put("param_names", paramNamesVal);
        return ret;
    }

    /**
     * 値により変更のあるバリデーションチェックを取得
     *
     * @param mp 対象カラムの設定
     * @return バリデーションセット
     */
    private String getValidationSet(Map<String, Object> mp) {
        String ret = "";
        String targetValue = (String) mp.get("target_value");
        String validationSetByValue = (String) mp.get("validation_set_by_value");
        if (StringUtils.isEmpty(targetValue)) {
            ret = (String) mp.get("validation_set");
        } else if (!StringUtils.isEmpty(validationSetByValue)) {
            String value = ParamUtil.getParamStrValueByType(JsonUtil.jsonToMap(targetValue), this.dto);
            if (!StringUtils.isEmpty(value)) {
                Map<String, Object> validationSetByValueMap = JsonUtil.jsonToMap(validationSetByValue);
                if (!MapUtils.isEmpty(validationSetByValueMap)) {
                    if (validationSetByValueMap.containsKey(value)) {
                        ret = (String) validationSetByValueMap.get(value);
                    } else {
                        ret = (String) validationSetByValueMap.get("*");
                    }
                }
            }
        }

        return ret;
    }

    /**
     * 追加可能か判断する
     *
     * @param cd 判断するカラムコード
     * @return 追加可能か
     */
    private boolean isAppendable(String cd) {
        // Outside an update every column passes. In an update, only columns that are not key
        // columns pass, and nothing passes when there are no key columns, because keyColumnCd is
        // then null or empty.
        return (!this.isUpdateProcess)
                || (this.isUpdateProcess && !CollectionUtils.isEmpty(this.keyColumnCd) && !this.keyColumnCd.contains(cd));
    }

    /**
     * 数値の最大値最小値判定マップを作成
     *
     * @return 数値の最大値最小値判定マップを作成
     */
    private Map<String, Object> makeMapForCheck() {
        Map<String, Object> ret = new HashMap<String, Object>();
        if (!CollectionUtils.isEmpty(this.dispColumns)) {
            for (Map<String, Object> mp : this.dispColumns) {
                String key = getKeyName(mp);

                String textNumberDigitIntegral = StringUtils
                        .defaultIfEmpty(StringUtil.defaultString(mp.get("text_number_digit_integral"), ""), "0");
                String textNumberDigitDecimal = StringUtils
                        .defaultIfEmpty(StringUtil.defaultString(mp.get("text_number_digit_decimal"), ""), "0");

                String aoSetNameDigitIntegral = StringUtils
                        .defaultIfEmpty(StringUtil.defaultString(mp.get("ao_set_name_digit_integral"), ""), "0");
                String aoSetNameDigitDecimal = StringUtils
                        .defaultIfEmpty(StringUtil.defaultString(mp.get("ao_set_name_digit_decimal"), ""), "0");

                String digitIntegral = "";
                String digitDecimal = "";
                // Explicit text_number digits win. Only when both are "0" are the ao_set_name
                // entries used as names to look up in the "aladdinsetting" map of common. If those
                // names are also both "0", both digit strings stay "" and no entry is made.
                if ("0".equals(textNumberDigitIntegral) && "0".equals(textNumberDigitDecimal)) {
                    if (!"0".equals(aoSetNameDigitIntegral) || !"0".equals(aoSetNameDigitDecimal)) {
                        Map<String, Object> aladdinSetting = (Map<String, Object>) MapUtils.getMap(this.common, "aladdinsetting");

                        digitIntegral = getValueFromSystemSetting(aladdinSetting, aoSetNameDigitIntegral,
                                "value");
                        digitDecimal = getValueFromSystemSetting(aladdinSetting,
                                aoSetNameDigitDecimal, "value");
                    }
                } else {
                    digitIntegral = textNumberDigitIntegral;
                    digitDecimal = textNumberDigitDecimal;
                }

                StringBuffer sbValue = new StringBuffer();
                StringBuffer sbPattern = new StringBuffer();
                if (!StringUtils.isEmpty(digitIntegral) || !StringUtils.isEmpty(digitDecimal)) {
                    int integral = Integer.parseInt(digitIntegral);
                    int decimal = Integer.parseInt(digitDecimal);

                    // With integral 3 and decimal 2, the value becomes "999.99" and the pattern
                    // ^\-?(0|[1-9][0-9]{0,2})(\.[0-9]{1,2})?$. With integral 1, the {0,n} part is
                    // left out, giving (0|[1-9]).
                    sbValue.append(StringUtils.repeat("9", integral));

                    sbPattern.append("^\\-?(0|[1-9]");
                    int integralDigit = integral - 1;
                    if (integralDigit > 0) {
                        sbPattern.append("[0-9]{0," + integralDigit + "}");
                    }
                    sbPattern.append(")");

                    if (decimal > 0) {
                        sbValue.append(".");
                        sbValue.append(StringUtils.repeat("9", decimal));
                        sbPattern.append("(\\.[0-9]{1," + digitDecimal + "})?");
                    }
                    sbPattern.append("$");
                }
                // When both digit counts parse to 0, sbValue is empty and the column is left out.
                // The min values are the max values with a leading minus, for example "-999.99".
                if (!StringUtils.isEmpty(sbValue.toString())) {
                    Map<String, Object> maxDigitsMap = new HashMap<String, Object>();
                    maxDigitsMap.put("max_digits", sbValue.toString());
                    maxDigitsMap.put("max_digits_formatted", AoUtil.convDecimalFormat(sbValue.toString()));
                    maxDigitsMap.put("min_digits", "-"+sbValue.toString());
                    maxDigitsMap.put("min_digits_formatted", "-"+AoUtil.convDecimalFormat(sbValue.toString()));
                    maxDigitsMap.put("regex_pattern", sbPattern.toString());

                    ret.put(key, maxDigitsMap);
                }
            }
        }
        return ret;
    }

    /**
     * リストの展開
     *
     * @return リストの展開
     */
    private Map<String, Object> makeListForCheck() {
        Map<String, Object> ret = new HashMap<String, Object>();

        if (!CollectionUtils.isEmpty(this.exListColumns)) {
            Map<String, Map<String, Object>> queryList = new HashMap<String, Map<String, Object>>();
            for (Map<String, Object> mp : this.exListColumns) {
                String dataInputtype = (String) mp.get("data_input_type");

                if ("3".equals(dataInputtype) || "4".equals(dataInputtype)) {
                    String key = getKeyName(mp);
                    String val = ActionUtil.getActionParamString(this.request,key, "");

                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                    // The array alternates value and display text. For example,
                    // ["1","Red","2","Blue"] with the submitted value "2" gives [{"2":"Blue"}].
                    // When the value matches no choice, or the request has no value, the list is
                    // empty. A trailing value without display text gets "" and is never added.
                    String[] choiceList = getStringArrayFromChoiceList(mp);
                    if (choiceList != null) {
                        for (int i = 0; i < choiceList.length; i += 2) {
                            final String choiceVal = StringUtils.defaultString(choiceList[i], "");
                            final String choiceDispVal = (choiceList.length > i + 1) ? choiceList[i + 1] : "";
                            if (!StringUtils.isEmpty(choiceDispVal) && !StringUtils.isEmpty(val)
                                    && val.equals(choiceVal)) {
                                list.add(new HashMap<String, Object>() {
                                    {
                                        put(choiceVal, choiceDispVal);
                                    }
                                });
                            }
                        }
                    }
                    ret.put(key, list);
                } else if ("24".equals(dataInputtype)) {
                    String key = getKeyName(mp);
                    String val = ActionUtil.getActionParamString(this.request,key, "");
                    // Popup columns with no submitted value are not queried and get no entry in
                    // the result.
                    if (!StringUtils.isEmpty(val)) {
                        queryList.put(key, mp);
                    }
                }
            }
            if (!queryList.isEmpty()) {
                // DB処理開始
                TransactionManager tm = DomaConfig.singleton().getTransactionManager();
                JsonDataDao dao = new JsonDataDaoImpl();

                // All lookups run inside one required transaction. A popup column without
                // sel_popup_edit_table_cd is skipped and gets no entry.
                tm.required(() -> {
                    for (Map.Entry<String, Map<String, Object>> e : queryList.entrySet()) {
                        Map<String, Object> vals = e.getValue();
                        String selPopupEditTableCd = (String) vals.get("sel_popup_edit_table_cd");
                        if (!StringUtils.isEmpty(selPopupEditTableCd)) {

                            // SELECT対象のカラム一覧を取得
                            List<Map<String, Object>> list = dao.getSelpopupColumns(this.tenantId,
                                    selPopupEditTableCd);
                            String columns = makeSelectFieldStrFromColumnMap(list);

                            String value = ActionUtil.getActionParamString(this.request,e.getKey(), "");

                            // 選択ポップアップで指定された識別文字列(key_name)を、外部テーブルの識別カラムに一致させる
                            String where = buildWhere((String) vals.get("foreign_exist_check_query"), value);

                            ret.put(getKeyName(vals),
                                    dao.selectEditTableDataList((String) vals.get("tenant_id"),
                                            (String) vals.get("sel_popup_edit_table_cd"), columns, where,
                                            null, null, null));
                        }
                    }

                });

            }
        }
        return ret;
    }

    /**
     * 入力確認項目の2箇所入力するものを取得
     *
     * @return 入力確認項目の2箇所入力するものを取得
     */
    private Map<String, Object> makeCompareStrings() {
        Map<String, Object> ret = new HashMap<String, Object>();
        if (!CollectionUtils.isEmpty(this.dispColumns)) {
            for (Map<String, Object> mp : this.dispColumns) {
                String dataInputtype = (String) mp.get("data_input_type");
                if (DataInputType.PASSWORD.equals(dataInputtype)) {
                    String key = getKeyName(mp);
                    String val = ActionUtil.getActionParamString(this.request,key, "");

                    String keyCon = getKeyName(mp) + "_con";
                    String valCon = ActionUtil.getActionParamString(this.request,keyCon, "");

                    ret.put(key, new HashMap<String, Object>() {
                        {
                            put("master_string", val);
                            put("re_enter_string", valCon);
                        }
                    });
                }
            }
        }
        return ret;
    }

    /**
     * チェックを行うか（"1"=チェックを行う）を取得
     *
     * @return チェックを行うか（"1"=チェックを行う）を取得
     */
    private Map<String, Object> makeExecSetting() {
        Map<String, Object> ret = new HashMap<String, Object>();
        if (!CollectionUtils.isEmpty(this.dispColumns)) {
            for (Map<String, Object> mp : this.dispColumns) {
                String dataInputtype = (String) mp.get("data_input_type");
                if (DataInputType.PASSWORD.equals(dataInputtype)) {
                    String key = getKeyName(mp);
                    String keyChk = getKeyName(mp) + "_chk";
                    String valChk = ActionUtil.getActionParamString(this.request,keyChk, "");

                    ret.put(key, (!StringUtils.isEmpty(valChk)) ? "1" : "0");
                }
            }
        }
        return ret;
    }

    /**
     * クエリ構築（完全一致で作成）
     *
     * @param query プレースホルダを含むクエリ
     * @param values プレースホルダに埋め込む値
     * @return 構築したクエリ（空の場合はnull）
     */
    private String buildWhere(String query, String... values) {
        String result = null;
        String work = StringUtils.defaultString(query);
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                work = work.replace("$$%%%" + (i + 1) + "%%%$$", escapeValStr(values[i]));
                work = work.replace("%%%" + (i + 1) + "%%%", escapeValStr(values[i]));
            }
        }
        result = work;
        if ("".equals(result)) {
            result = null;
        }
        return result;
    }

    /**
     * The base class sees settingData as the column map.
     */
    @Override
    public List<Map<String, Object>> getColumnMap() {
        return this.settingData;
    }

    /**
     * Null until setSettingItems has found at least one key column.
     */
    @Override
    public List<Map<String, Object>> getKeyColumns() {
        return this.keyColumns;
    }

    public String getTenantId() {
        return this.tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public Map<String, Object> getCommon() {
        return this.common;
    }

    public void setCommon(Map<String, Object> common) {
        this.common = common;
    }

    public List<Map<String, Object>> getSettingData() {
        return this.settingData;
    }

    public void setSettingData(List<Map<String, Object>> settingData) {
        this.settingData = settingData;
    }

}
