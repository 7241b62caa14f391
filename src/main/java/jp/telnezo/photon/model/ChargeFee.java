/*
 * Holds the sort number of a cash-on-delivery fee setting, filled only by valueOf.
 */
package jp.telnezo.photon.model;

import java.util.Map;

import jp.telnezo.photon.util.StringUtil;

/**
 * 代引手数料設定
 */
public class ChargeFee {

    /**
     * ソート順
     */
    private Integer sortNo;

    /**
     * @return sortNo
     */
    public Integer getSortNo() {
        return sortNo;
    }

    /**
     * 代引手数料設定インスタンス生成
     * @param param
     * @return インスタンス
     */
    public static ChargeFee valueOf(Map<String, Object> param) {
        ChargeFee chargeFee = new ChargeFee();
        // String.valueOf turns a missing sort_no into the text "null" before toInteger sees it; 0
        // is the fallback passed to toInteger.
        chargeFee.sortNo = StringUtil.toInteger(String.valueOf(param.get("sort_no")), 0);
        return chargeFee;
    }
}
