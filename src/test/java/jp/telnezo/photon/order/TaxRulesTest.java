/*
 * Pins down the tax arithmetic behind the order modules. taxAction registers a CalcTaxModule
 * action over given detail lines, optionally for one system-setting version, and each test pairs
 * it with users whose calc, tax and fraction divisions differ. order() and orderHisAction() seed a
 * stored order and the two-module history lookup that ShopOrderTest also uses. One test calls
 * JsonDataDao directly for the rates in force on given dates.
 */
package jp.telnezo.photon.order;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dao.JsonDataDao;
import jp.telnezo.photon.dao.JsonDataDaoImpl;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.message.ActionDtoMessage;

/**
 * The rules the tax and order modules rest on: rounding modes, the rate in force on a date, tax-inclusive orders.
 */
public class TaxRulesTest extends OrderTestSupport {

    /**
     * A and B are 1005 at the 10% bracket and C is 555 at 8%, one of each; per line that is 100.5,
     * 100.5 and 44.4 of tax before rounding.
     */
    static final String LINES = "[{\"item_cd\":\"ORDA\",\"wholesale_price\":\"1005\",\"order_quantity\":\"1\"},"
            + "{\"item_cd\":\"ORDB\",\"wholesale_price\":\"1005\",\"order_quantity\":\"1\"},"
            + "{\"item_cd\":\"ORDC\",\"wholesale_price\":\"555\",\"order_quantity\":\"1\"}]";

    static void taxAction(String id, String url) {
        taxAction(id, url, LINES, null);
    }

    /** verNo: null for the shipped system setting verNo */
    static void taxAction(String id, String url, String lines, String verNo) {
        // Every action gets price_fraction_div 0 in user_form; ver_no is appended only when a
        // version is given.
        String userForm = J("user_form", "{\"price_fraction_div\":\"0\"}");
        act(id, url, CERTIFY, m("CalcTaxModule", "tax", J("detail_list", lines), P("user_cd", "user"),
                verNo == null ? userForm : userForm + "," + S("ver_no", verNo)));
    }

    /** an order of 2024-05-01 to Tokyo: A 1000x2, C 500, charge fee 300, delivery fee 800, campaign -100 */
    static void order(String orderNo, String taxDiv) {
        // The user code is the order number plus U; the order takes tax_div from the argument,
        // while tax_calc_div stays 1.
        user(orderNo + "U", "1", taxDiv, "0");
        StringBuilder rows = new StringBuilder("('1','order','{\"order_no\":\"" + orderNo + "\",\"user_cd\":\"" + orderNo
                + "U\",\"order_date\":\"2024-05-01\",\"city_name1\":\"東京都\",\"city_name2\":\"千代田区\",\"tax_div\":\"" + taxDiv
                + "\",\"tax_calc_div\":\"1\"}')");
        // Each entry is item, unit price and quantity; every line is written with tax_rate 0.1 and
        // a record_no counting from 1.
        String[][] lines = {{"ORDA", "1000", "2"}, {"ORDC", "500", "1"}, {"FEE", "300", "1"}, {"DELIVERY", "800", "1"}, {"CAMPAIGN", "-100", "1"}};
        for (int i = 0; i < lines.length; i++) {
            rows.append(",('1','orderdetail','{\"order_no\":\"").append(orderNo).append("\",\"record_no\":\"").append(i + 1)
                    .append("\",\"item_cd\":\"").append(lines[i][0]).append("\",\"wholesale_price\":\"").append(lines[i][1])
                    .append("\",\"order_quantity\":\"").append(lines[i][2]).append("\",\"tax_rate\":\"0.1\"}')");
        }
        // The header and all five lines go in with one INSERT.
        sql("INSERT INTO entity_data (tenant_id, edit_table_cd, val) VALUES " + rows);
    }

    static void orderHisAction(String id, String url) {
        // The search form uses type and val rather than transfer_type and transfer_val; both
        // modules share it, so the header and the details are fetched for the same order_no.
        String form = J("search_form", "{\"tenantId\":{\"type\":\"static\",\"val\":\"1\"},\"orderNo\":{\"type\":\"param\",\"val\":\"order_no\"}}");
        act(id, url, CERTIFY, m("SqlFileSelectModule", "order", form, S("sql_file_dir_path", SQL_DIR), S("sql_file_path", "aec20/order_his/getOrderHis.sql")),
                m("OrderHisDetailModule", "his", form, S("sql_file_dir_path", SQL_DIR), S("sql_file_path", "aec20/order_his/getOrderHisDetail.sql")));
    }

    @Test
    public void perLineAndPerTotalFollowTheUsersRoundingMode() throws Exception {
        // Each case is user, tax_calc_div, tax_fraction_div and expected total. The totals fit 0
        // rounding down, 5 half up and 9 up. Per line: 100+100+44 = 244, 101+101+44 = 246 and
        // 101+101+45 = 247. Per rate total: 201+44 = 245 and 201+45 = 246.
        taxAction("ord_round", "/ord/round");
        String[][] cases = {{"ORDR0", "1", "0", "244"}, {"ORDR5", "1", "5", "246"}, {"ORDR9", "1", "9", "247"},
                {"ORDS5", "2", "5", "245"}, {"ORDS9", "2", "9", "246"}};
        for (String[] c : cases) {
            user(c[0], c[1], "1", c[2]);
            // The user code is the assertion message, so a failing case names itself.
            assertEquals(c[0], c[3], run("/photon/ord/round", params("user", c[0]), null).get("tax.total_tax_price"));
        }
        // per line, the unit price is rounded as the user says: 1009.5 up to 1010, tax 101
        sql("INSERT INTO entity_data (tenant_id, edit_table_cd, val) VALUES ('1','user','{\"user_cd\":\"ORDRU\",\"tax_calc_div\":\"1\","
                + "\"tax_div\":\"1\",\"tax_fraction_div\":\"0\",\"tax_fraction_digit_div\":\"0\",\"price_fraction_div\":\"9\",\"unit_price_fraction_div\":\"9\"}')");
        // ORDRU is written by hand above because user() always sets price_fraction_div 0 and no
        // unit_price_fraction_div.
        taxAction("ord_round_unit", "/ord/round/unit", "[{\"item_cd\":\"ORDA\",\"wholesale_price\":\"1009.5\",\"order_quantity\":\"1\"}]", null);
        assertEquals("101", run("/photon/ord/round/unit", params("user", "ORDRU"), null).get("tax.total_tax_price"));
    }

    @Test
    public void tenYenRoundingGivesAPlainPrice() throws Exception {
        // The row is written by hand to set tax_fraction_digit_div 1, which user() always leaves
        // at 0.
        sql("INSERT INTO entity_data (tenant_id, edit_table_cd, val) VALUES ('1','user','{\"user_cd\":\"ORDY\",\"tax_calc_div\":\"1\","
                + "\"tax_div\":\"1\",\"tax_fraction_div\":\"0\",\"tax_fraction_digit_div\":\"1\",\"price_fraction_div\":\"0\"}')");
        act("ord_yen10", "/ord/yen10", CERTIFY, m("CalcTaxModule", "tax", J("detail_list", LINES), P("user_cd", "user"),
                J("user_form", "{\"price_fraction_div\":\"0\"}"), J("delivery_fee", "{\"item_cd\":\"ORDA\",\"wholesale_price\":\"1234\",\"order_quantity\":\"1\"}")));
        // The delivery fee line, 1234 x 10% = 123.4, rounds down to the ten as 120; toString is
        // used because the value need not be a String.
        assertEquals("120", run("/photon/ord/yen10", params("user", "ORDY"), null).get("tax.delivery_fee.tax_price").toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theReducedRateAppliesFromItsStartDateAndNotWithoutReducedRates() throws Exception {
        JsonDataDao dao = new JsonDataDaoImpl();
        // All four DAO calls run inside one required transaction and come back together in a list.
        List<Object> before = DomaConfig.singleton().getTransactionManager().required(() -> Arrays.asList(
                dao.getTaxReducedRateByDate("1", Timestamp.valueOf("2019-09-30 23:59:59")),
                dao.getTaxReducedRateByDate("1", Timestamp.valueOf("2019-10-01 00:00:00")),
                dao.getTaxSettingByTaxDivCd("1", "1", Timestamp.valueOf("2019-09-30 00:00:00")),
                dao.getTaxRateByDate("1", Timestamp.valueOf("2024-01-01 00:00:00"))));
        // There is one reduced rate up to the last second of 2019-09-30 and two from 2019-10-01;
        // tax setting 1 on 2019-09-30 gives 0.08, and the rate on 2024-01-01 is 0.1.
        assertEquals(1, ((List<?>) before.get(0)).size());
        assertEquals(2, ((List<?>) before.get(1)).size());
        assertEquals("0.08", ((List<Map<String, Object>>) before.get(2)).get(0).get("tax_rate"));
        assertEquals("0.1", ((List<Map<String, Object>>) before.get(3)).get(0).get("tax_rate"));
        // 1.2notax: one rate for every line, so C is taxed at 10% (55.5 -> 55)
        user("ORDV", "1", "1", "0");
        taxAction("ord_ver12", "/ord/ver12", LINES, "1.2notax");
        assertEquals("255", run("/photon/ord/ver12", params("user", "ORDV"), null).get("tax.total_tax_price"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void taxInclusiveOrdersTakeTheTaxOutOfThePriceAndScaleFeeThresholds() throws Exception {
        // ORDI has tax_div 2, the tax-inclusive case, and rounds down.
        user("ORDI", "1", "2", "0");
        taxAction("ord_incl", "/ord/incl");
        ActionDto dto = run("/photon/ord/incl", params("user", "ORDI"), null);
        // The tax is taken out of the price: 1005 x 10/110 = 91.36 -> 91 twice and 555 x 8/108 =
        // 41.11 -> 41, giving 223. Nothing is added on top, hence 0 for the sum.
        assertEquals("223", dto.get("tax.total_tax_price"));
        assertEquals("0", dto.get("tax.total_tax_price_for_sum"));

        order("ORDO2", "2");
        orderHisAction("ord_ohis2", "/ord/orderhis2");
        dto = run("/photon/ord/orderhis2", params("order_no", "ORDO2"), null);
        // With tax_div 2, every fee and discount factor is 1.1 and the amounts compared against
        // are scaled by it: the 5000 discount border becomes 5500.0.
        assertEquals("2", dto.get("his.tax_div"));
        assertEquals("1.1", dto.get("his.charge_fee_taxrate"));
        assertEquals("1.1", dto.get("his.delivery_fee_taxrate"));
        assertEquals("1.1", dto.get("his.discount_taxrate"));
        assertEquals("5500.0", dto.get("his.discount_amount_border"));
        assertEquals("11000.0", dto.get("his.postage_fee_threshold"));
        Map<String, Object> cod = ((List<Map<String, Object>>) dto.get("his.cod_fee_list")).get(0);
        // The expected threshold is read from the first codfeesetting row by sort_no rather than
        // written out, so it holds whatever COD rows are stored. assertEquals uses
        // BigDecimal.equals, so the scale has to match as well.
        assertEquals(new BigDecimal((String) value("SELECT val->>'threshold' FROM entity_data WHERE edit_table_cd='codfeesetting' "
                + "ORDER BY (val->>'sort_no')::int LIMIT 1")).multiply(new BigDecimal("1.1")), cod.get("threshold"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anUnknownItemGivesTheErrorMessageAndItsCode() throws Exception {
        user("ORDE", "1", "1", "0");
        // NOPE is no item in entity_data.
        taxAction("ord_err", "/ord/err", "[{\"item_cd\":\"NOPE\",\"wholesale_price\":\"1\",\"order_quantity\":\"1\"}]", null);
        ActionDto dto = run("/photon/ord/err", params("user", "ORDE"), null);
        // The unknown code is listed in ng_item_list, and the page error carries messageId
        // calcTaxErrMes.
        assertEquals(Arrays.asList("NOPE"), dto.get("tax.ng_item_list"));
        assertEquals("calcTaxErrMes", ((List<ActionDtoMessage>) dto.getMessages().get("error_page")).get(0).getMessageId());
        // a delivery fee that is no item is not taxed, per line as per total, and is no error
        act("ord_fee", "/ord/fee", CERTIFY, m("CalcTaxModule", "tax", J("detail_list", LINES), P("user_cd", "user"),
                J("user_form", "{\"price_fraction_div\":\"0\"}"), J("delivery_fee", "{\"wholesale_price\":\"800\",\"order_quantity\":\"1\"}")));
        // 244 is the same total as LINES alone for a user rounding down, so the 800 fee without
        // item_cd adds no tax.
        assertEquals("244", run("/photon/ord/fee", params("user", "ORDE"), null).get("tax.total_tax_price"));
    }
}
