package jp.telnezo.photon.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {キー:{type, val}} 形式のパラメータを組み立てるユーティリティクラス.
 */
public class ParamBuilder {

    /**
     * パラメータ1件(キー・種別・値).
     */
    public static class P {
        private final String key;
        private final String type;
        private final Object val;

        private P(String key, String type, Object val) {
            this.key = key;
            this.type = type;
            this.val = val;
        }
    }

    /**
     * パラメータ1件を作成します.
     * @param key キー
     * @param type 種別(static, dto, param など)
     * @param val 値
     * @return パラメータ
     */
    public static P toP(String key, String type, Object val) {
        return new P(key, type, val);
    }

    /**
     * パラメータを {キー:{type, val}} 形式のMapにします.
     * @param params パラメータ
     * @return パラメータMap
     */
    public static Map<String, Object> createJsonTypeParams(P... params) {
        Map<String, Object> ret = new LinkedHashMap<>();
        for (P p : params) {
            Map<String, Object> content = new HashMap<>();
            content.put("type", p.type);
            content.put("val", p.val);
            ret.put(p.key, content);
        }
        return ret;
    }
}
