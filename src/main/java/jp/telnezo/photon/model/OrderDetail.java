/*
 * Builds one extra order line (fee, shipping or campaign) as a snake_case map ready to store. The
 * constructor only stores references; all work happens in toMap. toMap copies the quantity and
 * price fields from the cart item and computes the subtotal. It then adds the tax fields from the
 * item and, when a user is given, from that user. cartItem and item must be non-null; user and
 * userMap may be null.
 */
package jp.telnezo.photon.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 注文明細（手数料・送料・キャンペーンなどの追加明細の作成用）
 */
public class OrderDetail {

    private String orderNo;

    private int recordNo;

    private CartItem cartItem;

    private Item item;

    private User user;

    private AoSetting aoSetting;

    private Map<String, Object> userMap;

    /**
     * @param orderNo 注文番号
     * @param recordNo 明細番号
     * @param cartItem カート明細
     * @param item 品目
     * @param user ユーザ（null 可）
     * @param aoSetting AO設定
     * @param userMap ユーザ情報（null 可）
     */
    public OrderDetail(String orderNo, int recordNo, CartItem cartItem, Item item, User user,
            AoSetting aoSetting, Map<String, Object> userMap) {
        this.orderNo = orderNo;
        this.recordNo = recordNo;
        this.cartItem = cartItem;
        this.item = item;
        this.user = user;
        this.aoSetting = aoSetting;
        this.userMap = userMap;
    }

    /**
     * 注文明細の行（キーはスネークケース）を作る
     * @return 注文明細の Map
     */
    public Map<String, Object> toMap() {
        // LinkedHashMap keeps the columns in the order they are put, which fixes the key order of
        // the returned row.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("order_no", orderNo);
        map.put("record_no", recordNo);
        map.put("item_cd", cartItem.getItemCd());
        map.put("order_quantity", cartItem.getOrderQuantity());
        map.put("order_case_quantity", cartItem.getOrderCaseQuantity());
        map.put("quantity_per_case", cartItem.getQuantityPerCase());
        map.put("retail_price", cartItem.getRetailPrice());
        map.put("wholesale_price", cartItem.getWholesalePrice());
        // The partly built map is passed into the subtotal calculation, so the quantity and price
        // entries above must be put before this line. A null userMap is replaced with an empty
        // immutable map, so the calculation always gets a map.
        map.put("sub_total", CartItem.getSubTotalPriceFormat(aoSetting, map,
                userMap != null ? userMap : Collections.<String, Object>emptyMap()).toString());
        map.put("tax_exempt_div", item.getTaxExemptDiv());
        map.put("tax_bracket_cd", item.getTaxBracketCd());
        // Without a user, tax_div and tax_calc_div are still present as keys, but with null
        // values.
        map.put("tax_div", user != null ? user.getTaxDiv() : null);
        map.put("tax_calc_div", user != null ? user.getTaxCalcDiv() : null);
        return map;
    }
}
