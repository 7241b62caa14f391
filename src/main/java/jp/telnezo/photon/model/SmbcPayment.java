/*
 * A plain bean for one group of payment-gateway settings: shop, receipt-company and base codes, a
 * shop password, the number of days allowed for payment, and a security-code input setting. It has
 * no logic; values are stored and returned as given through the setters.
 */
package jp.telnezo.photon.model;

/**
 * SMBC決済設定（モジュールパラメータグループ）
 */
public class SmbcPayment {

    /**
     * 契約コード
     */
    private String shopCd;

    /**
     * 収納企業コード
     */
    private String receiptCoCd;

    /**
     * 拠点コード
     */
    private String baseCd;

    /**
     * パスワード
     */
    private String shopPassword;

    /**
     * 支払期限日数
     */
    private Integer paymentLimitDay;

    /**
     * セキュリティコード入力区分
     */
    private Integer securityCdInputDiv;

    public String getShopCd() {
        return shopCd;
    }

    public void setShopCd(String shopCd) {
        this.shopCd = shopCd;
    }

    public String getReceiptCoCd() {
        return receiptCoCd;
    }

    public void setReceiptCoCd(String receiptCoCd) {
        this.receiptCoCd = receiptCoCd;
    }

    public String getBaseCd() {
        return baseCd;
    }

    public void setBaseCd(String baseCd) {
        this.baseCd = baseCd;
    }

    /**
     * The password is kept and returned as a plain String, exactly as set.
     */
    public String getShopPassword() {
        return shopPassword;
    }

    public void setShopPassword(String shopPassword) {
        this.shopPassword = shopPassword;
    }

    /**
     * The limit day count is a boxed Integer, so callers must handle null when it was never set;
     * no range is checked.
     */
    public Integer getPaymentLimitDay() {
        return paymentLimitDay;
    }

    public void setPaymentLimitDay(Integer paymentLimitDay) {
        this.paymentLimitDay = paymentLimitDay;
    }

    /**
     * This is also boxed and may be null; the setter accepts any value.
     */
    public Integer getSecurityCdInputDiv() {
        return securityCdInputDiv;
    }

    public void setSecurityCdInputDiv(Integer securityCdInputDiv) {
        this.securityCdInputDiv = securityCdInputDiv;
    }
}
