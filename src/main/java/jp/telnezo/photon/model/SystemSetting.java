/*
 * Wraps a map of system settings whose values are themselves maps, and reads the "note" entry of a
 * named setting as a string. Nested static classes supply code constants and ordered code-to-label
 * maps for on/off, display, and delete flags; subclasses inherit those constants and some expose
 * the parent maps under another name. Instances come from valueOf, which keeps the given map as
 * is; get then looks keys up in it.
 */
package jp.telnezo.photon.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SystemSettingクラス。
 *
 */
public class SystemSetting {

    /**
     * Null when the instance was built with the default constructor, in which case get returns
     * null for every key.
     */
    private Map<String, Object> systemSetting;


    /**
     * ON_OFF_MAP and ON_OFF_REVERSE_MAP hold the same two entries; only their LinkedHashMap
     * iteration order differs, ON first in one and OFF first in the other.
     */
    public static class OnOff {
        public static final String ON = "1";
        public static final String OFF = "0";

        public static final String ON_STR = "ON";
        public static final String OFF_STR = "OFF";

        public static final LinkedHashMap<String, String> ON_OFF_MAP = new LinkedHashMap<String, String>();

        static {
            ON_OFF_MAP.put(ON, ON_STR);
            ON_OFF_MAP.put(OFF, OFF_STR);
        }

        public static final LinkedHashMap<String, String> ON_OFF_REVERSE_MAP = new LinkedHashMap<String, String>();

        static {
            ON_OFF_REVERSE_MAP.put(OFF, OFF_STR);
            ON_OFF_REVERSE_MAP.put(ON, ON_STR);
        }
    }

    /**
     * Adds nothing of its own; it only inherits the OnOff constants and maps.
     */
    public static class CaseNumDiv extends OnOff {
    }

    public static class ExhibitFlg extends OnOff {
        /**
         * Points at the same map object as ON_OFF_REVERSE_MAP, so a put through either name shows
         * in both.
         */
        public static final LinkedHashMap<String, String> EXHIBIT_FLG_MAP = SystemSetting.OnOff.ON_OFF_REVERSE_MAP;
    }

    public static class DispFlg {
        public static final String NO = "0";
        public static final String YES = "1";

        /**
         * NOT is used only in DISP_FLG_CONDITION_MAP, as a third choice besides shown and hidden.
         */
        public static final String NOT = "9"; // 条件なし 非表示、表示以外の条件
        public static final String DISP = "表示";
        public static final String NO_DISP = "非表示";
        public static final String NO_CONDITION = "条件なし";

        public static final LinkedHashMap<String, String> DISP_FLG_MAP = new LinkedHashMap<String, String>();

        static {
            DISP_FLG_MAP.put(YES, DISP);
            DISP_FLG_MAP.put(NO, NO_DISP);
        }

        public static final LinkedHashMap<String, String> DISP_FLG_REVERSE_MAP = new LinkedHashMap<String, String>();

        static {
            DISP_FLG_REVERSE_MAP.put(NO, NO_DISP);
            DISP_FLG_REVERSE_MAP.put(YES, DISP);
        }

        /**
         * Iteration order is NOT, YES, NO, so the no-condition choice comes first.
         */
        public static final LinkedHashMap<String, String> DISP_FLG_CONDITION_MAP = new LinkedHashMap<String, String>();

        static {
            DISP_FLG_CONDITION_MAP.put(NOT, NO_CONDITION);
            DISP_FLG_CONDITION_MAP.put(YES, DISP);
            DISP_FLG_CONDITION_MAP.put(NO, NO_DISP);
        }
    }

    public static class ItemCategoryDispFlg extends DispFlg {
    }

    /**
     * These alias fields share the parent map instances; none of them builds a new map.
     */
    public static class NoLoginStockDispFlg extends DispFlg {
        public static final LinkedHashMap<String, String> NO_LOGIN_STOCK_DISP_MAP = SystemSetting.DispFlg.DISP_FLG_REVERSE_MAP;
    }

    public static class CartDispFlg extends DispFlg {
        public static final LinkedHashMap<String, String> CART_DISP_MAP = SystemSetting.DispFlg.DISP_FLG_MAP;
        public static final LinkedHashMap<String, String> CART_DISP_FLG_CONDITION_MAP = SystemSetting.DispFlg.DISP_FLG_CONDITION_MAP;
    }

    public static class WishingShipmentDateDispFlg extends DispFlg {
        public static final LinkedHashMap<String, String> WISHING_SHIPMENT_DATE_DISP_FLG_MAP = SystemSetting.DispFlg.DISP_FLG_REVERSE_MAP;
    }

    public static class AoDispFlg extends DispFlg {
        public static final LinkedHashMap<String, String> AO_DISP_MAP = SystemSetting.DispFlg.DISP_FLG_REVERSE_MAP;
    }

    /**
     * DELETE_MAP is filled in order OFF then ON, so iteration yields "0" before "1".
     */
    public static class DeleteFlg {
        public static final String DELETE_FLG_OFF = "0";
        public static final String DELETE_FLG_ON = "1";

        public static final LinkedHashMap<String, String> DELETE_MAP = new LinkedHashMap<String, String>();

        static {
            DELETE_MAP.put(DELETE_FLG_OFF, "未削除");
            DELETE_MAP.put(DELETE_FLG_ON, "削除済");
        }
    }

    /**
     * Inherits DeleteFlg's constants and DELETE_MAP without adding any of its own.
     */
    public static class UserChargeDispFlg extends DeleteFlg {
    }


    /**
     * Returns null when there is no backing map, no entry for the key, or no "note" entry inside
     * that setting; otherwise the note value.
     */
    public String get(String key) {
        if (systemSetting == null) return null;
        // The outer value is cast to a raw Map, so a non-map value for this key throws
        // ClassCastException.
        Map setting = (Map)systemSetting.get(key);
        if (setting == null) return null;
        Object objVal = setting.get("note");
        if (objVal == null) return null;
        // The note must be a String; any other type throws ClassCastException rather than being
        // converted.
        return (String)objVal;
    }

    /**
     * Mapを使用してSystemSettingクラスのインスタンスを作成し返します。
     *
     * @param systemSetting システム設定のMap
     * @return SystemSettingインスタンス
     */
    public static SystemSetting valueOf(Map<String, Object> systemSetting) {
        // Stores the caller's map reference directly, so later changes to that map are seen by
        // get.
        SystemSetting setting = new SystemSetting();
        setting.systemSetting = systemSetting;
        return setting;
    }

}
