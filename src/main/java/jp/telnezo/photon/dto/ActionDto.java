/*
 * Holds the state that the modules of one action run share: the action row, the session, request
 * and init parameters, a nested data map, messages grouped by kind, and where to go next. get,
 * containsKey and put read and write dataMap through dot-separated keys, so each dot is one level
 * of nested maps. getNextFullUrl and getAfterParamQuery build the next URL and its query string
 * from nextPath, url_root and afterParams. params and afterParams are created on first read, so
 * their getters do not return null.
 */
package jp.telnezo.photon.dto;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import jp.telnezo.photon.action.ActionParamMap;
import jp.telnezo.photon.util.StringUtil;

/**
 * アクション実行中にモジュール間で共有するデータ転送オブジェクト
 */
public class ActionDto {

    /** アクション設定(action テーブルの行) */
    private Map<String, Object> action;

    /** セッション */
    private HttpSession session;

    /** URL連結パラメータ */
    private Map<String, Object> initParams = new HashMap<>();

    /** リクエストパラメータ(String[] / File[]) */
    private Map<String, Object> rawParams = new HashMap<>();

    /** アクションパラメータ */
    private ActionParamMap params;

    /** モジュール間で共有するデータ */
    private Map<String, Object> dataMap = new LinkedHashMap<>();

    /** メッセージ(種別 → ActionDtoMessage のリスト) */
    private Map<String, Object> messages = new LinkedHashMap<>();

    /** 実行結果種別 continue / break / redirect / forward */
    private String resultType = "continue";

    /** 次のパス */
    private String nextPath;

    /** 次のアクションへ渡すパラメータ(値は String[]) */
    private Map<String, Object> afterParams;

    /**
     * ドット区切りのキーでデータを取得する
     *
     * @param key キー(例: job_schedule.list)
     * @return 値(途中が無ければ null)
     */
    public Object get(String key) {
        // The whole key is tried first, so a flat entry such as "a.b" added through putAll is
        // found before the key is split.
        if (dataMap.containsKey(key)) {
            return dataMap.get(key);
        }
        Object current = dataMap;
        // Walks one map level per chunk: for "job_schedule.list", dataMap.get("job_schedule") must
        // be a Map that contains "list". A missing chunk or a non-map in the middle returns null,
        // the same as a stored null.
        for (String chunk : key.split("\\.")) {
            if (!(current instanceof Map) || !((Map<?, ?>) current).containsKey(chunk)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(chunk);
        }
        return current;
    }

    /**
     * ドット区切りのキーが存在するか
     *
     * @param key キー
     * @return 存在すれば true
     */
    public boolean containsKey(String key) {
        // Follows the same path as get, but tells a key stored with a null value (true) apart from
        // a missing key (false).
        if (dataMap.containsKey(key)) {
            return true;
        }
        Object current = dataMap;
        for (String chunk : key.split("\\.")) {
            if (!(current instanceof Map) || !((Map<?, ?>) current).containsKey(chunk)) {
                return false;
            }
            current = ((Map<?, ?>) current).get(chunk);
        }
        // Reached only when every chunk was found, even if the final value is null.
        return true;
    }

    /**
     * ドット区切りのキーで値を格納する(途中の Map は作成する)
     *
     * @param key キー
     * @param value 値
     */
    @SuppressWarnings("unchecked")
    public void put(String key, Object value) {
        // String.split drops trailing empty pieces, so "a." is treated as the single chunk "a".
        String[] chunks = key.split("\\.");
        Map<String, Object> current = dataMap;
        for (int i = 0; i < chunks.length - 1; i++) {
            Object next = current.get(chunks[i]);
            // A missing or non-map value in the middle is replaced by a new map, so the old value
            // is lost: put("a", 1) then put("a.b", 2) leaves a = {b=2}.
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                current.put(chunks[i], next);
            }
            current = (Map<String, Object>) next;
        }
        current.put(chunks[chunks.length - 1], value);
    }

    /**
     * グループとキーで値を格納する
     *
     * @param group グループ
     * @param key キー
     * @param value 値
     */
    public void put(String group, String key, Object value) {
        // The group and key are joined with a dot, so any dots inside them add more levels.
        put(group + "." + key, value);
    }

    /**
     * データをまとめて格納する
     *
     * @param values 値
     */
    public void putAll(Map<String, Object> values) {
        // Keys are copied as they are, without splitting or nesting, so a dotted key here is
        // reachable only through the whole-key check in get and containsKey.
        dataMap.putAll(values);
    }

    /**
     * メッセージを種別ごとにマージする
     *
     * @param newMessages メッセージ
     */
    @SuppressWarnings("unchecked")
    public void mergeMessages(Map<String, Object> newMessages) {
        // A null argument is ignored and the existing messages stay as they are.
        if (newMessages == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : newMessages.entrySet()) {
            Object current = messages.get(entry.getKey());
            // When both sides are lists, a new list holds the old entries followed by the new
            // ones, and the old list object is not changed. In any other case the new value
            // replaces the old one.
            if (current instanceof List && entry.getValue() instanceof List) {
                List<Object> merged = new ArrayList<>((List<Object>) current);
                merged.addAll((List<Object>) entry.getValue());
                messages.put(entry.getKey(), merged);
            } else {
                messages.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * 次のアクションへ渡すパラメータのクエリ文字列
     *
     * @return k=v&amp;... (無ければ空文字)
     */
    public String getAfterParamQuery() {
        // getAfterParams creates the map if needed, so an unset map gives an empty string.
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> entry : getAfterParams().entrySet()) {
            Object value = entry.getValue();
            // A String[] counts as an Object[], so {"id": ["1","2"]} gives id=1&id=2, and a single
            // value is wrapped in an array. The pair order follows HashMap iteration, which is not
            // fixed.
            Object[] values = value instanceof Object[] ? (Object[]) value : new Object[]{value};
            for (Object v : values) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(encode(entry.getKey())).append('=').append(encode(v == null ? "" : String.valueOf(v)));
            }
        }
        return query.toString();
    }

    /**
     * This uses form encoding, so a space becomes "+". UTF-8 is always supported, so the checked
     * exception is rethrown unchecked.
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * 次のパスの完全URL(絶対URLはそのまま、それ以外は url_root を前に付ける)
     *
     * @return URL
     */
    public String getNextFullUrl() {
        if (nextPath == null || nextPath.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
            return nextPath;
        }
        // If there is no action row, the root is an empty string and the path is returned with
        // nothing added.
        String urlRoot = action == null ? "" : StringUtil.defaultString(action.get("url_root"), "");
        // Avoids adding the root twice: with url_root "/app", "/app/list" is returned as is, while
        // "/list" becomes "/app/list".
        if (!urlRoot.isEmpty() && nextPath.startsWith(urlRoot)) {
            return nextPath;
        }
        return urlRoot + nextPath;
    }

    /** @return テナントID */
    public String getTenantId() {
        return actionValue("tenant_id");
    }

    /** @return アプリケーションID */
    public String getAppId() {
        return actionValue("app_id");
    }

    /** @return アクションID */
    public String getActionId() {
        return actionValue("action_id");
    }

    private String actionValue(String key) {
        // A missing action, key or value gives ""; any other value goes through String.valueOf, so
        // a numeric id becomes its decimal text.
        return action == null || action.get(key) == null ? "" : String.valueOf(action.get(key));
    }

    public Map<String, Object> getAction() {
        return action;
    }

    public void setAction(Map<String, Object> action) {
        this.action = action;
    }

    public HttpSession getSession() {
        return session;
    }

    public void setSession(HttpSession session) {
        this.session = session;
    }

    public Map<String, Object> getInitParams() {
        return initParams;
    }

    public void setInitParams(Map<String, Object> initParams) {
        this.initParams = initParams;
    }

    public Map<String, Object> getRawParams() {
        return rawParams;
    }

    public void setRawParams(Map<String, Object> rawParams) {
        this.rawParams = rawParams;
    }

    public ActionParamMap getParams() {
        // Created on first read, even after setParams(null).
        if (params == null) {
            params = new ActionParamMap();
        }
        return params;
    }

    public void setParams(ActionParamMap params) {
        this.params = params;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }

    public Map<String, Object> getMessages() {
        return messages;
    }

    public void setMessages(Map<String, Object> messages) {
        this.messages = messages;
    }

    public String getResultType() {
        return resultType;
    }

    public void setResultType(String resultType) {
        this.resultType = resultType;
    }

    public String getNextPath() {
        return nextPath;
    }

    public void setNextPath(String nextPath) {
        this.nextPath = nextPath;
    }

    public Map<String, Object> getAfterParams() {
        // Created on first read, so getAfterParamQuery and callers that add entries always get a
        // map.
        if (afterParams == null) {
            afterParams = new HashMap<>();
        }
        return afterParams;
    }

    public void setAfterParams(Map<String, Object> afterParams) {
        this.afterParams = afterParams;
    }
}
