package jp.telnezo.photon.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * 値の判定に関するユーティリティクラス.
 */
public class CheckUtil {

    /** 英字 */
    private static final String ALPHA = ".*[a-zA-Z].*";
    /** 英小文字 */
    private static final String LOWER = ".*[a-z].*";
    /** 英大文字 */
    private static final String UPPER = ".*[A-Z].*";
    /** 数字 */
    private static final String NUM = ".*[0-9].*";
    /** 記号(半角スペースを除く半角記号) */
    private static final String SIGN = ".*[!-/:-@\\[-`{-~].*";
    /** 半角英数字のみ */
    private static final String ALPHA_NUM_ONLY = "^[a-zA-Z0-9]+$";
    /** 半角英数字記号のみ(スペースなし) */
    private static final String ALPHA_NUM_SIGN_ONLY = "^[!-~]+$";

    /**
     * 文字列がnullまたは空文字か判定します.
     * @param str 対象文字列
     * @return nullまたは空文字ならtrue
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * オブジェクトが空か判定します.<BR>
     * null、空文字、要素のない配列・Collection・Mapを空とします。
     * @param obj 対象オブジェクト
     * @return 空ならtrue
     */
    public static boolean isBlankObject(Object obj) {
        if (obj == null) {
            return true;
        } else if (obj instanceof String) {
            return ((String) obj).isEmpty();
        } else if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        } else if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        } else if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        return false;
    }

    /**
     * 文字列がDouble型に変換できるか判定します.
     * @param str 対象文字列
     * @return 変換できればtrue
     */
    public static boolean isDouble(String str) {
        if (str == null) {
            return false;
        }
        try {
            double d = Double.parseDouble(str);
            return !Double.isNaN(d) && !Double.isInfinite(d);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 文字列がBigDecimal型に変換できるか判定します.
     * @param str 対象文字列
     * @return 変換できればtrue
     */
    public static boolean isBigDecimal(String str) {
        if (str == null) {
            return false;
        }
        try {
            new BigDecimal(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 半角英字のみか判定します.
     * @param str 対象文字列
     * @return 半角英字のみならtrue
     */
    public static boolean isAlphaCheck(String str) {
        return str != null && str.matches("^[a-zA-Z]+$");
    }

    /**
     * 半角英数字のみか判定します.
     * @param str 対象文字列
     * @return 半角英数字のみならtrue
     */
    public static boolean isAlphaNumCheck(String str) {
        return str != null && str.matches(ALPHA_NUM_ONLY);
    }

    /**
     * 半角英数字のみで、英字・数字を共に含むか判定します.
     * @param str 対象文字列
     * @return 条件を満たせばtrue
     */
    public static boolean isAlphaNumCheckAll(String str) {
        return isAlphaNumCheck(str) && str.matches(ALPHA) && str.matches(NUM);
    }

    /**
     * 半角英数字のみで、英小文字・英大文字・数字を全て含むか判定します.
     * @param str 対象文字列
     * @return 条件を満たせばtrue
     */
    public static boolean isAlphaSizeNumCheckAll(String str) {
        return isAlphaNumCheck(str) && str.matches(LOWER) && str.matches(UPPER) && str.matches(NUM);
    }

    /**
     * 半角英数字記号のみ(スペース不可)か判定します.
     * @param str 対象文字列
     * @return 条件を満たせばtrue
     */
    public static boolean isAlphaNumSignCheckWithoutSpace(String str) {
        return str != null && str.matches(ALPHA_NUM_SIGN_ONLY);
    }

    /**
     * 半角英数字記号のみで、英字・数字・記号を全て含むか判定します.
     * @param str 対象文字列
     * @return 条件を満たせばtrue
     */
    public static boolean isAlphaNumSignCheckAll(String str) {
        return isAlphaNumSignCheckWithoutSpace(str) && str.matches(ALPHA) && str.matches(NUM) && str.matches(SIGN);
    }

    /**
     * 半角英数字記号のみで、英小文字・英大文字・数字・記号を全て含むか判定します.
     * @param str 対象文字列
     * @return 条件を満たせばtrue
     */
    public static boolean isAlphaSizeNumSignCheckAll(String str) {
        return isAlphaNumSignCheckAll(str) && str.matches(LOWER) && str.matches(UPPER);
    }
}
