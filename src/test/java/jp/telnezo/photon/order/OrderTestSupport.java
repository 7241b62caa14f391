/*
 * Gives the order tests a shared fixture and a small set of builders. A static block seeds
 * entity_data with items, a web campaign, delivery fees and a cash-on-delivery fee, and user()
 * adds one customer per test. m() wraps transfer entries built by S, J, P and D into a module JSON
 * row, and act() registers an action from such rows. run() then dispatches a URL with a proxy
 * session that writes into the session field, so tests can read afterwards what the modules
 * stored.
 */
package jp.telnezo.photon.order;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import jp.telnezo.photon.PhotonTestSupport;
import jp.telnezo.photon.action.ActionDispatcher;
import jp.telnezo.photon.dto.ActionDto;

/**
 * Shared rows and helpers of the shop front and order tests.
 */
public abstract class OrderTestSupport extends PhotonTestSupport {

    protected static final String SQL_DIR = "src/main/resources/sql";

    /** loads the shipped settings (db/*.sql) into common; a request that is not an API goes on */
    protected static final String CERTIFY = "{\"module_id\":\"ApiCertifyModule\",\"return_prefix\":\"common\","
            + "\"after\":{\"error_authentication\":{\"result_type\":\"continue\"}},\"params\":{}}";

    /** session attributes of the last request */
    protected final Map<String, Object> session = new HashMap<>();

    static {
        // Runs once, when the class is first initialised. ORDC is the only item with
        // tax_bracket_cd 2, the line the tax tests treat as 8%. W1 gives 10% off with a border of
        // 5000. The deliveryfee rows give 800 for an empty area and 600 for 東京都. The COD row has
        // threshold 10000 and fee 300. The order history tests read these values back.
        sql("INSERT INTO entity_data (tenant_id, edit_table_cd, val) VALUES "
                + "('1','item','{\"item_cd\":\"ORDA\",\"tax_bracket_cd\":\"1\"}'),"
                + "('1','item','{\"item_cd\":\"ORDB\",\"tax_bracket_cd\":\"1\"}'),"
                + "('1','item','{\"item_cd\":\"ORDC\",\"tax_bracket_cd\":\"2\"}'),"
                + "('1','item','{\"item_cd\":\"FEE\",\"tax_bracket_cd\":\"1\"}'),"
                + "('1','item','{\"item_cd\":\"DELIVERY\",\"tax_bracket_cd\":\"1\"}'),"
                + "('1','item','{\"item_cd\":\"CAMPAIGN\",\"tax_bracket_cd\":\"1\"}'),"
                + "('1','webcampaign','{\"campaign_cd\":\"W1\",\"start_date\":\"2024-01-01\",\"end_date\":\"2024-12-31\","
                + "\"discount_rate\":\"10\",\"discount_amount_border\":\"5000\",\"fixed_discount_price\":\"0\"}'),"
                + "('1','deliveryfee','{\"delivery_fee_cd\":\"F0\",\"area\":\"\",\"delivery_fee\":\"800\"}'),"
                + "('1','deliveryfee','{\"delivery_fee_cd\":\"F13\",\"area\":\"東京都\",\"delivery_fee\":\"600\"}'),"
                + "('1','codfeesetting','{\"payment_cd\":\"01\",\"sort_no\":0,\"threshold\":\"10000\",\"fee\":\"300\"}')");
    }

    /** a user with tax_calc_div, tax_div and tax_fraction_div */
    protected static void user(String userCd, String calcDiv, String taxDiv, String fractionDiv) {
        // Values are pasted into the SQL and JSON text without escaping, so codes must hold no
        // quotes. Every user gets the same zip, the city 東京都, and 0 for tax_fraction_digit_div and
        // price_fraction_div; tests that need other values insert the row themselves.
        sql("INSERT INTO entity_data (tenant_id, edit_table_cd, val) VALUES ('1','user','{\"user_cd\":\"" + userCd
                + "\",\"user_name1\":\"" + userCd + "商店\",\"zip\":\"100-0001\",\"city_name1\":\"東京都\",\"tax_calc_div\":\""
                + calcDiv + "\",\"tax_div\":\"" + taxDiv + "\",\"tax_fraction_div\":\"" + fractionDiv
                + "\",\"tax_fraction_digit_div\":\"0\",\"price_fraction_div\":\"0\"}')");
    }

    /** module row: params is the inside of the params object, written with S()/P()/D() */
    protected static String m(String moduleId, String prefix, String... params) {
        // after is always empty. For example, m("X", "x", S("a", "b")) gives
        // {"module_id":"X","return_prefix":"x","after":{},"params":{"a":{"transfer_type":"static","transfer_val":"b"}}}.
        return "{\"module_id\":\"" + moduleId + "\",\"return_prefix\":\"" + prefix + "\",\"after\":{},\"params\":{"
                + String.join(",", params) + "}}";
    }

    protected static String S(String name, String value) {
        return p(name, "static", "\"" + value + "\"");
    }

    /**
     * The JSON goes in as it is, unquoted, so it must already be valid JSON.
     */
    protected static String J(String name, String json) {
        return p(name, "static_json", json);
    }

    protected static String P(String name, String param) {
        return p(name, "param", "\"" + param + "\"");
    }

    protected static String D(String name, String path) {
        return p(name, "dto", "\"" + path + "\"");
    }

    private static String p(String name, String type, String val) {
        return "\"" + name + "\":{\"transfer_type\":\"" + type + "\",\"transfer_val\":" + val + "}";
    }

    /** inserts an action with one or more modules and no output */
    protected static void act(String id, String url, String... modules) {
        // Tests then call run with /photon in front of this url; every action ends in
        // NoneOutputModule with empty settings.
        action("photon", id, url, "[" + String.join(",", modules) + "]", "NoneOutputModule", "{}");
    }

    /** dispatches with a session and a data map (as the login would fill them) */
    protected ActionDto run(String url, Map<String, Object> params, Map<String, Object> data) throws Exception {
        // Each call builds a fresh proxy, but all of them read and write the same session map; any
        // method other than setAttribute and getAttribute returns null.
        HttpSession s = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpSession.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        // Stores the attribute and returns null whatever the map held before.
                        case "setAttribute": return session.put((String) args[0], args[1]) == null ? null : null;
                        case "getAttribute": return session.get(args[0]);
                        default: return null;
                    }
                });
        // Because the session map is a field, attributes stay between runs within one test unless
        // cleared; a null data map is replaced by an empty one.
        return ActionDispatcher.getInstance().dispatch("http://localhost:8080" + url, null, s, null, params,
                data == null ? new HashMap<>() : data, null);
    }
}
