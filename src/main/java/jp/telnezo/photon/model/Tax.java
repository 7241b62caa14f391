/*
 * Computes the tax portion of a price from string inputs and holds the code constants used to
 * choose how. taxCalcPrice cleans the price, maps the fraction-digit code to a BigDecimal scale,
 * then picks a formula by the tax-division code and a rounding mode by the fraction-division code.
 * The nested classes pair each code with a display label in insertion-ordered maps. TaxCalcDiv and
 * TaxExemptDiv only declare codes.
 */
package jp.telnezo.photon.model;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

import jp.telnezo.photon.util.CheckUtil;

public class Tax {

    /**
     * 消費税計算するメソッドになります.
     *
     * @param price 価格
     * @param tax 消費税率（0.05：消費税率5％の場合、０．０８：消費税率8%の場合）
     * @param div 税区分（１：税抜、２：税込）
     * @param fractionDiv 端数区分（０：切り捨て 、５：四捨五入、９：切り上げ）
     * @param fractionDigit 端数桁（０：円未満、１：十円未満、２：百円未満）
     * @return String 計算済み価格 小数点端数処理済み
     */
    public static String taxCalcPrice(String price, String tax, String div, String fractionDiv, String fractionDigit) {

        // 数値以外は「０」に置き換え
        price = price.replace(",", "");
        // A null price would already have thrown NullPointerException at the replace call; a
        // non-numeric one becomes "0" and yields a tax of zero.
        if (!CheckUtil.isDouble(price)) {
            price = "0";
        }
        // Trimming happens after the numeric check, so the BigDecimal constructor below only ever
        // sees the trimmed text.
        price = price.trim();

        // An unrecognised fractionDigit keeps scale 0, the same as rounding to whole yen.
        Integer digit = 0;

        // 端数桁ごとに小数点整理
        if (TaxFractionDigitsDiv.ONE_YEN.equals(fractionDigit)) {
            digit = 0;
        } else if (TaxFractionDigitsDiv.TEN_YEN.equals(fractionDigit)) {
            digit = -1;
        } else if (TaxFractionDigitsDiv.HUNDRED_YEN.equals(fractionDigit)) {
            digit = -2;
        }

        // Negative scales round to the left of the decimal point: -1 rounds to tens and -2 to
        // hundreds.
        BigDecimal bdPrice = new BigDecimal(price);
        // The rate is not cleaned like the price, so a null rate throws NullPointerException and a
        // non-numeric one throws NumberFormatException.
        BigDecimal bdTaxRate = new BigDecimal(tax);
        // For a rate of 0.08 this divisor is 1.08.
        BigDecimal bdTaxRatePlusOne = bdTaxRate.add(new BigDecimal("1.00")); // 税率に1を加算

        BigDecimal bdResult = null;

        // 端数区分による計算＋小数点整理
        if (TaxDiv.EXCLUDING.equals(div)) { // 税抜きの場合
            if (Money.FractionDiv.DOWN.equals(fractionDiv)) { // 切り捨て処理
                // Tax-exclusive case returns only price times rate, not the total; e.g. 1234 at
                // 0.08 is 98.72, and with scale -1 and ROUND_HALF_UP that becomes 100.
                bdResult = bdPrice.multiply(bdTaxRate).setScale(digit, BigDecimal.ROUND_DOWN);
            } else if (Money.FractionDiv.HALF_UP.equals(fractionDiv)) { // 四捨五入

                bdResult = bdPrice.multiply(bdTaxRate).setScale(digit, BigDecimal.ROUND_HALF_UP);
            } else if (Money.FractionDiv.UP.equals(fractionDiv)) {
                bdResult = bdPrice.multiply(bdTaxRate).setScale(digit, BigDecimal.ROUND_UP);
            }
        } else if (TaxDiv.INCLUDING.equals(div)) { // 税込みの場合
            if (Money.FractionDiv.DOWN.equals(fractionDiv)) { // 切り捨て処理
                // Tax-inclusive case extracts the tax already inside the price: 1080 at 0.08 gives
                // 86.40 divided by 1.08, which is 80 at scale 0.
                bdResult = bdPrice.multiply(bdTaxRate).divide(bdTaxRatePlusOne, digit,
                        BigDecimal.ROUND_DOWN);
            } else if (Money.FractionDiv.HALF_UP.equals(fractionDiv)) { // 四捨五入
                bdResult = bdPrice.multiply(bdTaxRate).divide(bdTaxRatePlusOne, digit,
                        BigDecimal.ROUND_HALF_UP);
            } else if (Money.FractionDiv.UP.equals(fractionDiv)) {
                bdResult = bdPrice.multiply(bdTaxRate).divide(bdTaxRatePlusOne, digit, BigDecimal.ROUND_UP);
            }

        }

        // Null is returned when div or fractionDiv matches no known code. toPlainString keeps a
        // negative-scale result such as 1E+2 printed as "100".
        return (bdResult != null) ? bdResult.toPlainString() : null;
    }

    /**
     * TAX_DIV_MAP lists EXCLUDING before INCLUDING; taxCalcPrice compares div against these two
     * codes.
     */
    public static class TaxDiv {
        public static final String EXCLUDING = "1"; // 税抜き

        public static final String INCLUDING = "2"; // 税込み

        public static final LinkedHashMap<String, String> TAX_DIV_MAP = new LinkedHashMap<String, String>();

        static {
            TAX_DIV_MAP.put(EXCLUDING, "税抜");
            TAX_DIV_MAP.put(INCLUDING, "税込");

        }
    }

    /**
     * These codes map to scales 0, -1 and -2 in taxCalcPrice.
     */
    public static class TaxFractionDigitsDiv {
        public static final String ONE_YEN = "0"; // 円未満

        public static final String TEN_YEN = "1"; // 十円未満

        public static final String HUNDRED_YEN = "2"; // 百円未満

        public static final LinkedHashMap<String, String> TAX_FRACTION_DIGITS_DIV_MAP = new LinkedHashMap<String, String>();

        static {

            TAX_FRACTION_DIGITS_DIV_MAP.put(ONE_YEN, "円未満");
            TAX_FRACTION_DIGITS_DIV_MAP.put(TEN_YEN, "十円未満");
            TAX_FRACTION_DIGITS_DIV_MAP.put(HUNDRED_YEN, "百円未満");
        }
    }

    /**
     * Codes and labels only; taxCalcPrice does not read them.
     */
    public static class TaxCalcDiv {
        public static final String ORDER_DETAIL = "1";
        public static final String ORDER_TOTAL = "2";
        public static final String CLAIM_TOTAL = "3";

        public static final String OUT_OF_TARGET = "9";

        public static final LinkedHashMap<String, String> TAX_CALC_DIV_MAP = new LinkedHashMap<String, String>();

        static {
            TAX_CALC_DIV_MAP.put(ORDER_DETAIL, "伝票明細");
            TAX_CALC_DIV_MAP.put(ORDER_TOTAL, "伝票合計");
            TAX_CALC_DIV_MAP.put(CLAIM_TOTAL, "請求合計");
            TAX_CALC_DIV_MAP.put(OUT_OF_TARGET, "対象外");
        }
    }

    /**
     * Exempt flag codes with no label map, unlike the other nested classes.
     */
    public static class TaxExemptDiv {
        public static final String OFF = "0";
        public static final String ON = "1";
    }
}
