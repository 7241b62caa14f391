package jp.telnezo.photon.util;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON と Map / List の変換(Jackson)。数値は Integer / Long / Double、真偽値は Boolean になる。
 */
public class JsonUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonUtil() {
    }

    /**
     * @param obj Map / List / 配列 / 値
     * @return JSON 文字列
     */
    public static String mapToJson(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * @param json JSON オブジェクト文字列
     * @return キー順を保った Map
     */
    public static Map<String, Object> jsonToMap(String json) {
        return read(json, new TypeReference<Map<String, Object>>() { });
    }

    /**
     * @param json JSON 配列文字列
     * @return List
     */
    public static <T> List<T> jsonToList(String json) {
        return read(json, new TypeReference<List<T>>() { });
    }

    /**
     * @param json 文字列
     * @return JSON オブジェクトとして読めれば true
     */
    public static boolean isAbleToConverToMap(String json) {
        return isAble(json, Map.class);
    }

    /**
     * @param json 文字列
     * @return JSON 配列として読めれば true
     */
    public static boolean isAbleToConverToList(String json) {
        return isAble(json, List.class);
    }

    private static boolean isAble(String json, Class<?> type) {
        try {
            MAPPER.readValue(json, type);
            return true;
        } catch (IOException | RuntimeException ex) {
            return false;
        }
    }

    private static <T> T read(String json, TypeReference<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException ex) {
            throw new IllegalArgumentException(ex);
        }
    }
}
