/*
 * Base for modules that work from a table's setting data. execute stores the context's DTO and its
 * raw request parameters in protected fields, then hands control to the subclass's executeCustom,
 * so subclasses can rely on dto and request only after execute has run. The protected helpers read
 * a nested setting map by id and field, choose a column caption, and flatten a choice list into
 * value/label pairs. DataInputType holds the code strings compared against a setting's
 * data_input_type.
 */
package jp.telnezo.photon.module.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;

import org.apache.commons.lang3.StringUtils;

/**
 * 概要：テーブルの設定データを元に処理を行うモジュールの基底クラス<br>
 *
 * 説明：DTOとリクエストパラメータを保持し、サブクラスの executeCustom を呼び出す。<br>
 */
public abstract class SettingDataToManipulateBaseModule implements PhotonModule {

    /** アクションDTO */
    protected ActionDto dto;

    /** リクエストパラメータ(値は String[]) */
    protected Map<String, Object> request;

    /**
     * データ入力タイプ(設定データの data_input_type)
     */
    public static class DataInputType {
        /** パスワード */
        public static final String PASSWORD = "23";
        /** コンボボックス(プリセット参照) */
        public static final String DATA_COMBOBOX = "25";
        /** 範囲テキスト */
        public static final String RANGE_TEXT = "31";
        /** 範囲数値 */
        public static final String RANGE_NUMBER = "32";
        /** 範囲日付 */
        public static final String RANGE_DATE = "33";
        /** 範囲日時 */
        public static final String RANGE_DATETIME = "34";
    }

    /**
     * The fields are assigned before executeCustom runs. A direct call to executeCustom would see
     * them null, or left over from an earlier execute on the same instance.
     */
    @Override
    public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
        // request holds the DTO's raw params map, so subclasses work on it directly and read
        // values as String[].
        this.dto = context.getDto();
        this.request = dto.getRawParams();
        return executeCustom(context);
    }

    /**
     * 各モジュールの処理
     *
     * @param context モジュールコンテキスト
     * @return 実行結果
     * @throws PhotonModuleException モジュール例外
     */
    public abstract ModuleResult executeCustom(ModuleContext context) throws PhotonModuleException;

    /**
     * 共通設定(systemsetting / aladdinsetting)から値を取得する
     *
     * @param setting 設定({id:{field:値}})。null可
     * @param id 設定ID
     * @param field 項目名(note / value)
     * @return 値(ない場合はnull)
     */
    @SuppressWarnings("unchecked")
    protected String getValueFromSystemSetting(Object setting, String id, String field) {
        // Any non-Map setting, including null, gives null instead of a ClassCastException.
        if (!(setting instanceof Map)) {
            return null;
        }
        Object row = ((Map<String, Object>) setting).get(id);
        // An unknown id, or an id whose entry is not a map, also gives null.
        if (!(row instanceof Map)) {
            return null;
        }
        Object val = ((Map<String, Object>) row).get(field);
        // String.valueOf turns non-string values into text, for example Integer 5 becomes "5". A
        // missing field stays null rather than becoming the text "null".
        return val == null ? null : String.valueOf(val);
    }

    /**
     * カラムの表示名を取得する
     *
     * @param src カラム設定
     * @param common 共通設定
     * @return 表示名(col_name。ない場合は col_cd)
     */
    protected String getCaption(Map<String, Object> src, Map<String, Object> common) {
        // defaultIfEmpty falls back to col_cd when col_name is null or "", for example col_name ""
        // and col_cd "price" give "price".
        return StringUtils.defaultIfEmpty((String) src.get("col_name"), (String) src.get("col_cd"));
    }

    /**
     * 選択肢設定(choice_list: 1行に「値:表示名」)を [値0, 表示名0, 値1, 表示名1, …] の配列にする
     *
     * @param src カラム設定
     * @return 選択肢の配列(設定がない場合はnull)
     */
    protected String[] getStringArrayFromChoiceList(Map<String, Object> src) {
        String choiceList = (String) src.get("choice_list");
        if (StringUtils.isEmpty(choiceList)) {
            return null;
        }
        List<String> ret = new ArrayList<>();
        // Splitting on CRLF, CR or LF parses a list the same way whatever its line endings are.
        // Empty lines are skipped, so they add no pair.
        for (String line : choiceList.split("\r\n|\r|\n")) {
            if (StringUtils.isEmpty(line)) {
                continue;
            }
            // Only the first colon splits a line, so "1:a:b" gives value "1" and label "a:b". A
            // line with no colon is used as both, so "x" adds "x", "x".
            int idx = line.indexOf(':');
            ret.add(idx < 0 ? line : line.substring(0, idx));
            ret.add(idx < 0 ? line : line.substring(idx + 1));
        }
        // Every line adds exactly two entries, so the array always has an even length, with values
        // at even indexes and labels at the odd index after each.
        return ret.toArray(new String[0]);
    }
}
