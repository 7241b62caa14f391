package jp.telnezo.photon.doma;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.telnezo.photon.util.JsonUtil;
import jp.telnezo.photon.util.ListUtil;
import jp.telnezo.photon.util.StringUtil;

import org.seasar.doma.jdbc.dialect.PostgresDialect;

/**
 * PostgreSQL拡張表現クラス
 *
 */
public class CustomExpressions extends PostgresDialect.PostgresExpressionFunctions {

    /** 変数マップ */
    private Map<String, String> varMap;

    /**
     * 文字列型に変換
     * @param o
     * @return
     */
    public String toStr(Object o) {
        // Null stays null instead of being turned into text.
        if ( o == null ) {
            return null;
        }
        return StringUtil.defaultString(o, "");
    }

    /**
     * 整数値に変換
     * @param obj 変換前オブジェクト
     * @param defaultValue デフォルト値
     * @return 変換後整数値
     */
    public Integer toInt(Object obj, Integer defaultValue) {
        if (obj == null) {
            return defaultValue;
        }
        try {
            // Numbers are truncated by intValue, so 2.9 gives 2. Strings must be whole integers,
            // so "2.5" or any other class gives defaultValue.
            return obj instanceof Number ? ((Number) obj).intValue() : Integer.parseInt((String) obj);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * リスト型に変換
     * @param obj 変換前オブジェクト
     * @return 変換後リスト
     */
    public List toList(Object obj) {
        return (List)obj;
    }

    /**
     * 整数値に変換
     * @param obj 変換前オブジェクト
     * @return 変換後整数値
     */
    public Integer toInt(Object obj) {
        // Null or unparsable input gives 0.
        return toInt(obj, 0);
    }

    /**
     * 小数点数値に変換
     * @param obj 変換前オブジェクト
     * @param defaultValue デフォルト値
     * @return 変換後小数点数値
     */
    public Double toDouble(Object obj, Double defaultValue) {
        if (obj == null) {
            return defaultValue;
        }
        try {
            // Any value that is neither a Number nor a parsable String gives defaultValue.
            return obj instanceof Number ? ((Number) obj).doubleValue() : Double.parseDouble((String) obj);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * 小数点数値に変換
     * @param obj 変換前オブジェクト
     * @return 変換後小数点数値
     */
    public Double toDouble(Object obj) {
        return toDouble(obj, 0D);
    }

    /**
     * 中置の%記号をつける
     * @param src 変換前オブジェクト
     * @return 変換後文字列
     */
    public String infix(Object src) {
        StringBuffer sb = new StringBuffer();
        sb.append("%");
        // A null src yields "%null%".
        sb.append(src);
        sb.append("%");

        return sb.toString();
    }

    /**
     * 指定クラスのインスタンスかをチェック
     * @param src 対象オブジェクト
     * @param type クラス名
     * @return 結果(true:インスタンスである, false:インスタンスでない)
     */
    public boolean isInstanceOf(Object src, String type) {
        Class<?> clazz = null;
        try {
            // Needs a fully qualified class name. An unknown name gives false instead of an
            // exception.
            clazz = Class.forName(type);
        } catch (ClassNotFoundException e) {
        }
        if (clazz == null) {
            return false;
        } else {
            return clazz.isInstance(src);
        }
    }

    /**
     * 与えられたデータ形式リストに含まれるかをチェック
     * @param src 変換前オブジェクト
     * @param dataInputTypes データ形式リスト(,連結文字列)
     * @return 結果(true:存在する, false:存在しない)
     */
    public boolean isIn(Object src, String dataInputTypes) {
        if ((dataInputTypes == null) || (dataInputTypes.length() == 0)) {
            return false;
        }
        String[] dataInputTypeList = dataInputTypes.split(",");
        // Items are compared with equals, so src must be a String and spaces count. With "a, b",
        // the item " b" does not match "b".
        if (Arrays.asList(dataInputTypeList).contains(src)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 変換可能数値チェック
     * @param obj 対象オブジェクト
     * @return 結果(true:変換可能, false:変換不可)
     */
    public boolean isDouble(Object obj) {
        boolean result = false;
        try {
            // Null becomes "null", which does not parse, so it gives false. "NaN" and "Infinity"
            // parse and give true.
            Double.parseDouble(String.valueOf(obj));
            result = true;
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * 文字列置換
     * @param obj 変換前オブジェクト
     * @param regex 検索文字列
     * @param replacement 置換文字列
     * @return 文字列置換結果
     */
    public String replace(Object obj, String regex, String replacement) {
        if ( obj == null ) {
            return null;
        }
        String str = String.valueOf(obj);
        // regex is a regular expression, and "$" in replacement refers to a group.
        return str.replaceAll(regex, replacement);
    }

    /**
     * mapからJSONStringへ変換する
     * @param obj 変換前mapオブジェクト
     * @return JSONString
     */
    public String mapToJson(Object obj) {
        if (obj == null) {
            // A null map is written as an empty JSON object.
            return "{}";
        }
        return JsonUtil.mapToJson(obj);
    }

    /**
     * listからJSONStringへ変換する
     * @param obj 変換前listオブジェクト
     * @return JSONString
     */
    public String listToJson(Object obj) {
        if (obj == null) {
            // A null list is written as an empty JSON array.
            return "[]";
        }
        return JsonUtil.mapToJson(obj);
    }

    /**
     * 数値列を生成する
     * @param start
     * @param end
     * @return 数値列
     */
    public List<Integer> rangeClosed(int start, int end) {
        return ListUtil.rangeClosed(start, end);
    }

    /**
     * 変数宣言
     * @param name
     * @param val
     * @return
     */
    public boolean setVar(String name, String val) {
        // Variables live as long as this instance, so later evaluations on the same instance still
        // see them.
        if ( varMap == null ) {
            varMap = new HashMap<>();
        }
        varMap.put(name, val);
        return true;
    }

    /**
     * 変数取得
     * @param name
     * @return
     */
    public String getVar(String name) {
        if ( varMap == null ) {
            varMap = new HashMap<>();
        }
        // Unset names read as "".
        return varMap.getOrDefault(name, "");
    }

    /**
     * リストマップからリストを構成する
     * @param list リストマップ
     * @param key マップのキー
     * @return リスト
     */
    public List<String> listMapToList(List<Map<String, String>> list, String key) {

        // Items without the key give null entries. A null list throws NullPointerException.
        return (list.stream().map( item
                 -> { return item.get(key); } )
                .collect(Collectors.toList()));
    }

}
