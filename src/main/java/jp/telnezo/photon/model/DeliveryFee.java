/*
 * Holds one fee record map exactly as passed to valueOf, without copying it, and gives out a fresh
 * copy of that map each time toMap is called.
 */
package jp.telnezo.photon.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 送料設定
 */
public class DeliveryFee {

    /**
     * 送料設定のレコード
     */
    private Map<String, Object> deliveryFee;

    /**
     * @return 送料設定の Map
     */
    public Map<String, Object> toMap() {
        // The copy lets callers edit the result without changing the stored record; if valueOf was
        // given null, this constructor throws NullPointerException.
        return new LinkedHashMap<String, Object>(deliveryFee);
    }

    /**
     * 送料設定インスタンス生成
     * @param map 送料設定のレコード
     * @return インスタンス
     */
    public static DeliveryFee valueOf(Map<String, Object> map) {
        DeliveryFee fee = new DeliveryFee();
        fee.deliveryFee = map;
        return fee;
    }
}
