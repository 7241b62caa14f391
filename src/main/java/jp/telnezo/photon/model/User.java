/*
 * Loads a customer's tax and rounding settings and exposes them read-only. getUserMap creates a
 * new DAO and reads the user row for the tenant taken from the action DTO. valueOf turns that row
 * into a User and returns null for a null or empty row. getUser chains these two steps and throws
 * when no user comes back. Every numeric column goes through the private toInteger helper with a
 * null fallback.
 */
package jp.telnezo.photon.model;

import java.util.Map;

import jp.telnezo.photon.dao.JsonDataDao;
import jp.telnezo.photon.dao.JsonDataDaoImpl;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.util.StringUtil;

/**
 * ユーザ（得意先）の税・端数処理設定
 */
public class User {

    /**
     * ユーザコード
     */
    private String userCd;
    /**
     * 税区分（1：税抜、2：税込）
     */
    private Integer taxDiv;
    /**
     * 税計算区分（1：明細毎、2：伝票毎）
     */
    private Integer taxCalcDiv;
    /**
     * 税端数区分（0：切り捨て、5：四捨五入、9：切り上げ）
     */
    private Integer taxFractionDiv;
    /**
     * 税端数桁区分（0：円未満、1：十円未満、2：百円未満）
     */
    private Integer taxFractionDigitDiv;
    /**
     * 販売金額の端数処理
     */
    private Integer priceFractionDiv;
    /**
     * 販売単価の端数処理
     */
    private Integer unitPriceFractionDiv;

    public String getUserCd() {
        return userCd;
    }

    public Integer getTaxDiv() {
        return taxDiv;
    }

    public Integer getTaxCalcDiv() {
        return taxCalcDiv;
    }

    public Integer getTaxFractionDiv() {
        return taxFractionDiv;
    }

    public Integer getTaxFractionDigitDiv() {
        return taxFractionDigitDiv;
    }

    public Integer getPriceFractionDiv() {
        return priceFractionDiv;
    }

    public Integer getUnitPriceFractionDiv() {
        return unitPriceFractionDiv;
    }

    /**
     * ユーザ情報を取得する
     * @param dto アクションDTO
     * @param userCd ユーザコード
     * @return ユーザ情報（存在しない場合は null）
     */
    public static Map<String, Object> getUserMap(ActionDto dto, String userCd) {
        // A new DAO is created on every call; no instance is kept between calls.
        JsonDataDao dao = new JsonDataDaoImpl();
        // The tenant always comes from the DTO, so the same user code can give different rows
        // under different tenants.
        return dao.getUserByUserCdForUserSite(dto.getTenantId(), userCd, null);
    }

    /**
     * ユーザを取得する
     * @param dto アクションDTO
     * @param userCd ユーザコード
     * @return ユーザ
     * @throws PhotonModuleException ユーザが存在しない場合
     */
    public static User getUser(ActionDto dto, String userCd) throws PhotonModuleException {
        // valueOf returns null for a null or empty row, which turns a missing user into the
        // exception below instead of a null result.
        User user = valueOf(getUserMap(dto, userCd));
        if (user == null) {
            throw new PhotonModuleException("user is not found:" + userCd, null);
        }
        return user;
    }

    /**
     * ユーザインスタンス生成
     * @param map ユーザのレコード
     * @return インスタンス（map が null または空の場合は null）
     */
    public static User valueOf(Map<String, Object> map) {
        // Checking emptiness as well as null means a row with no columns is treated as not found.
        if (map == null || map.isEmpty()) {
            return null;
        }
        User user = new User();
        user.userCd = StringUtil.defaultString(map.get("user_cd"));
        user.taxDiv = toInteger(map.get("tax_div"));
        user.taxCalcDiv = toInteger(map.get("tax_calc_div"));
        user.taxFractionDiv = toInteger(map.get("tax_fraction_div"));
        user.taxFractionDigitDiv = toInteger(map.get("tax_fraction_digit_div"));
        user.priceFractionDiv = toInteger(map.get("price_fraction_div"));
        user.unitPriceFractionDiv = toInteger(map.get("unit_price_fraction_div"));
        return user;
    }

    /**
     * String.valueOf maps a null column to the text "null" before parsing, and the result then
     * rests on StringUtil.toInteger with a null fallback.
     */
    private static Integer toInteger(Object value) {
        return StringUtil.toInteger(String.valueOf(value), null);
    }
}
