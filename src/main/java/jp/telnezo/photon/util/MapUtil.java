/*
 * Merges two string-keyed maps into a new insertion-ordered map, with extra winning on duplicate
 * keys. One variant recurses into values that are maps on both sides; the other replaces whole
 * values. A null base starts the result empty, and a null extra returns a copy of base.
 */
package jp.telnezo.photon.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Mapに関するユーティリティクラス.
 */
public class MapUtil {

    /**
     * 2つのMapを階層的にマージします(同じキーは後のMapが優先、両方Mapなら再帰的にマージ).<BR>
     * 引数のMapは変更しません。
     * @param base 元のMap
     * @param extra 上書きするMap
     * @return マージ後の新しいMap
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> mergeMapHierarchically(Map<String, Object> base, Map<String, Object> extra) {
        // Copying base first keeps its key order; keys found only in extra are added after it.
        Map<String, Object> ret = base == null ? new LinkedHashMap<>() : new LinkedHashMap<>(base);
        if (extra == null) {
            return ret;
        }
        for (Map.Entry<String, Object> e : extra.entrySet()) {
            Object cur = ret.get(e.getKey());
            // With base {a:{x:1,y:2}} and extra {a:{y:3}}, this branch yields {a:{x:1,y:3}}; if
            // either side is not a map, extra's value replaces the other, even when that value is
            // null.
            if (cur instanceof Map && e.getValue() instanceof Map) {
                ret.put(e.getKey(), mergeMapHierarchically((Map<String, Object>) cur, (Map<String, Object>) e.getValue()));
            } else {
                // Nested maps that extra does not touch are shared with base, not copied.
                ret.put(e.getKey(), e.getValue());
            }
        }
        return ret;
    }

    /**
     * 2つのMapを1階層のみマージします(同じキーは後のMapが優先).
     * @param base 元のMap
     * @param extra 上書きするMap
     * @return マージ後の新しいMap
     */
    public static Map<String, Object> mergeMaps(Map<String, Object> base, Map<String, Object> extra) {
        Map<String, Object> ret = base == null ? new LinkedHashMap<>() : new LinkedHashMap<>(base);
        if (extra != null) {
            ret.putAll(extra);
        }
        return ret;
    }
}
