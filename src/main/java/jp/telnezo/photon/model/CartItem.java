/*
 * Mutable cart line holding an item code and BigDecimal quantities and prices, plus a static
 * helper that computes a rounded subtotal. The helper reads no CartItem field. It takes the
 * wholesale price and order quantity from a row map, the digit count from AoSetting and the
 * fraction rule from the user map, and AoUtil does the multiplication and rounding.
 */
package jp.telnezo.photon.model;

import java.math.BigDecimal;
import java.util.Map;

import jp.telnezo.photon.util.AoUtil;
import jp.telnezo.photon.util.StringUtil;

/**
 * カート明細
 */
public class CartItem {

    /**
     * 品目コード
     */
    private String itemCd;

    /**
     * 注文数量
     */
    private BigDecimal orderQuantity;

    /**
     * 注文ケース数
     */
    private BigDecimal orderCaseQuantity;

    /**
     * 定価
     */
    private BigDecimal retailPrice;

    /**
     * 販売単価
     */
    private BigDecimal wholesalePrice;

    /**
     * ケース入数
     */
    private BigDecimal quantityPerCase;

    public String getItemCd() {
        return itemCd;
    }

    public void setItemCd(String itemCd) {
        this.itemCd = itemCd;
    }

    public BigDecimal getOrderQuantity() {
        return orderQuantity;
    }

    public void setOrderQuantity(BigDecimal orderQuantity) {
        this.orderQuantity = orderQuantity;
    }

    public BigDecimal getOrderCaseQuantity() {
        return orderCaseQuantity;
    }

    public void setOrderCaseQuantity(BigDecimal orderCaseQuantity) {
        this.orderCaseQuantity = orderCaseQuantity;
    }

    public BigDecimal getRetailPrice() {
        return retailPrice;
    }

    public void setRetailPrice(BigDecimal retailPrice) {
        this.retailPrice = retailPrice;
    }

    public BigDecimal getWholesalePrice() {
        return wholesalePrice;
    }

    public void setWholesalePrice(BigDecimal wholesalePrice) {
        this.wholesalePrice = wholesalePrice;
    }

    public BigDecimal getQuantityPerCase() {
        return quantityPerCase;
    }

    public void setQuantityPerCase(BigDecimal quantityPerCase) {
        this.quantityPerCase = quantityPerCase;
    }

    /**
     * AO設定の桁数とユーザの端数処理で丸めた小計（販売単価 × 注文数量）を求める
     * @param aoSetting AO設定
     * @param row 明細（wholesale_price, order_quantity）
     * @param userForm ユーザ情報（price_fraction_div）
     * @return 小計
     */
    public static BigDecimal getSubTotalPriceFormat(AoSetting aoSetting, Map<String, Object> row,
            Map<String, Object> userForm) {
        // Missing row or user values default to "0". PATTERN_NO_COMMA asks AoUtil for a string
        // without grouping commas, which the BigDecimal constructor needs, because "1,200" would
        // make it throw NumberFormatException. Only getSalesPriceDigitNum is read from aoSetting,
        // and it may be null.
        return new BigDecimal(AoUtil.convAoRoundingSalesPrice(
                StringUtil.defaultString(row.get("wholesale_price"), "0"),
                StringUtil.defaultString(row.get("order_quantity"), "0"),
                AoUtil.DispPattern.PATTERN_NO_COMMA, aoSetting.getSalesPriceDigitNum(),
                StringUtil.defaultString(userForm.get("price_fraction_div"), "0")));
    }
}
