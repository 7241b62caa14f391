/*
 * Helpers for building Doma SQL parameters and post-processing PostgreSQL query results. Each
 * parameter is a {type:"static", val:value} map made by toSubMap, so ParamUtil later returns val
 * as it is. The create...Params methods gather such maps under the names the SQL templates refer
 * to. convertDbValues rewrites fetched rows in place, turning jsonb and array columns into Java
 * collections. escapeSqlString prepares text to be embedded in dollar-quoted SQL.
 */
package jp.telnezo.photon.util;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.model.Banner;
import jp.telnezo.photon.model.Publishing;

import org.postgresql.jdbc4.Jdbc4Array;
import org.postgresql.util.PGobject;

/**
 * SQL実行に関するユーティリティクラス.
 */
public class SQLUtil {

    /** ログイン中の管理者ユーザ名のDTOキー */
    public static final String LOGIN_ADMIN_USER_NAME_KEY = "got_session_admin.adminUserForm.user_name";

    /**
     * 値を固定値のSQLパラメータ {type:"static", val:値} にします.
     * @param val 値
     * @return SQLパラメータ
     */
    public static Map<String, Object> toSubMap(String val) {
        // The static type tells ParamUtil to use val directly instead of looking it up in the
        // request or the DTO.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("type", "static");
        map.put("val", val);
        return map;
    }

    /**
     * 現在日時を yyyy-MM-dd HH:mm:ss.SSS 形式で返します.
     * @return 現在日時
     */
    public static String getNowDatetime() {
        // Millisecond precision in this format can be read back by Timestamp.valueOf.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Timestamp(System.currentTimeMillis()));
    }

    /**
     * ログイン中の管理者ユーザ名を返します(未ログインは空文字).
     * @param dto アクションDTO
     * @return 管理者ユーザ名
     */
    public static String getLoginAdminUserName(ActionDto dto) {
        // The key is a dotted DTO path, and a missing value gives the empty string.
        return StringUtil.defaultString(dto.get(LOGIN_ADMIN_USER_NAME_KEY), "");
    }

    /**
     * SQLの検索結果を変換します(jsonb→Map/List、配列→List).
     * @param list 検索結果(直接書き換えます)
     */
    public static void convertDbValues(List<Map<String, Object>> list) {
        if (list == null) {
            return;
        }
        // Rows are changed through entry.setValue, so the row maps must allow that; keys and row
        // order stay the same.
        for (Map<String, Object> row : list) {
            for (Map.Entry<String, Object> e : row.entrySet()) {
                Object val = e.getValue();
                // jsonb text that starts with "[" becomes a List and text that starts with "{"
                // becomes a Map. Any other jsonb value, such as a number, a string or a null,
                // stays a PGobject.
                if (val instanceof PGobject && "jsonb".equalsIgnoreCase(((PGobject) val).getType())) {
                    String json = ((PGobject) val).getValue();
                    if (json != null && json.trim().startsWith("[")) {
                        e.setValue(JsonUtil.jsonToList(json));
                    } else if (json != null && json.trim().startsWith("{")) {
                        e.setValue(JsonUtil.jsonToMap(json));
                    }
                } else if (val instanceof Jdbc4Array) {
                    try {
                        e.setValue(ArrayUtil.asList((Object[]) ((Jdbc4Array) val).getArray()));
                    } catch (SQLException ex) {
                        throw new IllegalStateException("配列の値を取得できません: " + e.getKey(), ex);
                    }
                }
            }
        }
    }

    /**
     * $$…$$ で囲んだSQLの文字列に埋め込む値をエスケープします.
     * $ と、Domaの埋め込み変数が受け付けない ' ; -- /* の文字は $$||chr(n)||$$ で連結します.
     * @param str 対象文字列
     * @return エスケープ後の文字列
     */
    public static String escapeSqlString(String str) {
        StringBuilder sb = new StringBuilder();
        // A null input yields an empty string.
        for (int i = 0; str != null && i < str.length(); i++) {
            char c = str.charAt(i);
            // At the last character the lookahead is a space, so a trailing lone "-" or "/" is
            // kept as it is.
            char next = i + 1 < str.length() ? str.charAt(i + 1) : ' ';
            if (c == '$' || c == '\'' || c == ';' || (c == '-' && next == '-') || (c == '/' && next == '*')) {
                // Closing the dollar quote, concatenating chr of the character code and reopening
                // the quote keeps the character's value while keeping the raw character out of the
                // SQL text.
                sb.append("$$||chr(").append((int) c).append(")||$$");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * バナー情報登録・更新用のSQLパラメータを作成します.
     * @param tenantId テナントID
     * @param banner バナー情報
     * @param isNew 新規登録ならtrue(登録者情報も設定)
     * @return SQLパラメータ
     */
    public static HashMap<String, Object> createBannerInfoParams(String tenantId, Banner banner, boolean isNew) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("tenantId", toSubMap(tenantId));
        params.put("bannerId", toSubMap(StringUtil.defaultString(banner.getBannerId())));
        params.put("bannerImage", toSubMap(banner.getBannerImage()));
        params.put("startDate", toSubMap(banner.getStartDate()));
        params.put("endDate", toSubMap(banner.getEndDate()));
        params.put("updateUserName", toSubMap(banner.getUpdateUserName()));
        params.put("updateDatetime", toSubMap(banner.getUpdateDatetime()));
        params.put("updateDiv", toSubMap(StringUtil.defaultString(banner.getUpdateDiv())));
        // Only a new banner gets the insert* keys; an update's map carries just the update* fields
        // and the keys.
        if (isNew) {
            params.put("insertUserName", toSubMap(banner.getInsertUserName()));
            params.put("insertDatetime", toSubMap(banner.getInsertDatetime()));
            params.put("insertDiv", toSubMap(StringUtil.defaultString(banner.getInsertDiv())));
        }
        return params;
    }

    /**
     * 公開設定登録用のSQLパラメータを作成します.
     * @param tenantId テナントID
     * @param pub 公開設定
     * @param procDiv 処理区分(例: banner)
     * @return SQLパラメータ
     */
    public static HashMap<String, Object> createInsertPubParams(String tenantId, Publishing pub, String procDiv) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("tenantId", toSubMap(tenantId));
        params.put("procDiv", toSubMap(procDiv));
        // Unlike the banner map, this one always carries both insert* and update* fields, because
        // it is used only for inserts.
        params.put("id", toSubMap(StringUtil.defaultString(pub.getId())));
        params.put("userCategoryNum", toSubMap(StringUtil.defaultString(pub.getUserCategoryNum())));
        params.put("userCategoryNumRen", toSubMap(StringUtil.defaultString(pub.getUserCategoryNumRen())));
        params.put("userCategoryCd", toSubMap(pub.getUserCategoryCd()));
        params.put("userCd", toSubMap(pub.getUserCd()));
        params.put("updateUserName", toSubMap(pub.getUpdateUserName()));
        params.put("updateDatetime", toSubMap(pub.getUpdateDatetime()));
        params.put("updateDiv", toSubMap(StringUtil.defaultString(pub.getUpdateDiv())));
        params.put("insertUserName", toSubMap(pub.getInsertUserName()));
        params.put("insertDatetime", toSubMap(pub.getInsertDatetime()));
        params.put("insertDiv", toSubMap(StringUtil.defaultString(pub.getInsertDiv())));
        return params;
    }

    /**
     * システム設定更新用のSQLパラメータを作成します.
     * @param tenantId テナントID
     * @param id 設定ID
     * @param note 設定値
     * @param nowDatetime 更新日時
     * @param userName 更新者名
     * @return SQLパラメータ
     */
    public static HashMap<String, Object> createUpdateSystemSettingParams(String tenantId, String id, String note,
            String nowDatetime, String userName) {
        // Every value is wrapped by toSubMap, so the update SQL receives each of these strings as
        // it is.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("tenantId", toSubMap(tenantId));
        params.put("id", toSubMap(id));
        params.put("note", toSubMap(note));
        params.put("updateDatetime", toSubMap(nowDatetime));
        params.put("updateUserName", toSubMap(userName));
        return params;
    }
}
