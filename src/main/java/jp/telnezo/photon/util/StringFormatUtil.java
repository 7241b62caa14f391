package jp.telnezo.photon.util;

/**
 * 文字列を種別に応じて整形するユーティリティクラス.
 */
public class StringFormatUtil {

    /** 整形種別: 数値の3桁カンマ区切り */
    public static final String TYPE_COMMA = "comma";

    /**
     * 値を整形種別に応じて整形します.<BR>
     * 種別が空・未知、または数値でない値はそのまま返します。
     * @param type 整形種別
     * @param value 値
     * @return 整形後の値
     */
    public static String formatByType(String type, String value) {
        if (TYPE_COMMA.equals(type) && CheckUtil.isBigDecimal(value)) {
            return AoUtil.convDecimalFormat(value);
        }
        return value;
    }
}
