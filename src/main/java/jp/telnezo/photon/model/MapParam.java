/*
 * Wraps a module parameter map. valueOf stores the given map by reference, and getParamMap
 * replaces a null map with a new empty LinkedHashMap, so callers always get a map they can add to.
 */
package jp.telnezo.photon.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map 型のモジュールパラメータ。
 */
public class MapParam {

    /**
     * パラメータ
     */
    private Map<String, Object> paramMap;

    /**
     * @param paramMap
     * @return MapParamインスタンス
     */
    public static MapParam valueOf(Map<String, Object> paramMap) {
        MapParam param = new MapParam();
        param.setParamMap(paramMap);
        return param;
    }

    /**
     * @return paramMap（null の場合は空の Map）
     */
    public Map<String, Object> getParamMap() {
        // The empty map is kept in the field, so entries added to the returned map stay visible on
        // later calls.
        if (paramMap == null) {
            paramMap = new LinkedHashMap<String, Object>();
        }
        return paramMap;
    }

    /**
     * @param paramMap
     */
    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }
}
