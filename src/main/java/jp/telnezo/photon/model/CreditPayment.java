/*
 * Holds one credit payment method code, set only through valueOf from a row map.
 */
package jp.telnezo.photon.model;

import java.util.Map;

import jp.telnezo.photon.util.StringUtil;

/**
 * クレジット支払方法
 */
public class CreditPayment {

    /**
     * クレジット支払方法コード
     */
    private String paymentMethodCd;

    /**
     * @return paymentMethodCd
     */
    public String getPaymentMethodCd() {
        return paymentMethodCd;
    }

    /**
     * クレジット支払方法インスタンス生成
     * @param param
     * @return インスタンス
     */
    public static CreditPayment valueOf(Map<String, Object> param) {
        CreditPayment payment = new CreditPayment();
        // Only "payment_method_cd" is read, passed through StringUtil.defaultString; other keys in
        // the map are ignored.
        payment.paymentMethodCd = StringUtil.defaultString(param.get("payment_method_cd"));
        return payment;
    }
}
