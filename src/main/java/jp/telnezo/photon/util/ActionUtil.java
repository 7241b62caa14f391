package jp.telnezo.photon.util;

import java.util.Map;
import java.util.StringJoiner;

/**
 * アクションのリクエストパラメータ(値はString[]またはString)を扱うユーティリティクラス.
 */
public class ActionUtil {

    /**
     * パラメータの最初の値を返します.
     * @param params リクエストパラメータ
     * @param key キー
     * @param defaultValue 値がない場合の値
     * @return 最初の値
     */
    public static String getActionParamString(Map<String, Object> params, String key, String defaultValue) {
        String[] values = getActionParams(params, key);
        if (values == null || values.length == 0 || values[0] == null) {
            return defaultValue;
        }
        return values[0];
    }

    /**
     * パラメータの全ての値を区切り文字で連結して返します.
     * @param params リクエストパラメータ
     * @param key キー
     * @param separator 区切り文字
     * @param inputType 入力種別(連結方法には影響しない)
     * @param skipEmpty 空の値を除く場合true
     * @return 連結した値(値がない場合は空文字)
     */
    public static String getActionParamString(Map<String, Object> params, String key, String separator,
            int inputType, boolean skipEmpty) {
        String[] values = getActionParams(params, key);
        StringJoiner sj = new StringJoiner(separator);
        if (values != null) {
            for (String value : values) {
                if (!skipEmpty || !CheckUtil.isEmpty(value)) {
                    sj.add(StringUtil.defaultString(value, ""));
                }
            }
        }
        return sj.toString();
    }

    /**
     * パラメータの値を配列で返します.
     * @param params リクエストパラメータ
     * @param key キー
     * @return 値の配列(ない場合はnull)
     */
    public static String[] getActionParams(Map<String, Object> params, String key) {
        Object value = params == null ? null : params.get(key);
        if (value == null) {
            return null;
        } else if (value instanceof String[]) {
            return (String[]) value;
        }
        return new String[] { value.toString() };
    }
}
