/*
 * Holds one convenience-store payment method code, set only through valueOf from a row map.
 */
package jp.telnezo.photon.model;

import java.util.Map;

import jp.telnezo.photon.util.StringUtil;

/**
 * コンビニ決済方法
 */
public class ConveniencePayment {

    /**
     * コンビニ決済方法コード
     */
    private String paymentMethodCd;

    /**
     * @return paymentMethodCd
     */
    public String getPaymentMethodCd() {
        return paymentMethodCd;
    }

    /**
     * コンビニ決済方法インスタンス生成
     * @param param
     * @return インスタンス
     */
    public static ConveniencePayment valueOf(Map<String, Object> param) {
        ConveniencePayment payment = new ConveniencePayment();
        // Only "payment_method_cd" is read, passed through StringUtil.defaultString; other keys in
        // the map are ignored.
        payment.paymentMethodCd = StringUtil.defaultString(param.get("payment_method_cd"));
        return payment;
    }
}
