package jp.telnezo.photon.module.order;

import jp.telnezo.photon.util.CheckUtil;

/**
 * 注文履歴一覧(注文詳細から呼ばれる判定のみ)
 */
public class OrderHisListModule {

    /**
     * 手数料・送料・Web注文キャンペーンの明細(画面に商品として表示しない明細)か
     *
     * @param itemCd 明細の商品コード
     * @param chargeFeeItemCd 手数料商品コード
     * @param deliveryFeeItemCd 送料商品コード
     * @param webOrderCampaignCd Web注文キャンペーン商品コード
     * @return 特殊明細ならtrue
     */
    public static boolean isSpecialDetail(String itemCd, String chargeFeeItemCd, String deliveryFeeItemCd,
            String webOrderCampaignCd) {
        if (CheckUtil.isEmpty(itemCd)) {
            return false;
        }
        return itemCd.equals(chargeFeeItemCd) || itemCd.equals(deliveryFeeItemCd)
                || itemCd.equals(webOrderCampaignCd);
    }
}
