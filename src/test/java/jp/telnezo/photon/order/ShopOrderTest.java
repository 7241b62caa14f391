/*
 * Drives the shop front and order modules end to end. Each test seeds rows, registers an action
 * from module JSON, dispatches it with run(), and checks the dto values under each module's return
 * prefix, the session attributes or the rows left in entity_data. Delivery addresses, the person
 * in charge, payment settings, tax totals and order history are covered, the last two through
 * builders shared with TaxRulesTest. The PDF mapper test calls PdfMapperFactory directly.
 */
package jp.telnezo.photon.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.message.ActionDtoMessage;
import jp.telnezo.photon.model.User;
import jp.telnezo.photon.module.pdf.PdfMapperFactory;

/**
 * The shop front and order modules, each through ActionDispatcher.
 */
public class ShopOrderTest extends OrderTestSupport {

    /**
     * Stands in for the data a login leaves: user_cd in got_session.userForm, and charge id 5 in
     * got_session_charge.userChargeForm. Charge 5 is the one the select step is checked against.
     */
    private static Map<String, Object> login(String userCd) {
        Map<String, Object> data = new HashMap<>();
        data.put("got_session", map("userForm", map("user_cd", userCd)));
        data.put("got_session_charge", map("userChargeForm", map("user_charge_id", "5", "user_charge_name", "Taro")));
        return data;
    }

    /**
     * Takes alternating keys and values. Keys must be Strings, and an odd count throws
     * ArrayIndexOutOfBoundsException on the last key; a repeated key keeps its last value.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /**
     * Both delivery modules get an empty cart_delivery_input and take error_message from
     * common.mesg, which CERTIFY loads ahead of them.
     */
    private static final String DELIVERY_SETTINGS = String.join(",", J("cart_delivery_input", "{}"), D("error_message", "common.mesg"));

    @Test
    public void deliveryAddressIsSavedRefusedWhenDuplicatedSelectedAndMerged() throws Exception {
        user("ORDD", "1", "1", "0");
        // CERTIFY runs first so common is filled; the request parameters name, zip, city1 and tel
        // are mapped onto delivery.* fields.
        act("ord_din", "/ord/delivery/input", CERTIFY, m("UpdateInputedDeliveryModule", "din", DELIVERY_SETTINGS,
                P("delivery.user_delivery_name1", "name"), P("delivery.zip", "zip"), P("delivery.city_name1", "city1"),
                P("delivery.tel", "tel")));
        Map<String, Object> address = params("name", "山田商店 本店", "zip", "100-0001", "city1", "東京都", "tel", "03-1111-2222");
        // A first submit sets close_flg to true, puts the address in the session under
        // aec_user_delivery, and saves it with code 0000001.
        ActionDto dto = run("/photon/ord/delivery/input", address, login("ORDD"));
        assertEquals("true", dto.get("din.close_flg"));
        assertEquals("山田商店 本店", ((Map<?, ?>) session.get("aec_user_delivery")).get("user_delivery_name1"));
        assertEquals("0000001", value("SELECT val->>'user_delivery_cd' FROM entity_data WHERE edit_table_cd='userdelivery' AND val->>'user_cd'='ORDD'"));

        // Sending the same address again is refused: close_flg is false and the duplicate message
        // is the first entry under error_page.
        dto = run("/photon/ord/delivery/input", address, login("ORDD"));
        assertEquals("false", dto.get("din.close_flg"));
        List<?> errors = (List<?>) dto.getMessages().get("error_page");
        assertEquals("この納品先は登録済みです", ((ActionDtoMessage) errors.get(0)).getMessage());

        act("ord_dsel", "/ord/delivery/select", CERTIFY, m("UpdateSelectedDeliveryModule", "dsel", DELIVERY_SETTINGS,
                P("delivery.user_delivery_cd", "cd"), P("delivery.user_delivery_name1", "name"), P("delivery.zip", "zip")));
        // Clears the attribute left by the input step, so the next assertion only sees what the
        // select step stores.
        session.clear();
        // Selecting an address puts its code in the session and writes it onto the userchargeinfo
        // row of ORDD and charge 5 from login().
        dto = run("/photon/ord/delivery/select", params("cd", "0000001", "name", "山田商店 本店", "zip", "100-0001"), login("ORDD"));
        assertEquals("true", dto.get("dsel.close_flg"));
        assertEquals("0000001", ((Map<?, ?>) session.get("aec_user_delivery")).get("user_delivery_cd"));
        assertEquals("0000001", value("SELECT val->>'user_delivery_cd' FROM entity_data WHERE edit_table_cd='userchargeinfo' "
                + "AND val->>'user_cd'='ORDD' AND val->>'user_charge_id'='5'"));

        // VariableModule collects cd, name and zip into d, which the merge reads as delivery_info;
        // column_info marks user_delivery_cd as key 1 with etcol_autonum_use_sequence set.
        act("ord_dmerge", "/ord/delivery/merge",
                m("VariableModule", "d", J("variables", "{\"user_delivery_cd\":{\"transfer_type\":\"param\",\"transfer_val\":\"cd\"},"
                        + "\"user_delivery_name\":{\"transfer_type\":\"param\",\"transfer_val\":\"name\"},"
                        + "\"zip\":{\"transfer_type\":\"param\",\"transfer_val\":\"zip\"}}")),
                m("MergeDeliveryInfoModule", "merge", J("common", "{}"), S("tenant_id", "1"), P("user_cd", "user"),
                        D("delivery_info", "d"), J("column_info", "[{\"col_cd\":\"user_delivery_cd\",\"key_no\":1,"
                                + "\"soft_const\":{\"etcol_autonum_use_sequence\":\"1\"}},{\"col_cd\":\"user_delivery_name1\","
                                + "\"key_no\":0,\"soft_const\":{\"text_length_max\":30}},{\"col_cd\":\"user_delivery_name2\","
                                + "\"key_no\":0,\"soft_const\":{}},{\"col_cd\":\"zip\",\"key_no\":0,\"soft_const\":{}}]")));
        // There is no login here, so the user comes in as a parameter; an empty cd gets the code
        // 0000002, after the 0000001 saved above.
        dto = run("/photon/ord/delivery/merge", params("user", "ORDD", "cd", "", "name", "大阪支店", "zip", "530-0001"), null);
        assertEquals("success", dto.get("merge.result_code"));
        assertEquals("0000002", dto.get("merge.generated_value"));
        // Sending 0000002 again updates that row. string_agg would join two zips with a comma if a
        // second row had been inserted, so 530-0002 alone shows a single row.
        dto = run("/photon/ord/delivery/merge", params("user", "ORDD", "cd", "0000002", "name", "大阪支店", "zip", "530-0002"), null);
        assertEquals("success", dto.get("merge.result_code"));
        assertEquals("530-0002", value("SELECT string_agg(val->>'zip', ',') FROM entity_data WHERE edit_table_cd='userdelivery' "
                + "AND val->>'user_delivery_cd'='0000002'"));
    }

    /** tax of A 1005, B 1005 (10%) and C 555 (8%) for a user rounding down */
    @Test
    public void taxIsWorkedPerLineAndPerRateTotal() throws Exception {
        // ORDL works tax per line and ORDS per rate total, both rounding down. Per line: 1005 x
        // 10% = 100.5 -> 100 twice and 555 x 8% = 44.4 -> 44, giving 244. Per total: 2010 x 10% =
        // 201 plus 44.4 -> 44, giving 245.
        user("ORDL", "1", "1", "0");
        user("ORDS", "2", "1", "0");
        TaxRulesTest.taxAction("ord_tax", "/ord/tax");
        assertEquals("244", run("/photon/ord/tax", params("user", "ORDL"), null).get("tax.total_tax_price"));
        assertEquals("245", run("/photon/ord/tax", params("user", "ORDS"), null).get("tax.total_tax_price"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void orderHistoryDetailHasFeeDeliveryAndCampaignLinesWithTaxFactors() throws Exception {
        // ORDO1 is tax-exclusive (tax_div 1); its five detail lines are ORDA, ORDC, FEE, DELIVERY
        // and CAMPAIGN, in that order.
        TaxRulesTest.order("ORDO1", "1");
        TaxRulesTest.orderHisAction("ord_ohis", "/ord/orderhis");
        ActionDto dto = run("/photon/ord/orderhis", params("order_no", "ORDO1"), null);
        List<Map<String, Object>> list = (List<Map<String, Object>>) dto.get("his.list");
        // All five lines come back. The first, ORDA 1000 x 2, is shown with sub_total 2000, while
        // the third, the FEE line, is hidden; its 300, the 800 delivery line and the -100 campaign
        // line come back as separate values.
        assertEquals(5, list.size());
        assertEquals("true", list.get(0).get("is_display"));
        assertEquals("2000", list.get(0).get("sub_total"));
        assertEquals("false", list.get(2).get("is_display"));
        assertEquals("300", dto.get("his.charge_fee"));
        assertEquals("800", dto.get("his.delivery_fee"));
        assertEquals("-100", dto.get("his.campaign_price"));
        // 0.10 matches W1's discount_rate of 10 for the order date 2024-05-01, and the 600 below
        // is the deliveryfee row for 東京都, the order's city.
        assertEquals("0.10", dto.get("his.discount_rate"));
        assertEquals("600", ((Map<String, Object>) dto.get("his.delivery_fee_map")).get("delivery_fee"));
        // Fees on this tax-exclusive order get a factor of 1; the tax-inclusive order in
        // TaxRulesTest gets 1.1.
        assertEquals("1", dto.get("his.charge_fee_taxrate"));
        assertEquals("1", dto.get("his.delivery_fee_taxrate"));
    }

    @Test
    public void paymentSettingsAreSavedAndTheOrderFormChoicesUpdated() throws Exception {
        act("ord_pay", "/ord/payment", m("PaymentUpdateModule", "pay", S("sql_file_dir_path", SQL_DIR),
                P("payment.payment_cd", "payment_cd"), P("payment.disp_flg", "disp_flg"), P("payment.description", "description")));
        Map<String, Object> params = params("payment_cd", "01", "disp_flg", "1", "description", "代引き");
        // Parallel arrays: element i of threshold pairs with element i of fee, giving the rows
        // 10000/330 and 30000/440.
        params.put("cod_fee_setting.threshold", new String[]{"10000", "30000"});
        params.put("cod_fee_setting.fee", new String[]{"330", "440"});
        run("/photon/ord/payment", params, null);
        // string_agg over every codfeesetting row yields exactly the two sent, ordered by sort_no,
        // so the fixture row with fee 300 is no longer among them.
        assertEquals("10000:330,30000:440", value("SELECT string_agg((val->>'threshold')||':'||(val->>'fee'), ',' "
                + "ORDER BY val->>'sort_no') FROM entity_data WHERE edit_table_cd='codfeesetting'"));
        assertEquals("代引き", value("SELECT val->>'description' FROM entity_data WHERE edit_table_cd='payment' AND val->>'payment_cd'='01'"));
        // The payment form field's choice_list is rewritten as well; the expected text holds
        // payment codes 01 to 04, each followed by its name.
        assertEquals("\"01,代金引換,02,銀行振込,03,コンビニ決済,04,クレジットカード\"",
                value("SELECT val->>'choice_list' FROM entity_data WHERE edit_table_cd='formfield'"));
    }

    @Test
    public void personInChargeIsSavedWithADeliveryAddressThenUpdated() throws Exception {
        // ORDP already owns address D9, 名古屋 at 450-0001, inserted next.
        user("ORDP", "1", "1", "0");
        sql("INSERT INTO entity_data (tenant_id, edit_table_cd, val) VALUES ('1','userdelivery','{\"user_delivery_cd\":\"D9\","
                + "\"user_cd\":\"ORDP\",\"user_delivery_name1\":\"名古屋\",\"user_delivery_name2\":\"\",\"zip\":\"450-0001\"}')");
        // With delivery_privilege 2, the address reaches the merge as d, built from the cd, name
        // and zip parameters.
        act("ord_charge", "/ord/charge",
                m("VariableModule", "d", J("variables", "{\"user_delivery_cd\":{\"transfer_type\":\"param\",\"transfer_val\":\"cd\"},"
                        + "\"user_delivery_name\":{\"transfer_type\":\"param\",\"transfer_val\":\"name\"},"
                        + "\"zip\":{\"transfer_type\":\"param\",\"transfer_val\":\"zip\"}}")),
                m("MergeUserChargeInfoModule", "charge", S("tenant_id", "1"), P("user_charge_id", "id"), P("user_cd", "user"),
                        P("user_charge_name", "charge"), S("delivery_privilege", "2"), D("delivery_info", "d"),
                        S("sql_file_dir_path", SQL_DIR)));
        // cd is X, yet the saved row carries D9, the code of ORDP's address with this name and
        // zip.
        run("/photon/ord/charge", params("id", "c1", "user", "ORDP", "charge", "Hanako", "cd", "X", "name", "名古屋", "zip", "450-0001"), null);
        String q = "SELECT string_agg(val->>'user_delivery_cd', ',') FROM entity_data WHERE edit_table_cd='userchargeinfo' "
                + "AND val->>'user_cd'='ORDP' AND val->>'user_charge_id'='c1'";
        assertEquals("D9", value(q));
        // An empty cd and name with a new zip updates the same c1 row; the query is reused with
        // zip selected in place of user_delivery_cd.
        run("/photon/ord/charge", params("id", "c1", "user", "ORDP", "charge", "Hanako", "cd", "", "name", "", "zip", "450-0009"), null);
        assertEquals("450-0009", value(q.replace("user_delivery_cd", "zip")));
        // without the right to edit addresses the customer's address is taken; a customer that is not there gives none
        act("ord_charge_view", "/ord/charge/view", m("MergeUserChargeInfoModule", "charge", S("tenant_id", "1"), P("user_charge_id", "id"),
                P("user_cd", "user"), S("delivery_privilege", "1"), S("sql_file_dir_path", SQL_DIR)));
        run("/photon/ord/charge/view", params("id", "c2", "user", "ORDNONE"), null);
        // count(*) comes back as a Long, hence 1L; exactly one row is saved for the unknown
        // customer.
        assertEquals(1L, value("SELECT count(*) FROM entity_data WHERE edit_table_cd='userchargeinfo' AND val->>'user_cd'='ORDNONE'"));
        // a row that the update does not match (its id is a number) is not saved, and the request fails
        sql("INSERT INTO entity_data (tenant_id, edit_table_cd, val) VALUES ('1','userchargeinfo','{\"user_cd\":\"ORDP\",\"user_charge_id\":7}')");
        try {
            // The id is sent as the string 7, while the stored row holds the number 7.
            run("/photon/ord/charge/view", params("id", "7", "user", "ORDP"), null);
            fail("the person in charge was not saved");
        } catch (RuntimeException expected) {
            // GeneralAction renders the 500 page
        }
    }

    @Test
    public void pdfMappersTurnAUserAndDataIntoParameterRows() throws Exception {
        // This user row has no tax_calc_div or fraction fields; they still appear, as null, in the
        // mapped rows.
        Map<String, Object> userRow = map("user_cd", "U1", "tax_div", "1");
        Map<String, Object> data = map("first", map("estimate_no", "E1"), "list",
                java.util.Arrays.asList(map("item_cd", "A"), map("item_cd", "B")));
        Map<String, Object> common = map("systemsetting", map("shopName", map("note", "テレネゾ")));
        // The estimate mapper gives one row per list entry. It merges the entry, the user fields,
        // the options, the fields of first, a 1-based record_no, and shop_name from
        // common.systemsetting.shopName.note.
        List<Map<String, Object>> rows = PdfMapperFactory.getInstance("estimate", common).setupData(data, User.valueOf(userRow), map("copies", 1));
        assertEquals(2, rows.size());
        // The row is compared through toString, so its key iteration order is part of what is
        // checked.
        assertEquals("{item_cd=B, user_cd=U1, tax_div=1, tax_calc_div=null, tax_fraction_div=null, price_fraction_div=null, copies=1, "
                + "estimate_no=E1, record_no=2, shop_name=テレネゾ}", rows.get(1).toString());
        // With no data, the invoice mapper still returns a first row, and it carries user_cd.
        assertTrue(PdfMapperFactory.getInstance("invoice", common).setupData(User.valueOf(userRow), null).get(0).containsKey("user_cd"));
    }
}
