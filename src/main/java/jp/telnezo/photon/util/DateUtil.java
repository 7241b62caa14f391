/*
 * Formats the current time or epoch milliseconds as text, and parses date-time text into
 * java.sql.Timestamp, returning null instead of throwing. Both formatters use the JVM default time
 * zone.
 */
package jp.telnezo.photon.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日付に関するユーティリティクラス.
 */
public class DateUtil {

    /**
     * 現在日時を数字のみ(yyyyMMddHHmmssSSS)で返します.
     * @return 現在日時
     */
    public static String getYYYYMMDDHHMIMS() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }

    /**
     * 日時文字列をTimestampに変換します.<BR>
     * yyyy-MM-dd HH:mm:ss[.f]、yyyy/MM/dd、ISO形式(T区切り)、日付のみを受け付けます。
     * @param str 日時文字列
     * @return Timestamp(空または変換できない場合はnull)
     */
    public static Timestamp toSqlTimestamp(String str) {
        if (CheckUtil.isEmpty(str)) {
            return null;
        }
        // Slashes become dashes and the ISO "T" becomes a space, so yyyy/MM/dd and
        // yyyy-MM-ddTHH:mm:ss both reach the form Timestamp.valueOf reads.
        String s = str.trim().replace('/', '-').replace('T', ' ');
        // Ten characters means a date only, such as yyyy-MM-dd, so midnight is appended.
        if (s.length() == 10) {
            s = s + " 00:00:00";
        }
        try {
            return Timestamp.valueOf(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * エポックミリ秒を yyyy/MM/dd HH:mm:ss 形式にします.
     * @param time エポックミリ秒
     * @return 日時文字列(nullの場合は空文字)
     */
    public static String formatDate(Long time) {
        return time == null ? "" : new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(time));
    }
}
