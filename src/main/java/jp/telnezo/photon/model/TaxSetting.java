/*
 * Reads a tax-rate column from a settings row into a read-only Double, for example 0.08 for eight
 * percent.
 */
package jp.telnezo.photon.model;

import java.util.Map;

import jp.telnezo.photon.util.StringUtil;

/**
 * 消費税設定
 */
public class TaxSetting {

    /**
     * 税率（0.08 など）
     */
    private Double taxRate;

    /**
     * @return taxRate
     */
    public Double getTaxRate() {
        return taxRate;
    }

    /**
     * 消費税設定インスタンス生成
     * @param map 税設定のレコード
     * @return インスタンス
     */
    public static TaxSetting valueOf(Map<String, Object> map) {
        TaxSetting setting = new TaxSetting();
        // The fallback is null, so a missing or unparsable rate comes back as null instead of
        // zero; the row map itself must not be null.
        setting.taxRate = StringUtil.toDouble(StringUtil.defaultString(map.get("tax_rate")), null);
        return setting;
    }
}
