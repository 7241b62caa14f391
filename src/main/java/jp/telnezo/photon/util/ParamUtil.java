package jp.telnezo.photon.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.dto.ActionDto;

/**
 * モジュールパラメータ({type,val} / {transfer_type,transfer_val})の値を解決する
 */
public class ParamUtil {

    private ParamUtil() {
    }

    /**
     * 転送種別に従って値を取得する
     * <ul>
     * <li>static: val そのもの</li>
     * <li>static_json: val の JSON(文字列なら解析する)</li>
     * <li>param: リクエストパラメータの1個目(無ければ空文字)</li>
     * <li>param_multi: リクエストパラメータの配列</li>
     * <li>param_file: アップロードファイルのパス(key.file_name などはその値)</li>
     * <li>dto: DTO のドット区切りのキーの値</li>
     * </ul>
     *
     * @param type 転送種別
     * @param val 転送値
     * @param dto アクションDTO
     * @return 値(種別が不明なら null)
     */
    @SuppressWarnings("unchecked")
    public static Object getParamValueByType(String type, Object val, ActionDto dto) {
        switch (StringUtil.defaultString(type, "")) {
            case "static":
                return copy(val);
            case "static_json":
                if (val instanceof String) {
                    String json = ((String) val).trim();
                    return json.startsWith("[") ? JsonUtil.jsonToList(json) : JsonUtil.jsonToMap(json);
                }
                return copy(val);
            case "param":
                return dto.getParams().get(String.valueOf(val));
            case "param_multi":
                return dto.getParams().getValues(String.valueOf(val));
            case "param_file":
                return dto.getParams().getFileValue(String.valueOf(val));
            case "dto":
                return dto.get(String.valueOf(val));
            default:
                return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object val) {
        if (val instanceof Map) {
            return new LinkedHashMap<>((Map<String, Object>) val);
        }
        if (val instanceof List) {
            return new ArrayList<>((List<Object>) val);
        }
        return val;
    }

    /**
     * {type,val} の値を文字列で取得する
     *
     * @param content {type,val}
     * @param dto アクションDTO
     * @return 値(content が null なら null)
     */
    public static String getParamStrValueByType(Object content, ActionDto dto) {
        if (content == null) {
            return null;
        }
        return StringUtil.defaultString(getParamObjectValueByType(content, dto), "");
    }

    /**
     * {type,val} の値を取得する(Map でなければそのまま返す)
     *
     * @param content {type,val}
     * @param dto アクションDTO
     * @return 値
     */
    @SuppressWarnings("unchecked")
    public static Object getParamObjectValueByType(Object content, ActionDto dto) {
        if (!(content instanceof Map)) {
            return content;
        }
        Map<String, Object> mp = (Map<String, Object>) content;
        return getParamValueByType(StringUtil.defaultString(mp.get("type"), ""), mp.get("val"), dto);
    }

    /**
     * @param name キャメルケース
     * @return 小文字のスネークケース
     */
    public static String camelToSnake(String name) {
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }

    /**
     * @param name スネークケース
     * @return キャメルケース
     */
    public static String snakeToCamel(String name) {
        StringBuilder camel = new StringBuilder();
        boolean upper = false;
        for (char c : name.toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                camel.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return camel.toString();
    }

    /**
     * @param field フィールド名
     * @return ゲッター名
     */
    public static String getGetterName(String field) {
        return "get" + Character.toUpperCase(field.charAt(0)) + field.substring(1);
    }

    /**
     * @param field フィールド名
     * @return セッター名
     */
    public static String getSetterName(String field) {
        return "set" + Character.toUpperCase(field.charAt(0)) + field.substring(1);
    }
}
