/*
 * Read-only digit-count settings, filled only through valueOf because the class has getters but no
 * setters. valueOf reads each of the eleven setting names from the map and unwraps its nested
 * "value" entry into a string through value(). A field stays null when its entry is absent or is
 * not a map. All values stay strings; no count is parsed or range-checked here.
 */
package jp.telnezo.photon.model;

import java.util.Map;

import jp.telnezo.photon.util.StringUtil;

/**
 * AO（アラジンオフィス）桁数設定。
 * <p>common.aladdinsetting（設定名 → {value}）から作成する。設定名はプロパティ名と同じ。</p>
 */
public class AoSetting {

    /**
     * 販売数量 整数部桁数
     */
    private String salesQuantityDigitNum;

    /**
     * 販売数量 小数部桁数
     */
    private String salesQuantityDecimalPointNum;

    /**
     * 販売単価 整数部桁数
     */
    private String salesUnitPriceDigitNum;

    /**
     * 販売単価 小数部桁数
     */
    private String salesUnitPriceDecimalPointNum;

    /**
     * 販売金額 整数部桁数
     */
    private String salesPriceDigitNum;

    /**
     * 在庫数量 整数部桁数
     */
    private String stockQuantityDigitNum;

    /**
     * 在庫数量 小数部桁数
     */
    private String stockQuantityDecimalPointNum;

    /**
     * 入数 整数部桁数
     */
    private String unitQuantityDigitNum;

    /**
     * 入数 小数部桁数
     */
    private String unitQuantityDecimalPointNum;

    /**
     * ケース数 整数部桁数
     */
    private String caseQuantityDigitNum;

    /**
     * ケース数 小数部桁数
     */
    private String caseQuantityDecimalPointNum;

    /**
     * Like every getter here, this returns null when its setting was missing or malformed.
     */
    public String getSalesQuantityDigitNum() {
        return salesQuantityDigitNum;
    }

    public String getSalesQuantityDecimalPointNum() {
        return salesQuantityDecimalPointNum;
    }

    public String getSalesUnitPriceDigitNum() {
        return salesUnitPriceDigitNum;
    }

    public String getSalesUnitPriceDecimalPointNum() {
        return salesUnitPriceDecimalPointNum;
    }

    /**
     * Read by CartItem.getSubTotalPriceFormat as the digit count for the subtotal.
     */
    public String getSalesPriceDigitNum() {
        return salesPriceDigitNum;
    }

    public String getStockQuantityDigitNum() {
        return stockQuantityDigitNum;
    }

    public String getStockQuantityDecimalPointNum() {
        return stockQuantityDecimalPointNum;
    }

    public String getUnitQuantityDigitNum() {
        return unitQuantityDigitNum;
    }

    public String getUnitQuantityDecimalPointNum() {
        return unitQuantityDecimalPointNum;
    }

    public String getCaseQuantityDigitNum() {
        return caseQuantityDigitNum;
    }

    public String getCaseQuantityDecimalPointNum() {
        return caseQuantityDecimalPointNum;
    }

    /**
     * AO設定インスタンス生成
     * @param map 設定名 → {value} の Map
     * @return インスタンス
     */
    public static AoSetting valueOf(Map<String, Object> map) {
        // Keys are literal strings equal to the field names, so renaming a field does not change
        // which setting is read.
        AoSetting setting = new AoSetting();
        setting.salesQuantityDigitNum = value(map, "salesQuantityDigitNum");
        setting.salesQuantityDecimalPointNum = value(map, "salesQuantityDecimalPointNum");
        setting.salesUnitPriceDigitNum = value(map, "salesUnitPriceDigitNum");
        setting.salesUnitPriceDecimalPointNum = value(map, "salesUnitPriceDecimalPointNum");
        setting.salesPriceDigitNum = value(map, "salesPriceDigitNum");
        setting.stockQuantityDigitNum = value(map, "stockQuantityDigitNum");
        setting.stockQuantityDecimalPointNum = value(map, "stockQuantityDecimalPointNum");
        setting.unitQuantityDigitNum = value(map, "unitQuantityDigitNum");
        setting.unitQuantityDecimalPointNum = value(map, "unitQuantityDecimalPointNum");
        setting.caseQuantityDigitNum = value(map, "caseQuantityDigitNum");
        setting.caseQuantityDecimalPointNum = value(map, "caseQuantityDecimalPointNum");
        return setting;
    }

    @SuppressWarnings("unchecked")
    private static String value(Map<String, Object> map, String name) {
        // Example: {"salesPriceDigitNum": {"value": 9}} gives 9 passed through
        // StringUtil.defaultString, while {"salesPriceDigitNum": "9"} gives null because the entry
        // is not a Map.
        Object setting = map.get(name);
        return (setting instanceof Map) ? StringUtil.defaultString(((Map<String, Object>) setting).get("value")) : null;
    }
}
