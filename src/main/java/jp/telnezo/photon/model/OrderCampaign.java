/*
 * Reads one campaign row into three BigDecimal values: the discount rate in percent, the lowest
 * order amount the discount applies to, and a fixed discount amount. The object is read-only after
 * valueOf, because it has getters only.
 */
package jp.telnezo.photon.model;

import java.math.BigDecimal;
import java.util.Map;

import jp.telnezo.photon.util.StringUtil;

/**
 * Web注文キャンペーン
 */
public class OrderCampaign {

    /**
     * 割引率（%）
     */
    private BigDecimal discountRate;
    /**
     * 割引対象の注文金額（下限）
     */
    private BigDecimal discountAmountBorder;
    /**
     * 固定割引額
     */
    private BigDecimal fixedDiscountPrice;

    public BigDecimal getDiscountRate() {
        return discountRate;
    }

    public BigDecimal getDiscountAmountBorder() {
        return discountAmountBorder;
    }

    public BigDecimal getFixedDiscountPrice() {
        return fixedDiscountPrice;
    }

    /**
     * Web注文キャンペーンインスタンス生成
     * @param map キャンペーンのレコード
     * @return インスタンス
     */
    public static OrderCampaign valueOf(Map<String, Object> map) {
        OrderCampaign campaign = new OrderCampaign();
        // The rate falls back to null, so a caller can tell that no rate is set apart from a zero
        // rate.
        campaign.discountRate = StringUtil.toBigDecimal(StringUtil.defaultString(map.get("discount_rate")), null);
        // Unlike the other two values, the border falls back to BigDecimal.ZERO, so
        // getDiscountAmountBorder does not return null when the column is missing or cannot be
        // parsed.
        campaign.discountAmountBorder = StringUtil.toBigDecimal(
                StringUtil.defaultString(map.get("discount_amount_border")), BigDecimal.ZERO);
        // The fixed amount falls back to null, like the rate.
        campaign.fixedDiscountPrice = StringUtil.toBigDecimal(StringUtil.defaultString(map.get("fixed_discount_price")), null);
        return campaign;
    }
}
