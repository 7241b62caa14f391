/*
 * A plain bean for one payment method setting group: the method code, whether it is shown, and its
 * description text. It has no factory or checks, so values come only through the setters.
 */
package jp.telnezo.photon.model;

/**
 * 決済方法設定（モジュールパラメータグループ）
 */
public class Payment {

    /**
     * 決済方法コード（01：代引、03：コンビニ、04：クレジット など）
     */
    private String paymentCd;

    /**
     * 表示フラグ
     */
    private Integer dispFlg;

    /**
     * 説明
     */
    private String description;

    public String getPaymentCd() {
        return paymentCd;
    }

    public void setPaymentCd(String paymentCd) {
        this.paymentCd = paymentCd;
    }

    /**
     * dispFlg is a boxed Integer and reads null when unset, not 0.
     */
    public Integer getDispFlg() {
        return dispFlg;
    }

    public void setDispFlg(Integer dispFlg) {
        this.dispFlg = dispFlg;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
