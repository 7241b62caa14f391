/*
 * Holds one item row: its code, tax-exempt flag, tax bracket, and who inserted or updated it and
 * when. valueOf builds an Item from a query row keyed by snake_case column names, but it fills
 * only three of the ten fields: item_cd, tax_exempt_div and tax_bracket_cd. The name and the audit
 * fields stay null until their setters are called. OrderDetail.toMap reads getTaxExemptDiv and
 * getTaxBracketCd when it builds an order line, so those two must be set for that use.
 */
package jp.telnezo.photon.model;

import java.util.Map;

import jp.telnezo.photon.util.StringUtil;

/**
 * 品目
 */
public class Item {

    /**
     * 品目コード
     */
    private String itemCd;

    /**
     * 品目名
     */
    private String itemName;

    /**
     * 非課税区分（1：非課税）
     */
    private Integer taxExemptDiv;

    /**
     * 税区画コード
     */
    private String taxBracketCd;

    /**
     * 更新者名
     */
    private String updateUserName;

    /**
     * 更新日時
     */
    private String updateDatetime;

    /**
     * 更新区分
     */
    private Integer updateDiv;

    /**
     * 登録者名
     */
    private String insertUserName;

    /**
     * 登録日時
     */
    private String insertDatetime;

    /**
     * 登録区分
     */
    private Integer insertDiv;

    public String getItemCd() {
        return itemCd;
    }

    public void setItemCd(String itemCd) {
        this.itemCd = itemCd;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public Integer getTaxExemptDiv() {
        return taxExemptDiv;
    }

    public void setTaxExemptDiv(Integer taxExemptDiv) {
        this.taxExemptDiv = taxExemptDiv;
    }

    public String getTaxBracketCd() {
        return taxBracketCd;
    }

    public void setTaxBracketCd(String taxBracketCd) {
        this.taxBracketCd = taxBracketCd;
    }

    public String getUpdateUserName() {
        return updateUserName;
    }

    public void setUpdateUserName(String updateUserName) {
        this.updateUserName = updateUserName;
    }

    public String getUpdateDatetime() {
        return updateDatetime;
    }

    public void setUpdateDatetime(String updateDatetime) {
        this.updateDatetime = updateDatetime;
    }

    public Integer getUpdateDiv() {
        return updateDiv;
    }

    public void setUpdateDiv(Integer updateDiv) {
        this.updateDiv = updateDiv;
    }

    public String getInsertUserName() {
        return insertUserName;
    }

    public void setInsertUserName(String insertUserName) {
        this.insertUserName = insertUserName;
    }

    public String getInsertDatetime() {
        return insertDatetime;
    }

    public void setInsertDatetime(String insertDatetime) {
        this.insertDatetime = insertDatetime;
    }

    public Integer getInsertDiv() {
        return insertDiv;
    }

    public void setInsertDiv(Integer insertDiv) {
        this.insertDiv = insertDiv;
    }

    /**
     * 品目インスタンス生成
     * @param map 品目のレコード
     * @return インスタンス
     */
    public static Item valueOf(Map<String, Object> map) {
        // The row map must not be null, because each field is read with map.get.
        Item item = new Item();
        item.itemCd = StringUtil.defaultString(map.get("item_cd"));
        // A missing column still reaches the parser, because String.valueOf turns null into the
        // four-letter text "null". What comes back is then up to StringUtil.toInteger, which is
        // given null as its fallback.
        item.taxExemptDiv = StringUtil.toInteger(String.valueOf(map.get("tax_exempt_div")), null);
        // This is the second tax value that OrderDetail copies into each order line, next to
        // tax_exempt_div.
        item.taxBracketCd = StringUtil.defaultString(map.get("tax_bracket_cd"));
        return item;
    }
}
