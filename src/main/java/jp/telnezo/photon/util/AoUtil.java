package jp.telnezo.photon.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import jp.telnezo.photon.model.Money;

/**
 * AO(アラジンオフィス)の桁数設定に合わせた数値の丸め・表示形式を扱うユーティリティクラス.<BR>
 * 端数処理区分は {@link Money.FractionDiv}(0:切り捨て、5:四捨五入、9:切り上げ)。
 */
public class AoUtil {

    /**
     * 表示パターン(整数部の書式).
     */
    public static class DispPattern {
        /** カンマなし */
        public static final String PATTERN_NO_COMMA = "0";
        /** 3桁カンマ区切り */
        public static final String PATTERN_1 = "#,##0";
    }

    /**
     * 売上金額(単価×数量)を整数に丸めて返します.
     * @param price 単価
     * @param quantity 数量
     * @param pattern 表示パターン({@link DispPattern})
     * @param digitNum 売上金額の桁数(桁数の判定は呼び出し側で行う)
     * @param fractionDiv 端数処理区分
     * @return 売上金額
     */
    public static String convAoRoundingSalesPrice(String price, String quantity, String pattern, String digitNum,
            String fractionDiv) {
        return convAoRounding(price, quantity, digitNum, "0", fractionDiv, pattern);
    }

    /**
     * 金額を整数に丸めてカンマ区切りで返します.
     * @param price 金額
     * @param digitNum 売上金額の桁数(桁数の判定は呼び出し側で行う)
     * @param fractionDiv 端数処理区分
     * @return 金額
     */
    public static String convAoRoundingSalesPrice(String price, String digitNum, String fractionDiv) {
        return convAoRounding(price, "1", digitNum, "0", fractionDiv, DispPattern.PATTERN_1);
    }

    /**
     * 売上単価を小数点桁数に丸めて返します.
     * @param price 単価
     * @param pattern 表示パターン({@link DispPattern})
     * @param digitNum 単価の桁数(桁数の判定は呼び出し側で行う)
     * @param decimalPointNum 小数点以下桁数
     * @param fractionDiv 端数処理区分
     * @return 売上単価
     */
    public static String convAoRoundingSalesUnitPrice(String price, String pattern, String digitNum,
            String decimalPointNum, String fractionDiv) {
        return convAoRounding(price, "1", digitNum, decimalPointNum, fractionDiv, pattern);
    }

    /**
     * 値×乗数を小数点以下桁数に丸め、表示パターンで整形します.<BR>
     * 数値でない値はそのまま返します。小数点以下桁数が数値でなければ0桁とします。
     * @param value 値
     * @param multiplier 乗数(通常"1")
     * @param digitNum 整数部の桁数(桁数の判定は呼び出し側で行う)
     * @param decimalPointNum 小数点以下桁数
     * @param fractionDiv 端数処理区分
     * @param pattern 表示パターン({@link DispPattern})
     * @return 整形後の値
     */
    public static String convAoRounding(String value, String multiplier, String digitNum, String decimalPointNum,
            String fractionDiv, String pattern) {
        String val = StringUtil.defaultString(value, "").replace(",", "").trim();
        String mul = StringUtil.defaultString(multiplier, "").replace(",", "").trim();
        if (!CheckUtil.isBigDecimal(val) || !CheckUtil.isBigDecimal(mul)) {
            return value;
        }
        int scale = StringUtil.toInteger(decimalPointNum, 0);
        BigDecimal result = new BigDecimal(val).multiply(new BigDecimal(mul)).setScale(scale, toRoundingMode(fractionDiv));
        DecimalFormat df = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.JAPAN));
        df.setMinimumFractionDigits(scale);
        df.setMaximumFractionDigits(scale);
        return df.format(result);
    }

    /**
     * 数値文字列を3桁カンマ区切りにします(小数部はそのまま).
     * @param value 数値文字列(例: 999.99)
     * @return カンマ区切りの文字列(例: 999.99、9,999)
     */
    public static String convDecimalFormat(String value) {
        BigDecimal bd = new BigDecimal(value);
        DecimalFormat df = new DecimalFormat(DispPattern.PATTERN_1, DecimalFormatSymbols.getInstance(Locale.JAPAN));
        df.setMinimumFractionDigits(Math.max(bd.scale(), 0));
        df.setMaximumFractionDigits(Math.max(bd.scale(), 0));
        return df.format(bd);
    }

    /**
     * 端数処理区分を丸めモードに変換します(不明な区分は切り捨て).
     */
    private static RoundingMode toRoundingMode(String fractionDiv) {
        if (Money.FractionDiv.HALF_UP.equals(fractionDiv)) {
            return RoundingMode.HALF_UP;
        } else if (Money.FractionDiv.UP.equals(fractionDiv)) {
            return RoundingMode.UP;
        }
        return RoundingMode.DOWN;
    }
}
