/*
 * Mutable bean for one order delivery address that converts to and from a map with snake_case
 * keys. toMap writes all eighteen fields in a fixed order, and valueOf reads the same keys back.
 * Text goes through StringUtil.defaultString and the two division codes through
 * StringUtil.toInteger. The combined name is the only derived value: valueOf passes the joined
 * names 1 and 2 as the default for user_delivery_name. toMap writes the name as stored, so a map
 * made by toMap keeps its name when read back.
 */
package jp.telnezo.photon.model;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.telnezo.photon.util.StringUtil;

/**
 * 注文配送先（モジュールパラメータグループ）
 */
public class Delivery {

    /**
     * 注文配送先コード
     */
    private String userDeliveryCd;

    /**
     * 注文配送先名
     */
    private String userDeliveryName;

    /**
     * 注文配送先名1
     */
    private String userDeliveryName1;

    /**
     * 注文配送先名2
     */
    private String userDeliveryName2;

    /**
     * ユーザコード
     */
    private String userCd;

    /**
     * 郵便番号
     */
    private String zip;

    /**
     * 住所1
     */
    private String cityName1;

    /**
     * 住所2
     */
    private String cityName2;

    /**
     * 住所3
     */
    private String cityName3;

    /**
     * 電話番号
     */
    private String tel;

    /**
     * FAX
     */
    private String fax;

    /**
     * 担当者名
     */
    private String chargeName;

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

    public String getUserDeliveryCd() {
        return userDeliveryCd;
    }

    /**
     * Setters store values unchecked. Changing name 1 or 2 later does not update userDeliveryName,
     * which is derived only in valueOf.
     */
    public void setUserDeliveryCd(String userDeliveryCd) {
        this.userDeliveryCd = userDeliveryCd;
    }

    public String getUserDeliveryName() {
        return userDeliveryName;
    }

    /**
     * Once set, this is independent of names 1 and 2.
     */
    public void setUserDeliveryName(String userDeliveryName) {
        this.userDeliveryName = userDeliveryName;
    }

    public String getUserDeliveryName1() {
        return userDeliveryName1;
    }

    public void setUserDeliveryName1(String userDeliveryName1) {
        this.userDeliveryName1 = userDeliveryName1;
    }

    public String getUserDeliveryName2() {
        return userDeliveryName2;
    }

    public void setUserDeliveryName2(String userDeliveryName2) {
        this.userDeliveryName2 = userDeliveryName2;
    }

    public String getUserCd() {
        return userCd;
    }

    public void setUserCd(String userCd) {
        this.userCd = userCd;
    }

    /**
     * zip, tel and fax are plain strings, and no format is checked.
     */
    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCityName1() {
        return cityName1;
    }

    public void setCityName1(String cityName1) {
        this.cityName1 = cityName1;
    }

    public String getCityName2() {
        return cityName2;
    }

    public void setCityName2(String cityName2) {
        this.cityName2 = cityName2;
    }

    public String getCityName3() {
        return cityName3;
    }

    public void setCityName3(String cityName3) {
        this.cityName3 = cityName3;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getChargeName() {
        return chargeName;
    }

    public void setChargeName(String chargeName) {
        this.chargeName = chargeName;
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

    /**
     * Boxed Integer, so null is kept and written to the map as null.
     */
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
     * 注文配送先の Map（キーはスネークケース）を返す
     * @return 注文配送先の Map
     */
    public Map<String, Object> toMap() {
        // LinkedHashMap keeps keys in the order written here, which is the order callers see when
        // iterating. Null fields are put as null values, so every key is always present.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("user_delivery_cd", userDeliveryCd);
        map.put("user_delivery_name", userDeliveryName);
        map.put("user_delivery_name1", userDeliveryName1);
        map.put("user_delivery_name2", userDeliveryName2);
        map.put("user_cd", userCd);
        map.put("zip", zip);
        map.put("city_name1", cityName1);
        map.put("city_name2", cityName2);
        map.put("city_name3", cityName3);
        map.put("tel", tel);
        map.put("fax", fax);
        map.put("charge_name", chargeName);
        map.put("update_user_name", updateUserName);
        map.put("update_datetime", updateDatetime);
        map.put("update_div", updateDiv);
        map.put("insert_user_name", insertUserName);
        map.put("insert_datetime", insertDatetime);
        map.put("insert_div", insertDiv);
        return map;
    }

    /**
     * 注文配送先インスタンス生成
     * <p>user_delivery_name が無い場合は注文配送先名1・2をつなげた値とする。</p>
     * @param map 注文配送先の Map（キーはスネークケース）
     * @return インスタンス
     */
    public static Delivery valueOf(Map<String, Object> map) {
        // Each key is read from the map, so the map itself must not be null.
        Delivery delivery = new Delivery();
        delivery.userDeliveryCd = StringUtil.defaultString(map.get("user_delivery_cd"));
        delivery.userDeliveryName1 = StringUtil.defaultString(map.get("user_delivery_name1"));
        delivery.userDeliveryName2 = StringUtil.defaultString(map.get("user_delivery_name2"));
        delivery.userCd = StringUtil.defaultString(map.get("user_cd"));
        delivery.zip = StringUtil.defaultString(map.get("zip"));
        delivery.cityName1 = StringUtil.defaultString(map.get("city_name1"));
        delivery.cityName2 = StringUtil.defaultString(map.get("city_name2"));
        delivery.cityName3 = StringUtil.defaultString(map.get("city_name3"));
        delivery.tel = StringUtil.defaultString(map.get("tel"));
        delivery.fax = StringUtil.defaultString(map.get("fax"));
        delivery.chargeName = StringUtil.defaultString(map.get("charge_name"));
        delivery.updateUserName = StringUtil.defaultString(map.get("update_user_name"));
        delivery.updateDatetime = StringUtil.defaultString(map.get("update_datetime"));
        // String.valueOf turns an absent update_div into the text "null" before toInteger sees it;
        // null is the fallback passed, and insert_div is handled the same way below.
        delivery.updateDiv = StringUtil.toInteger(String.valueOf(map.get("update_div")), null);
        delivery.insertUserName = StringUtil.defaultString(map.get("insert_user_name"));
        delivery.insertDatetime = StringUtil.defaultString(map.get("insert_datetime"));
        delivery.insertDiv = StringUtil.toInteger(String.valueOf(map.get("insert_div")), null);
        // This runs last because it reads names 1 and 2 set above. Example: with
        // user_delivery_name absent, name1 "North" and name2 "Office" give the fallback
        // "NorthOffice", with no separator.
        delivery.userDeliveryName = StringUtil.defaultString(map.get("user_delivery_name"),
                StringUtil.defaultString(delivery.userDeliveryName1, "") + StringUtil.defaultString(delivery.userDeliveryName2, ""));
        return delivery;
    }
}
