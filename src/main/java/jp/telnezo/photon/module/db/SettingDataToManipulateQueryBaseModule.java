/*
 * Builds PostgreSQL query fragments for rows whose columns are stored as JSON in a column named
 * val. The fragments are a select list that pulls each col_cd out with ->> and adds a
 * row_json_str, a JSON payload for writes taken from request parameters, key JSON, and WHERE
 * conditions on key columns. Literals are built by escapeValStr as concat() over dollar-quoted
 * runs and chr() codes. Subclasses supply the column and key lists and can override getKeyName,
 * which both the request lookups and the key maps use. buildSelectFiedldStr stores its result in
 * the shared columns field.
 */
package jp.telnezo.photon.module.db;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.ActionUtil;
import jp.telnezo.photon.util.CryptUtil;
import jp.telnezo.photon.util.JsonUtil;
import jp.telnezo.photon.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 概要：DBから取得したテーブルの設定データから、データ操作に必要なクエリ文字列の生成<br>
 *
 * 説明：データ操作のために必要なSQLを生成する。<br>
 *
 */
public abstract class SettingDataToManipulateQueryBaseModule
        extends SettingDataToManipulateBaseModule
        implements PhotonModule {

    /** ページ番号 */
    protected String page;

    /** 1ページにつき表示するデータ数 */
    protected String limit;

    /** 取得対象テナントID */
    protected String tenantId;

    /** テーブルコード */
    protected String editTableCd;

    /** 並び替えの際の並び替え条件設定 */
    protected String sort;

    /** select句に指定するカラム文字列 */
    protected String columns;

    //where条件。
    protected String where;

    /**
     * 削除タイプ
     */
    protected static class DeleteType {
        /** 物理削除 */
        public static final String PHYSICALLY = "0";
        /** 論理削除 */
        public static final String LOGICALLY = "1";

    }

    /**
     * カラムのキー文字列を取得する
     *
     * @param src
     * @return
     */
    protected String getKeyName(Map<String, Object> src) {
        // By default the key is col_cd itself. Subclasses may override it, and makeDataJsonStr and
        // createKeyColumnMap follow the override.
        return (String)src.get("col_cd");
    }

    /**
     * 対象カラム情報からセレクト対象のカラムフィールドの文字列を作成して保存する。
     *
     * @param data テーブルに属するカラム情報
     * @param keyList テーブルに属する主キー情報
     */
    protected void buildSelectFiedldStr(List<Map<String, Object>> data, List<Map<String, Object>> keyList) {

        //セレクト句に指定できる形のデータ定義文字列
        columns = makeSelectFieldStrFromColumnMap(data, keyList);
    }

    /**
     * DBから取得したカラム情報を表すMapのリストからselect句で使う文字列を生成して返す。
     *
     * @param data DBから取得したカラム情報を表すMapのリスト
     */
    protected String makeSelectFieldStrFromColumnMap(List<Map<String, Object>> data) {
        // With no key list, only the given columns are emitted.
        return makeSelectFieldStrFromColumnMap(data, null);
    }

    /**
     * DBから取得したカラム情報を表すMapのリストからselect句で使う文字列を生成して返す。
     *
     * @param data DBから取得したカラム情報を表すMapのリスト
     * @param keyList テーブルに属する主キー情報
     */
    protected String makeSelectFieldStrFromColumnMap(List<Map<String, Object>> data, List<Map<String, Object>> keyList) {
        StringBuffer result = new StringBuffer();

        int cnt = 0;
        // Holds the data columns already emitted. It is used to skip key columns that are already
        // present and, later, to build row_json_str, which therefore contains data columns but not
        // key-only columns.
        List<String> outputList = new ArrayList<>(); // 関数に埋め込む際の配列。ある程度数が大きくなるとjsonb_buildできないケースがある
        if (!CollectionUtils.isEmpty(data)) {
            for (Map<String, Object> mp : data) {
                // Null entries are skipped and do not count toward the comma separator.
                if (mp == null) continue;
                String colCd = (String)mp.get("col_cd");
                // For example, col_cd "name" gives "val->>$$name$$ AS name ". A null col_cd is
                // formatted as the text null.
                String val = String.format("val->>$$%s$$ AS %s ", colCd, colCd);
                if (!StringUtils.isEmpty(val)) {
                    // A comma goes before every item except the first, and cnt is shared with the
                    // key loop so the two runs join correctly.
                    if (cnt > 0) result.append(", ");
                    result.append(val);
                    outputList.add(colCd);
                    cnt++;
                };
            }
        }

        // 主キーのカラムも追加
        if (!CollectionUtils.isEmpty(keyList)) {
            for (Map<String, Object> mp : keyList) {
                String colCd = (String) mp.get("col_cd");
                // 作成済みの場合は処理しない
                if (!outputList.contains(colCd)) {
                    String val = String.format("val->>$$%s$$ AS %s ", colCd, colCd);
                    if (cnt > 0) result.append(", ");
                    result.append(val);
                    cnt++;
                }
            }
        }

        // rowとしてjsonを作成
        // 関数の引数の数を抑えるため、50項目ずつjsonb_build_objectに分けて連結する
        StringJoiner sj = new StringJoiner(" || ");
        if (!CollectionUtils.isEmpty(outputList)) {

            // jsonb_buildの実施
            final int functionArgsCnt = 50;
            int listSize = outputList.size();
            // Works out the number of chunks, rounding up. For example, 120 columns give 120/50 =
            // 2 with remainder 20, so 3 chunks covering 0-50, 50-100 and 100-120.
            int set = listSize / functionArgsCnt;
            if (listSize % functionArgsCnt > 0) set++;
            for (int i = 0 ; i < set ; i++) {
                StringJoiner sjFields = new StringJoiner(", ");
                StringBuffer sbFunction = new StringBuffer();
                int startIdx = i * functionArgsCnt;
                int endIdx = (i + 1) * functionArgsCnt;
                // Clamps the last chunk to the list size so subList does not throw.
                if (endIdx > listSize) endIdx = listSize;
                List<String> subList = outputList.subList(startIdx, endIdx);
                for (String output: subList) {
                    // Each field adds a name and value pair, e.g. $$name$$, val->>$$name$$.
                    sjFields.add("$$" + output + "$$, val->>$$" + output + "$$");
                }
                if (sjFields.length() > 0) {
                    sbFunction.append("jsonb_build_object(");
                    sbFunction.append(sjFields.toString());
                    sbFunction.append(")");
                    sj.add(sbFunction.toString());
                }
            }
            if (sj.length() > 0) {
                // Chunks are merged with the jsonb || operator and cast to text, e.g.
                // ",(jsonb_build_object(...) || jsonb_build_object(...))::TEXT AS row_json_str ".
                result.append(",(");
                result.append(sj.toString());
                result.append(")::TEXT AS row_json_str ");
            }
        }

        return result.toString();
    }

    /**
     * カラムの値にJSON構造を使用した文字列を返す。<br>
     *
     * @param data カラム情報がはいったリスト
     * @param seqDataInfo 連番発生データ一覧。連番発生時に最新のデータIDを取得できるカラムと値だけのマップ。
     * @param cryprKey セットするPWの暗号化に必要なキー
     * @return [string] JSON文字列
     */
    protected String makeDataJsonStr(List<Map<String, Object>> data,
                                     Map<String, Object> seqDataInfo,
                                     String cryprKey) {
        //サーバーでJSONに変換する前の値
        Map<String, Object> ret = new Hashtable<>();

        // ret is a Hashtable, which rejects null keys and values. That is why empty col values and
        // null values are skipped before put.
        if (!CollectionUtils.isEmpty(data)) {
            for (Map<String, Object> mp : data) {

                String dataInputType = (String)mp.get("data_input_type");
                //半角数字のみのテキストで、不足する桁を0埋めするフラグ
                String textHalfZeroFillFlg = (String) mp.get("text_half_zero_fill_flg");
                String textLengthMaxString = (String) mp.get("text_length_max");


                // Input type "7" never appears in the JSON.
                if ("7".equals(dataInputType)) {
                    //入力タイプ7は対象外
                    continue;
                }


                //パスワードの確認用パラメータが空の場合は更新不要
                if (DataInputType.PASSWORD.equals(dataInputType)) {


                    // The confirmation value is read from col_cd plus "_chk". When it is blank the
                    // column is left out, so no password value is written.
                    String colChk = (String) mp.get("col_cd") + "_chk";

                    // request is the inherited request object, and this lookup defaults to an
                    // empty string.
                    Object valCon = ActionUtil.getActionParamString(request, colChk, "");;

                    if (StringUtils.isEmpty(StringUtil.defaultString(valCon))) {
                        continue;
                    }
                }



                String col = (String)mp.get("col_cd");
                // The value is read under getKeyName, which may differ from col, but the JSON key
                // is always col.
                Object val = ActionUtil.getActionParamString(request, getKeyName(mp), "");

                //連番発生時のValueの再設定。採番データをもとにデータの変更を行う
                if (seqDataInfo != null && seqDataInfo.containsKey(col)) {
                    // Generated sequence values replace the request value, and the stored value
                    // must be a String or the cast throws.
                    val = (String) seqDataInfo.get(col);
                }

                if (StringUtils.isEmpty(col)) continue;

                // Types "2" and "5" may post several values under one name, so all of them are
                // read.
                if ("2".equals(dataInputType) || "5".equals(dataInputType)) {

                    String[] params = ActionUtil.getActionParams(request, getKeyName(mp));
                    if (params != null && params.length >= 2) {

                        //複数選択項目設定
                        if ("1".equals((String)mp.get("ex_field_flg"))) {

                            // With ex_field_flg "1", the values are joined with
                            // choice_list_separator, defaulting to ",". For example, a and b
                            // become "a,b".
                            StringJoiner sj = new StringJoiner((String)mp.getOrDefault("choice_list_separator", ","));

                            for (int i = 0 ; i < params.length ; i++) {
                                sj.add(params[i]);
                            }
                            val = sj.toString();

                        } else {

                            //区切り文字なしの複数選択の場合配列として保持
                            List<String> paramVal = new ArrayList<>();
                            for (int i = 0 ; i < params.length ; i++) {
                                paramVal.add(params[i]);
                            }
                            // Without the flag, the values are kept as a list and serialised as a
                            // JSON array, e.g. ["a","b"].
                            val = paramVal;
                        }
                    } else {

                        // With zero or one posted value, the value is null or the single string.
                        val = params == null ? null : params[0];
                    }

                    if (val == null) {
                        val = "";
                    }


                } else if (DataInputType.PASSWORD.equals(dataInputType)) {
                    //パスワードはダイジェスト化してセット
                    val = CryptUtil.digestPassword(StringUtil.defaultString(val), cryprKey);

                } else if ("1".equals(dataInputType)
                        && "1".equals(textHalfZeroFillFlg)
                        && textLengthMaxString != null) {

                    // 半角数字の場合のみで、0埋めするチェックがある場合のみ適用
                    int textLengthMax = Integer.parseInt(textLengthMaxString);
                    val = StringUtil.zeroPadding(val.toString(), textLengthMax);
                }
                
                if (val != null) {
                    ret.put(col, val);
                }
            }
        }
        return JsonUtil.mapToJson(ret);
    }

    /**
     * キーのカラムが属するマップを作成する
     * @param keyColumns
     * @param valueSourceMap
     * @param getValueFromRequest
     * @return キーカラム名をキー、その値を値とするMap
     */
    protected Map<String, Object> createKeyColumnMap(List<Map<String, Object>> keyColumns, Map<String, Object> valueSourceMap, boolean getValueFromRequest) {

        // A LinkedHashMap keeps keyColumns order, so the key JSON and the WHERE conditions list
        // keys in that order, and a repeated key name keeps its first position.
        Map<String, Object> retMap = new LinkedHashMap<>();
        if (!CollectionUtils.isEmpty(keyColumns)) {
            for (Map<String, Object> mp : keyColumns) {

                //カラムのキー文字列
                String keyColumnName = getKeyName(mp);

                String val = "";
                if (getValueFromRequest) {
                    // Reads the value as a request-style parameter, defaulting to "" when it is
                    // absent.
                    val = ActionUtil.getActionParamString(valueSourceMap, keyColumnName, "");
                } else {
                    // String.valueOf turns a missing entry into the text "null" rather than an
                    // empty string.
                    val = String.valueOf(valueSourceMap.get(keyColumnName));
                }

                retMap.put(keyColumnName, val);
            }
        }

        return retMap;
    }

    /**
     * 主キー用のJSON文字列を作成する。<br>
     *
     * @param keyColumns　主キーカラムリスト
     * @param valueSourceMap    キーカラムの値の取得元となるマップ。
     * @param getValueFromRequest 値をパラメータとして取得するフラグ。trueの場合はパラメータ形式で値を取得する。
     * @return 主キーのカラム名と値をJSON化した文字列
     */
    protected String makeKeyJsonStr(List<Map<String, Object>> keyColumns, Map<String, Object> valueSourceMap, boolean getValueFromRequest) {

        return JsonUtil.mapToJson(createKeyColumnMap(keyColumns, valueSourceMap, getValueFromRequest));
    }

    /**
     * 主キー管理しているカラムのリストからwhere条件の文字列を取得する
     * @param keyColumns
     * @return
     */
    protected String makeWhereStrFromKeyColumn(List<Map<String, Object>> keyColumns, Map<String, Object> valueSourceMap, boolean getValueFromRequest) {

        StringJoiner sj = new StringJoiner(" AND ");
        Map<String, Object> keyMap = createKeyColumnMap(keyColumns, valueSourceMap, getValueFromRequest);
        if (!keyMap.isEmpty()) {
            for (Map.Entry<String, Object> e : keyMap.entrySet()) {
                // Each key becomes a condition such as val->>$$id$$ = concat($$a$$,chr(39),$$b$$)
                // for the value a'b. An empty key list returns "".
                sj.add(String.format("val->>$$%s$$ = %s", e.getKey(), escapeValStr((String)e.getValue())));
            }
        }

        return sj.toString();
    }

    /**
     * 主キー管理しているカラムのリストからwhere条件の文字列を取得する
     * @param valueSourceMap
     * @param getValueFromRequest
     * @return
     */
    protected String makeWhereStrFromKeyColumn(Map<String, Object> valueSourceMap, boolean getValueFromRequest) {
        // Uses the subclass's getKeyColumns as the key list.
        return makeWhereStrFromKeyColumn(getKeyColumns(), valueSourceMap, getValueFromRequest);
    }

    /**
     * 改行コードや記号をchr()に変換し、その間をconcatするためのクエリ文字列を作成。
     * select(concat($$a$$,chr(10),$$b$$,chr(10),$$c$$));
     *
     * @param val
     * @return
     */
    protected String escapeValStr(String val) {

        // A null or empty value becomes $$$$, an empty dollar-quoted literal.
        if (StringUtils.isEmpty(val)) return "$$$$";

        StringJoiner sj = new StringJoiner(",");
        // The listed characters are emitted only as chr() codes. Because "$" is among them, no
        // dollar sign ever appears inside a $$ pair.
        List<String> needToConvert = new ArrayList<String>(){{
            this.add("/");
            this.add("*");
            this.add("'");
            this.add("\r");
            this.add("\n");
            this.add("\t");
            this.add("\\");
            this.add("\"");
            this.add("-");
            this.add(";");
            this.add("$");
        }};

        //concatに使うため、chr以外の文字をバファに保持しておく
        String notNeedToConvert = "";
        for (int i = 0; i < val.length(); i++) {

            if (needToConvert.contains(new String(new char[]{val.charAt(i)}))) {
                if (!StringUtils.isEmpty(notNeedToConvert)) {

                    // The pending plain run is flushed before the chr() call so that character
                    // order is kept.
                    sj.add("$$" + notNeedToConvert + "$$");
                    notNeedToConvert = "";
                }
                // Uses the UTF-16 code of the char, e.g. a newline gives chr(10) and "-" gives
                // chr(45).
                sj.add(String.format("chr(%d)", (int)val.charAt(i)));
                continue;
            }

            notNeedToConvert += val.charAt(i);
        }

        // Flushes any trailing plain text, e.g. "a-b" gives concat($$a$$,chr(45),$$b$$).
        if (!StringUtils.isEmpty(notNeedToConvert)) {
            sj.add("$$" + notNeedToConvert + "$$");
        }

        return "concat(" + sj.toString() + ")";
    }

    /**
     * カラム情報マップの取得
     * @return
     */
    public abstract List<Map<String, Object>> getColumnMap();


    /**
     * 主キー情報取得
     */
    public abstract List<Map<String, Object>> getKeyColumns();
}
