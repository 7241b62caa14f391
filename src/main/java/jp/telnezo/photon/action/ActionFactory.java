/*
 * Finds action rows through MetaObjectDao and turns a request into the "_init.*" parameter map.
 * Each lookup runs its DAO query in the shared Doma transaction manager, converts the rows with
 * SQLUtil and keeps only the first row. The getInitParams overloads build on one another: the
 * (url, action) form adds the URL, the ids and the path variables, and the other two forms add
 * request addresses or caller entries on top. getFookActions groups the module lists of hook rows
 * by their fook_method value.
 */
package jp.telnezo.photon.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dao.MetaObjectDao;
import jp.telnezo.photon.dao.MetaObjectDaoImpl;
import jp.telnezo.photon.util.SQLUtil;
import jp.telnezo.photon.util.StringUtil;

/**
 * アクション設定(action テーブルの行)を読み込む
 */
public class ActionFactory {

    /** URLパターン内のパス変数 {name} */
    private static final Pattern PATH_VARIABLE = Pattern.compile("\\{([^}/]+)\\}");

    /** DAO */
    private final MetaObjectDao dao = new MetaObjectDaoImpl();

    /**
     * @return 新しいインスタンス
     */
    public static ActionFactory newInstance() {
        return new ActionFactory();
    }

    /**
     * リクエストURLに一致するアクション設定を取得する
     *
     * @param url リクエストURL
     * @return アクション設定(無ければ null)
     */
    public Map<String, Object> getActionSetting(String url) {
        // Passes false as the error flag and returns null when no row matches.
        return first(() -> dao.selectActionByURL(url, false));
    }

    /**
     * エラー画面用に、URLが属するテナント・アプリケーションのアクション設定を取得する
     *
     * @param url リクエストURL
     * @param isError エラー時の緩い一致
     * @return アクション設定(無ければ空の Map)
     */
    public Map<String, Object> getActionSetting(String url, boolean isError) {
        Map<String, Object> action = first(() -> dao.selectActionByURL(url, isError));
        // A miss gives a new empty HashMap instead of null, so callers can read keys without a
        // null check.
        return action == null ? new HashMap<>() : action;
    }

    /**
     * テナント・アプリケーション・URLパターンでアクション設定を取得する
     *
     * @param tenantId テナントID
     * @param appId アプリケーションID
     * @param urlPattern URLパターン
     * @return アクション設定(無ければ null)
     */
    public Map<String, Object> getActionSetting(String tenantId, String appId, String urlPattern) {
        return first(() -> dao.selectActionByUrlPattern(tenantId, appId, urlPattern));
    }

    /**
     * Shared by all three lookups. It returns row 0, or null for an empty result, and drops any
     * further rows.
     */
    private Map<String, Object> first(Supplier<List<Map<String, Object>>> query) {
        // required() joins a running transaction, or starts one and commits it when the query
        // returns.
        List<Map<String, Object>> rows = DomaConfig.singleton().getTransactionManager().required(query);
        SQLUtil.convertDbValues(rows);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * URL連結パラメータを取得する
     *
     * @param url リクエストURL
     * @param action アクション設定
     * @param init 追加する URL連結パラメータ
     * @return _init.* の値(文字列)
     */
    public Map<String, Object> getInitParams(String url, Map<String, Object> action, Map<String, Object> init) {
        // The init entries are put last, so they replace any computed key with the same name.
        Map<String, Object> params = getInitParams(url, action);
        params.putAll(init);
        return params;
    }

    /**
     * URL連結パラメータを取得する(リモートアドレス・ホストを含む)
     *
     * @param request リクエスト
     * @param action アクション設定
     * @return _init.* の値(文字列)
     */
    public Map<String, Object> getInitParams(HttpServletRequest request, Map<String, Object> action) {
        // getRequestURL has no query string, so path variables are matched against scheme, host
        // and path only.
        Map<String, Object> params = getInitParams(request.getRequestURL().toString(), action);
        // These are put after the path variables, so a pattern variable named remote_address or
        // remote_host is overwritten here.
        params.put("_init.remote_address", request.getRemoteAddr());
        params.put("_init.remote_host", request.getRemoteHost());
        return params;
    }

    /**
     * URL連結パラメータを取得する: _init.url, _init.tenant_id, _init.app_id, _init.action_id と
     * URLパターンのパス変数 {name} の値(_init.name)
     *
     * @param url リクエストURL
     * @param action アクション設定
     * @return _init.* の値(文字列)
     */
    public Map<String, Object> getInitParams(String url, Map<String, Object> action) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("_init.url", StringUtil.defaultString(url, ""));
        if (action == null) {
            return params;
        }
        for (String key : new String[]{"tenant_id", "app_id", "action_id"}) {
            params.put("_init." + key, StringUtil.defaultString(action.get(key), ""));
        }
        // A missing root or pattern counts as an empty string.
        String pattern = StringUtil.defaultString(action.get("url_root"), "") + StringUtil.defaultString(action.get("url_pattern"), "");
        List<String> names = new ArrayList<>();
        // Names are kept in order of appearance, so name i pairs with capture group i+1.
        Matcher nameMatcher = PATH_VARIABLE.matcher(pattern);
        while (nameMatcher.find()) {
            names.add(nameMatcher.group(1));
        }
        Matcher values = Pattern.compile(PATH_VARIABLE.matcher(Pattern.quote(pattern)).replaceAll("\\\\E([^/]+)\\\\Q") + "$")
                .matcher(StringUtil.defaultString(url, ""));
        // If there are no variables, or the URL does not fit the pattern, no path entries are
        // added.
        if (!names.isEmpty() && values.find()) {
            for (int i = 0; i < names.size(); i++) {
                params.put("_init." + names.get(i), values.group(i + 1));
            }
        }
        return params;
    }

    /**
     * フックアクションのモジュールをフック名(before_process_modules / after_process_modules)ごとに取得する
     *
     * @param tenantId テナントID
     * @param appId アプリケーションID
     * @return フック名 → モジュール設定のリスト
     */
    @SuppressWarnings("unchecked")
    public Map<String, List<Map<String, Object>>> getFookActions(String tenantId, String appId) {
        List<Map<String, Object>> rows = DomaConfig.singleton().getTransactionManager()
                .required(() -> dao.selectFookActions(tenantId, appId));
        SQLUtil.convertDbValues(rows);
        Map<String, List<Map<String, Object>>> fookActions = new HashMap<>();
        for (Map<String, Object> row : rows) {
            // String.valueOf turns a null fook_method into the key "null". Modules of rows with
            // the same hook name are appended to one list in row order.
            fookActions.computeIfAbsent(String.valueOf(row.get("fook_method")), k -> new ArrayList<>())
                    .addAll((List<Map<String, Object>>) row.get("modules"));
        }
        return fookActions;
    }
}
