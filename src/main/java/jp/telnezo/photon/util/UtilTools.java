package jp.telnezo.photon.util;

import java.math.BigDecimal;

/**
 * 汎用ユーティリティクラス.
 */
public class UtilTools {

    /**
     * 文字列がnullまたは空文字か判定します.
     * @param str 対象文字列
     * @return nullまたは空文字ならtrue
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 数値文字列同士を加算します(null、"null"、空文字は0とみなす).
     * @param a 数値文字列
     * @param b 数値文字列
     * @return 加算結果
     */
    public static String addBigDecimal(String a, String b) {
        return toBigDecimal(a).add(toBigDecimal(b)).toPlainString();
    }

    /**
     * 数値文字列同士を乗算します(null、"null"、空文字は0とみなす).
     * @param a 数値文字列
     * @param b 数値文字列
     * @return 乗算結果
     */
    public static String multiplyBigDecimal(String a, String b) {
        return toBigDecimal(a).multiply(toBigDecimal(b)).toPlainString();
    }

    private static BigDecimal toBigDecimal(String str) {
        if (isEmpty(str) || "null".equals(str)) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(str.replace(",", "").trim());
    }
}
