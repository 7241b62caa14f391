/*
 * Tests the modules that build the maintenance screen of edit table item, under tenant sd, from
 * its setting rows. Before each test, setUp empties every sd row, recreates the code sequence and
 * stores four column settings and three items. Each test passes module JSON to run, which puts
 * LOAD first, stores the action under a fresh URL and requests it. The DTO values or table rows
 * are then checked. LOAD must come first because COLS and KEYS read its result from the DTO.
 */
package jp.telnezo.photon.module.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import jp.telnezo.photon.PhotonTestSupport;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.util.CryptUtil;

/**
 * The maintenance screen of edit table item (tenant sd) built from its setting rows, one action per request.
 */
public class SettingDataItemScreenTest extends PhotonTestSupport {

    /** column settings of item, as stored in entity_field.setting */
    private static final String[][] FIELDS = {
        {"item_cd", "{\"col_name\":\"商品コード\",\"key_no\":\"1\",\"data_input_type\":\"1\",\"link_flg\":\"1\",\"etcol_autonum_use_sequence\":\"1\",\"etcol_autonum_div\":\"1\",\"etcol_autonum_length\":\"5\"}"},
        {"item_name", "{\"col_name\":\"商品名\",\"key_no\":\"0\",\"data_input_type\":\"1\",\"required_flg\":\"1\",\"validation_set\":\"sd_required\",\"link_flg\":\"1\"}"},
        {"list_price", "{\"col_name\":\"価格\",\"key_no\":\"0\",\"data_input_type\":\"1\",\"text_data_format\":\"1\",\"text_number_digit_div\":\"1\",\"text_number_digit_integral\":\"8\",\"text_number_digit_decimal\":\"0\"}"},
        {"item_kind", "{\"col_name\":\"区分\",\"key_no\":\"0\",\"data_input_type\":\"4\",\"choice_list\":\"1:食品\\n2:雑貨\"}"},
    };
    /**
     * Search conditions. Condition cond_no n reads request parameter c_n, and a range reads
     * c_n_from and c_n_to. {1} is replaced by the value, and $$ is PostgreSQL dollar quoting.
     * Condition 2 is a range: where_query applies to the lower bound and where_query_end to the
     * upper. For example, c_2_from=500 keeps A001 (1200) and B001 (800).
     */
    private static final String CONDS = "[{\"cond_no\":\"1\",\"col_name\":\"商品名\",\"data_input_type\":\"1\",\"where_query\":\"val->>$$item_name$$ LIKE $$%{1}%$$\"},"
        + "{\"cond_no\":\"2\",\"col_name\":\"価格\",\"data_input_type\":\"32\",\"where_query\":\"(val->>$$list_price$$)::numeric >= {1}\",\"where_query_end\":\"(val->>$$list_price$$)::numeric <= {1}\"},"
        + "{\"cond_no\":\"3\",\"col_name\":\"区分\",\"data_input_type\":\"4\",\"choice_list\":\"1:食品\\n2:雑貨\",\"where_query\":\"val->>$$item_kind$$ = $${1}$$\"}]";
    /**
     * Sort settings chosen by the request parameter sort through its record_no. With sort=2 and
     * c_1 matching A001 (1200) and B001 (800), price DESC puts A001 first.
     */
    private static final String SORTS = "[{\"record_no\":\"1\",\"order_query\":\"val->>$$item_cd$$\"},{\"record_no\":\"2\",\"order_query\":\"(val->>$$list_price$$)::numeric DESC\"}]";
    /**
     * Wraps raw JSON as a static transfer setting, so the %s must already be valid JSON: a string
     * needs its quotes, which str adds.
     */
    private static final String STATIC = "{\"transfer_type\":\"static\",\"transfer_val\":%s}";
    /**
     * Common settings for the modify and delete modules. itemImgDir's note is the file directory,
     * filled in by String.format. sdkey is the key the password test passes to
     * CryptUtil.digestPassword.
     */
    private static final String COMMON = "{\"systemsetting\":{\"itemImgDir\":{\"note\":\"%s\"},\"projectCryptKey\":{\"note\":\"sdkey\"}}}";

    /**
     * Counter for unique action ids. It is static and never reset, so the ids keep rising across
     * the tests of one run and a URL is not reused.
     */
    private static int seq = 0;

    /**
     * Runs once per class. The row is for tenant 1, so setUp, which deletes only sd rows, leaves
     * it in place for every test.
     */
    @org.junit.BeforeClass
    public static void validationSet() {
        // The sd_required validation set named by item_name's validation_set. It checks required
        // input and takes its message from id commonRequired, with the column name as parameter.
        sql("INSERT INTO validation_set (tenant_id, validation_set_id, validations) VALUES ('1', 'sd_required', '{\"list\":[{\"module_id\":\"RequiredValidationModule\","
            + "\"message\":{\"id\":{\"type\":\"static\",\"val\":\"commonRequired\"},\"param\":{\"type\":\"static_json\",\"val\":{\"name\":{\"type\":\"name\"}}}}}]}')"); // no is_last
    }

    @Before
    public void setUp() {
        // Recreating the sequence restarts it on every test. Tests that check a generated code
        // call setval first, so the next value is known.
        sql("DELETE FROM entity_data WHERE tenant_id = 'sd'; DELETE FROM entity_field WHERE tenant_id = 'sd'; DELETE FROM entity WHERE tenant_id = 'sd';"
            + "DROP SEQUENCE IF EXISTS seq_sf_sd_item_item_cd; CREATE SEQUENCE seq_sf_sd_item_item_cd;");
        // sort_no is the array index, so LOAD returns the columns in FIELDS order. The settings go
        // into a SQL literal without escaping.
        for (int i = 0; i < FIELDS.length; i++) {
            sql(String.format("INSERT INTO entity_field (tenant_id, edit_table_cd, col_cd, sort_no, setting) VALUES ('sd', 'item', '%s', %d, '%s')",
                FIELDS[i][0], i, FIELDS[i][1]));
        }
        // A001 and B001 both contain りんご in their names, which the search tests depend on. A002
        // and B001 give the range tests prices below and inside their bounds.
        insertItem("A001", "りんご", "1200", "1");
        insertItem("A002", "みかん", "300", "1");
        insertItem("B001", "りんごジャム", "800", "2");
    }

    /**
     * Values go unescaped into JSON inside a SQL literal, so a caller passing a single quote must
     * double it, as the search test does with O''Brien.
     */
    private static void insertItem(String cd, String name, String price, String kind) {
        sql(String.format("INSERT INTO entity_data (tenant_id, edit_table_cd, val) VALUES ('sd', 'item', "
            + "'{\"item_cd\":\"%s\",\"item_name\":\"%s\",\"list_price\":\"%s\",\"item_kind\":\"%s\"}')", cd, name, price, kind));
    }

    /** loads the setting rows of edit table item from entity_field (every value a String) into set.first.cols.list / keys.list */
    private static final String LOAD = "{\"module_id\":\"SqlTextSelectModule\",\"return_prefix\":\"set\",\"after\":{},\"params\":{"
        + "\"search_form\":{\"transfer_type\":\"static_json\",\"transfer_val\":{}},\"sql_text\":{\"transfer_type\":\"static\",\"transfer_val\":"
        + "\"SELECT jsonb_build_object('list', jsonb_agg(setting || jsonb_build_object('col_cd', col_cd) ORDER BY sort_no)) AS cols, "
        + "jsonb_build_object('list', jsonb_agg(setting || jsonb_build_object('col_cd', col_cd) ORDER BY sort_no) FILTER (WHERE setting->>'key_no' <> '0')) AS keys "
        + "FROM entity_field WHERE tenant_id = 'sd' AND edit_table_cd = 'item'\"}}}";
    /**
     * Reads LOAD's aggregated column settings. This only works in an action whose first module is
     * LOAD, which run ensures.
     */
    private static final String COLS = "{\"transfer_type\":\"dto\",\"transfer_val\":\"set.first.cols.list\"}";
    /**
     * Only settings whose key_no is not '0' are included, which in FIELDS is item_cd alone.
     */
    private static final String KEYS = "{\"transfer_type\":\"dto\",\"transfer_val\":\"set.first.keys.list\"}";

    /** one module of an action; params: name, JSON transfer setting, ... */
    private static String mod(String moduleId, String prefix, String... params) {
        // params alternate between a name and its JSON transfer setting. An odd count fails at
        // params[i + 1].
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            // The comma goes before every entry but the first. Values are appended raw, so each
            // must already be a JSON object such as st or COLS returns.
            sb.append(sb.length() == 0 ? "" : ",").append('"').append(params[i]).append("\":").append(params[i + 1]);
        }
        // after is always empty here. validation() later replaces it in ParamValidateModule's text
        // to add a break on validate_ng.
        return "{\"module_id\":\"" + moduleId + "\",\"return_prefix\":\"" + prefix + "\",\"after\":{},\"params\":{" + sb + "}}";
    }

    /** inserts an action of the given modules under a new URL and requests it */
    private static ActionDto run(Map<String, Object> request, String... modules) throws Exception {
        // Gives each call its own action id and URL, so a test can run several actions without one
        // overwriting another.
        String id = "sd_" + (++seq);
        // LOAD comes before the given modules so that set.first.cols.list and keys.list exist when
        // they run.
        action("photon", id, "/" + id, "[" + LOAD + "," + String.join(",", modules) + "]",
            "HTMLGeneralEditPageOutputModule", "{\"template_path\":{\"transfer_type\":\"static\",\"transfer_val\":\"/x.html\"}}");
        // Actions are served under the /photon prefix, so "/sd_3" is requested as "/photon/sd_3".
        return request("/photon/" + id, request);
    }

    /**
     * Builds a static transfer setting around JSON that is already valid.
     */
    private static String st(String json) {
        return String.format(STATIC, json);
    }

    /**
     * Wraps s in quotes without escaping it, so s must contain no quote or backslash.
     */
    private static String str(String s) {
        return st("\"" + s + "\"");
    }

    /**
     * Fixes the tenant and the table, and passes page and limit as static strings. The detail and
     * list tests pass them empty. The sort record comes from the request parameter sort.
     */
    private static String searchForm(String page, String limit) {
        return st("{\"tenantId\":{\"type\":\"static\",\"val\":\"sd\"},\"editTableCd\":{\"type\":\"static\",\"val\":\"item\"},"
            + "\"page\":{\"type\":\"static\",\"val\":\"" + page + "\"},\"limit\":{\"type\":\"static\",\"val\":\"" + limit + "\"},"
            + "\"sort\":{\"type\":\"param\",\"val\":\"sort\"}}");
    }

    /**
     * Reads one JSON field of the item with that code. It returns null when no such row exists,
     * which the delete tests rely on.
     */
    private static Object row(String cd, String key) {
        return value("SELECT val->>'" + key + "' FROM entity_data WHERE tenant_id = 'sd' AND edit_table_cd = 'item' AND val->>'item_cd' = '" + cd + "'");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> input(ActionDto dto, String key) {
        // Scans the input_list that a module with prefix r produced. The first entry with a
        // matching key wins.
        for (Map<String, Object> in : (List<Map<String, Object>>) dto.get("r.input_list")) {
            if (key.equals(in.get("key"))) {
                return in;
            }
        }
        // No entry carries that key.
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> mode(Map<String, Object> in, String part) {
        // An input's values and inputs are maps keyed by the empty string, as the form settings
        // store them. This returns that single entry and throws if part is missing.
        return (Map<String, Object>) ((Map<String, Object>) in.get(part)).get("");
    }

    private static String modify(String cols) {
        // auto_generated_items reads autonum.map. That map is only filled when generateCode runs
        // earlier in the same action, as the save and attachment tests arrange.
        return mod("SettingDataToModifyProcessModule", "r", "tenant_id", str("sd"), "setting_data", cols,
            "common", st(String.format(COMMON, new File("target/sdimg").getAbsolutePath())),
            "user", st("{\"name\":{\"type\":\"static\",\"val\":\"admin\"}}"),
            "auto_generated_items", "{\"transfer_type\":\"dto\",\"transfer_val\":\"autonum.map\"}");
    }

    private static String generateCode() {
        // Builds item codes under the autonum prefix from the autonum settings of item_cd: the
        // sequence and a length of 5.
        return mod("SettingDataToGenerateCodeProcessModule", "autonum", "tenant_id", str("sd"), "edit_table_cd", str("item"),
            "setting_data", COLS);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void searchFormFromTheConditions() throws Exception {
        // SettingDataToGeneralSearchFormModule turns CONDS into sf.input_list and sf.button_list.
        // GeneralSearchFormCreateModule then fills them from the request values c_1, c_3 and
        // c_2_from.
        ActionDto dto = run(params("c_1", "りんご", "c_3", "2", "c_2_from", "100"), mod("SettingDataToGeneralSearchFormModule", "sf", "setting_data", st(CONDS)),
            mod("GeneralSearchFormCreateModule", "r", "input_list", "{\"transfer_type\":\"dto\",\"transfer_val\":\"sf.input_list\"}",
                "button_list", "{\"transfer_type\":\"dto\",\"transfer_val\":\"sf.button_list\"}"));
        assertEquals("りんご", dto.get("r.form_items.input.c_1.value"));
        assertEquals("商品名", dto.get("r.form_items.input.c_1.caption"));
        assertEquals("combobox", dto.get("r.form_items.input.c_3.type"));
        assertEquals("2", dto.get("r.form_items.input.c_3.value"));
        // The combobox list is an empty entry followed by the choices split from choice_list at
        // the newline and the colon.
        List<Map<String, Object>> kinds = (List<Map<String, Object>>) dto.get("r.form_items.input.c_3.list");
        assertEquals("[, 食品, 雑貨]", kinds.stream().map(m -> m.get("list_caption")).collect(java.util.stream.Collectors.toList()).toString());
        // The data_input_type 32 condition becomes a range input. Its lower value comes from
        // c_2_from, and the range separator is a full-width tilde.
        assertEquals("range_number", dto.get("r.form_items.input.c_2.type"));
        assertEquals("100", dto.get("r.form_items.input.c_2.value_from"));
        assertEquals("～", dto.get("r.form_items.input.c_2.range_separator"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void resultListWithLikeSortPagingAndNumberFormat() throws Exception {
        // The list module combines the column settings, conditions, sorts and keys.
        // searchForm("1", "1") asks for page 1 with one row per page.
        String searchList = mod("SettingDataToSearchListProcessModule", "r",
            "column_map", COLS, "search_map", st(CONDS), "sort_data", st(SORTS), "key_columns", KEYS,
            "search_form", searchForm("1", "1"));
        ActionDto dto = run(params("c_1", "りんご", "sort", "2"), searchList);
        List<Map<String, Object>> list = (List<Map<String, Object>>) dto.get("r.list");
        // The count covers all matches, two here, while the list holds only the single row of page
        // 1.
        assertEquals(2, dto.get("r.cnt"));
        assertEquals(1, list.size());
        assertEquals("A001", list.get(0).get("item_cd"));
        // list_price is stored as "1200" and comes back with a thousands separator from its number
        // format settings.
        assertEquals("1,200", list.get(0).get("list_price"));
        // quotes, $ and comment marks in a search value are matched as text
        insertItem("C009", "O''Brien $$; --/*", "100", "1");
        // The doubled quote stores O'Brien. The request value with a quote, $$, ; and comment
        // marks must find exactly that row.
        assertEquals("C009", run(params("c_1", "O'Brien $$; --/*"), searchList).get("r.first.item_cd"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void detailFormOfOneRow() throws Exception {
        // The detail module reads the row whose key matches the request's item_cd into
        // detail.first. The detail form module points each input at detail.first.<col>.
        // GeneralSearchFormCreateModule then resolves those values.
        ActionDto dto = run(params("item_cd", "A002"),
            mod("SettingDataToSearchDetailProcessModule", "detail", "column_map", COLS, "key_columns", KEYS,
                "search_form", searchForm("", "")),
            mod("SettingDataToGeneralDetailFormModule", "r", "setting_data", COLS, "key_columns", KEYS,
                "proc_mode", str("update"), "data", st("[{\"proc_mode\":{\"type\":\"static\",\"val\":\"update\"},"
                + "\"redisplay_flg\":{\"type\":\"param\",\"val\":\"redisplay_flg\"},\"content\":{\"val\":\"detail.first\"}}]")),
            mod("GeneralSearchFormCreateModule", "form", "input_list", "{\"transfer_type\":\"dto\",\"transfer_val\":\"r.input_list\"}"));
        assertEquals("みかん", dto.get("form.form_items.input.item_name.value"));
        assertEquals("A002", dto.get("form.form_items.input.item_cd.value"));
        assertEquals("1", dto.get("form.form_items.input.item_kind.value"));
        assertEquals("みかん", dto.get("detail.first.item_name"));
        assertEquals("detail.first.item_name", mode(input(dto, "item_name"), "values").get("val"));
        assertEquals("商品名", mode(input(dto, "item_name"), "inputs").get("caption"));
        // In update mode the key column keeps its request parameter as its value and is marked not
        // editable, so the key cannot change.
        assertEquals("param", mode(input(dto, "item_cd"), "values").get("type"));
        assertEquals(false, mode(input(dto, "item_cd"), "inputs").get("is_editable"));
        assertEquals("食品", ((List<Map<String, Object>>) mode(input(dto, "item_kind"), "inputs").get("list")).get(0).get("list_caption"));
    }

    @Test
    public void detailSplitsAtTheSeparatorAndGuidesInFullWidth() throws Exception {
        // tags splits its stored value at the | separator. memo has a maximum of 10 under length
        // count type 2, which the guide tests.
        sql("INSERT INTO entity_field (tenant_id, edit_table_cd, col_cd, sort_no, setting) VALUES ('sd', 'item', 'tags', 5, '{\"key_no\":\"0\",\"data_input_type\":\"5\","
            + "\"ex_field_flg\":\"1\",\"choice_list_separator\":\"|\"}'), ('sd', 'item', 'memo', 6, '{\"key_no\":\"0\",\"data_input_type\":\"1\",\"input_help_disp_flg\":\"1\","
            + "\"text_length_count_type\":\"2\",\"text_length_limit_type\":\"1\",\"text_length_max\":\"10\",\"text_length_min\":\"\"}')");
        sql("UPDATE entity_data SET val = val || '{\"tags\":\"x|y\"}' WHERE tenant_id = 'sd' AND val->>'item_cd' = 'A002'");
        ActionDto dto = run(params("item_cd", "A002"), mod("SettingDataToSearchDetailProcessModule", "detail", "column_map", COLS, "key_columns", KEYS,
                "search_form", searchForm("", "")),
            mod("SettingDataToGeneralDetailFormModule", "r", "setting_data", COLS, "key_columns", KEYS, "guide_message_count_type", str("2")));
        // The stored "x|y" comes back as an array of two strings.
        assertEquals("[x, y]", java.util.Arrays.toString((Object[]) dto.get("detail.first.tags")));
        // With guide_message_count_type 2, the limit of 10 is shown as 5 full-width or 10
        // half-width characters.
        assertEquals("【全角5字（半角10字）以内】", mode(input(dto, "memo"), "inputs").get("column_guide"));
    }

    @Test
    public void codeFromTheSequence() throws Exception {
        // setval to 41 makes the next value 42. The autonum length of 5 pads it to 00042.
        sql("SELECT setval('seq_sf_sd_item_item_cd', 41)");
        ActionDto dto = run(params(), generateCode());
        assertEquals("00042", dto.get("autonum.map.item_cd"));
    }

    /** validation of the save request, from the setting rows, through ParamValidateModule (message texts of db/14) */
    private static String[] validation() {
        // Three modules. VariableModule puts the message rows of tenant 1's mesg table under
        // common.mesg. SettingDataToParamValidationModule builds the validation setting from the
        // columns, and ParamValidateModule applies it. The value query runs when this method is
        // called, inside the test.
        return new String[] {"{\"module_id\":\"VariableModule\",\"return_prefix\":\"common\",\"after\":{},\"params\":{\"variables\":"
            + "{\"transfer_type\":\"static_json\",\"transfer_val\":{\"mesg\":{\"transfer_type\":\"static_json\",\"transfer_val\":"
            + value("SELECT jsonb_object_agg(val->>'id', val) FROM entity_data WHERE tenant_id = '1' AND edit_table_cd = 'mesg'") + "}}}}}",
            mod("SettingDataToParamValidationModule", "pv", "tenant_id", str("sd"), "setting_data", COLS),
            mod("ParamValidateModule", "v", "param_json", "{\"transfer_type\":\"dto\",\"transfer_val\":\"pv.validation_setting.params.param_json\"}",
                "param_names", "{\"transfer_type\":\"dto\",\"transfer_val\":\"pv.validation_setting.params.param_names\"}")
                .replace("\"after\":{}", "\"after\":{\"validate_ng\":{\"result_type\":\"break\"}}")};
    }

    @Test
    public void digitNamesAndSelectionPopupWithoutCommon() throws Exception {
        // Column settings passed directly, with no common settings. list_price names its digit
        // setting through ao_set_name_digit_integral. item_kind uses type 24 with a selection
        // popup on table item.
        String cols = st("[{\"col_cd\":\"item_cd\",\"key_no\":\"1\"},{\"col_cd\":\"list_price\",\"key_no\":\"0\",\"data_input_type\":\"1\",\"text_data_format\":\"1\","
            + "\"text_number_digit_div\":\"2\",\"ao_set_name_digit_integral\":\"priceDigit\"},{\"col_cd\":\"item_kind\",\"key_no\":\"0\",\"data_input_type\":\"24\",\"sel_popup_edit_table_cd\":\"item\"}]");
        ActionDto dto = run(params("edit_table_cd", "item", "item_kind", "A001"), mod("SettingDataToParamValidationModule", "pv", "tenant_id", str("sd"), "setting_data", cols));
        // The popup column is checked against a list, while list_price gets no map entry for
        // checking.
        assertTrue(((Map<?, ?>) dto.get("pv.list_for_check")).containsKey("item_kind"));
        assertNull(dto.get("pv.map_for_check.list_price"));
        // A list without search_map or key_columns still returns A001 first with its price
        // formatted.
        dto = run(params(), mod("SettingDataToSearchListProcessModule", "r", "column_map", cols, "sort_data", st(SORTS), "search_form", searchForm("", "")));
        assertEquals("1,200", dto.get("r.first.list_price"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void saveValidatesInsertsAndUpdates() throws Exception {
        // copyOf extends the three validation modules to five slots. The code generation and the
        // modify module fill the last two, so they run only after validation passes.
        String[] save = java.util.Arrays.copyOf(validation(), 5);
        save[3] = generateCode();
        save[4] = modify(COLS);
        // The next sequence value is 10, so an insert gets code 00010.
        sql("SELECT setval('seq_sf_sd_item_item_cd', 9)");
        // An empty item_name fails sd_required. The break on validate_ng stops the action, so the
        // modify module never runs and r stays absent.
        ActionDto dto = run(params("edit_table_cd", "item", "item_name", "", "list_price", "500"), save);
        assertEquals("validate_ng", dto.get("v.validate_result"));
        assertEquals("商品名を入力してください。", ((List<jp.telnezo.photon.message.ActionDtoMessage>) dto.getMessages().get("error_field")).get(0).getMessage());
        assertNull(dto.get("r"));

        // With valid input the row is inserted under the generated code 00010.
        dto = run(params("edit_table_cd", "item", "item_name", "ぶどう", "list_price", "500"), save);
        assertEquals(0, dto.get("r.sql-result"));
        assertEquals("ぶどう", row("00010", "item_name"));

        // up_flg 1 makes this an update of the row keyed A002. The A001 check shows no other row
        // changed.
        dto = run(params("edit_table_cd", "item", "up_flg", "1", "item_cd", "A002", "item_name", "温州みかん", "list_price", "350"), save);
        assertEquals(0, dto.get("r.sql-result"));
        assertEquals("温州みかん", row("A002", "item_name"));
        assertEquals("りんご", row("A001", "item_name"));
    }

    @Test
    public void attachmentStoredBesideItsRow() throws Exception {
        File dir = new File("target/sdimg");
        dir.mkdirs();
        File upload = File.createTempFile("upload", ".png");
        Files.write(upload.toPath(), new byte[] {1, 2, 3});
        // A type 7 column stored in ex_field, with itemImgDir as both its store path and its
        // context path setting.
        sql("INSERT INTO entity_field (tenant_id, edit_table_cd, col_cd, sort_no, setting) VALUES ('sd', 'item', 'item_img', 9, '{\"key_no\":\"0\","
            + "\"data_input_type\":\"7\",\"ex_field_flg\":\"1\",\"file_store_path_system_setting_id\":\"itemImgDir\",\"file_context_path_system_setting_id\":\"itemImgDir\"}')");
        // The uploaded file goes under the column name as a File array. Its original name goes
        // under the column name plus FileName.
        Map<String, Object> req = params("edit_table_cd", "item", "item_name", "ぶどう", "list_price", "500", "item_imgFileName", "photo.png");
        req.put("item_img", new File[] {upload});
        // The next code is 00020.
        sql("SELECT setval('seq_sf_sd_item_item_cd', 19)");
        ActionDto dto = run(req, generateCode(), modify(COLS));
        assertEquals(0, dto.get("r.sql-result"));
        assertEquals("photo.png", row("00020", "item_img"));
        String guid = (String) value("SELECT guid FROM entity_data WHERE tenant_id = 'sd' AND edit_table_cd = 'item' AND val->>'item_cd' = '00020'");
        // The stored file name combines the row's guid, the table, the column and the upload's
        // extension. An attachment row records that name, while the item row keeps the original
        // name.
        String stored = guid + "_item_item_img.png";
        assertTrue(new File(dir, stored).exists());
        assertEquals(stored, value("SELECT val->>'file_name' FROM entity_data WHERE tenant_id = 'sd' AND edit_table_cd = 'attachment'"));
    }

    private static String delete(String deleteType) {
        // delete_type 0 removes the rows, and 1 sets is_deleted, as the next test shows. Each
        // selected_items value is a JSON object of key columns.
        return mod("SettingDataToDeleteProcessModule", "r", "tenant_id", str("sd"), "edit_table_cd", str("item"),
            "setting_data", COLS, "delete_type", str(deleteType),
            "delete_target_data", "{\"transfer_type\":\"param_multi\",\"transfer_val\":\"selected_items\"}",
            "user", st("{\"name\":{\"type\":\"static\",\"val\":\"admin\"}}"));
    }

    @Test
    public void deletePhysicallyOrLogically() throws Exception {
        // Only A002 is removed physically, and A001 stays.
        ActionDto dto = run(params("selected_items", "{\"item_cd\":\"A002\"}"), delete("0"));
        assertEquals(0, dto.get("r.sql-result"));
        assertNull(row("A002", "item_name"));
        assertEquals("りんご", row("A001", "item_name"));

        // The logical delete flags B001 alone. A001 stays at 0.
        run(params("selected_items", "{\"item_cd\":\"B001\"}"), delete("1"));
        assertEquals(1, value("SELECT is_deleted FROM entity_data WHERE tenant_id = 'sd' AND val->>'item_cd' = 'B001'"));
        assertEquals(0, value("SELECT is_deleted FROM entity_data WHERE tenant_id = 'sd' AND val->>'item_cd' = 'A001'"));
    }

    @Test
    public void deleteKeepsTheFilesWhenALaterRowFails() throws Exception {
        File dir = new File("target/sddel");
        dir.mkdirs();
        Files.write(new File(dir, "a.png").toPath(), new byte[] {1});
        // item gets a delete_proc that raises for B001 and calls photon_delete_row for any other
        // key. A001 also gets a file in target/sddel.
        sql("INSERT INTO entity_field (tenant_id, edit_table_cd, col_cd, sort_no, setting) VALUES ('sd', 'item', 'item_img', 9, '{\"key_no\":\"0\","
            + "\"data_input_type\":\"7\",\"file_store_path_system_setting_id\":\"itemImgDir\"}');"
            + "UPDATE entity_data SET val = val || '{\"item_img\":\"a.png\"}' WHERE tenant_id = 'sd' AND val->>'item_cd' = 'A001';"
            + "CREATE OR REPLACE FUNCTION sd_delete_row(p_tenant text, p_table text, p_key jsonb) RETURNS int LANGUAGE plpgsql AS $f$ BEGIN "
            + "IF p_key->>'item_cd' = 'B001' THEN RAISE EXCEPTION 'B001 is in use'; END IF; RETURN photon_delete_row(p_tenant, p_table, p_key); END $f$;"
            + "INSERT INTO entity (tenant_id, edit_table_cd, delete_proc) VALUES ('sd', 'item', 'sd_delete_row')");
        // Two targets in order: A001 is deleted first, then B001 fails.
        Map<String, Object> req = multi(params(), "selected_items", "{\"item_cd\":\"A001\"}", "{\"item_cd\":\"B001\"}");
        // Adds common settings pointing itemImgDir at target/sddel, just before the user entry.
        ActionDto dto = run(req, delete("0").replace("\"user\":", "\"common\":" + st(String.format(COMMON, dir.getAbsolutePath())) + ",\"user\":"));
        // The failure gives -1. A001's row and its file remain, so the earlier row's deletion did
        // not stand.
        assertEquals(-1, dto.get("r.sql-result"));
        assertEquals("りんご", row("A001", "item_name"));
        assertTrue(new File(dir, "a.png").exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void outputWithLinksAndButtons() throws Exception {
        // A column with only a name, to show that a non-key column is left out of the button
        // parameters.
        sql("INSERT INTO entity_field (tenant_id, edit_table_cd, col_cd, sort_no, setting) VALUES ('sd', 'item', 'note', 9, '{\"col_name\":\"備考\"}')");
        ActionDto dto = run(params(), mod("SettingDataToGeneralOutputModule", "r", "setting_data", COLS, "edit_table_cd", str("item")));
        List<Map<String, Object>> cols = (List<Map<String, Object>>) dto.get("r.column_list.list");
        // The list begins with the selection checkbox and ends with buttons. Between them come the
        // FIELDS columns in order.
        assertEquals("selected_items", cols.get(0).get("key"));
        // item_cd and item_name have link_flg set and get numbered return links in their order.
        assertEquals("return_link_1", cols.get(1).get("link"));
        assertEquals("return_link_2", cols.get(2).get("link"));
        assertEquals("num", cols.get(3).get("format"));
        // The display map of item_kind comes from its choice_list, so value 2 shows the second
        // choice.
        assertEquals("雑貨", ((Map<String, Object>) ((Map<String, Object>) cols.get(4).get("disp_map")).get("val")).get("2"));
        assertEquals("buttons", cols.get(cols.size() - 1).get("key"));
        assertEquals("edit_table_data_detail", dto.get("r.object_info.buttons.action_id.val"));
        // The detail button takes the key item_cd from each row.
        assertEquals("row", dto.get("r.object_info.buttons.params.item_cd.type"));
        assertNull(dto.get("r.object_info.buttons.params.note"));
    }

    private static Map<String, Object> multi(Map<String, Object> params, String name, String... values) {
        // Stores the values as a String array under name and returns the same map, so calls can be
        // nested as in the input type test.
        params.put(name, values);
        return params;
    }

    @Test
    public void eachInputTypeTakesTheRequestValueItsWay() throws Exception {
        // Columns of table typ. multi and one are type 2, joined is type 5 with separator |, pw is
        // type 23, and zero is zero-filled to length 5. img is type 7 with no uploaded file.
        String cols = "[{\"col_cd\":\"k\",\"key_no\":\"1\",\"data_input_type\":\"1\"},{\"col_cd\":\"multi\",\"key_no\":\"0\",\"data_input_type\":\"2\"},"
            + "{\"col_cd\":\"joined\",\"key_no\":\"0\",\"data_input_type\":\"5\",\"ex_field_flg\":\"1\",\"choice_list_separator\":\"|\"},"
            + "{\"col_cd\":\"one\",\"key_no\":\"0\",\"data_input_type\":\"2\"},{\"col_cd\":\"pw\",\"key_no\":\"0\",\"data_input_type\":\"23\"},"
            + "{\"col_cd\":\"zero\",\"key_no\":\"0\",\"data_input_type\":\"1\",\"text_half_zero_fill_flg\":\"1\",\"text_length_max\":\"5\"},"
            + "{\"col_cd\":\"img\",\"key_no\":\"0\",\"data_input_type\":\"7\"}]";
        // Table typ needs its own key setting row so the modify module can match k.
        sql("INSERT INTO entity_field (tenant_id, edit_table_cd, col_cd, setting) VALUES ('sd', 'typ', 'k', '{\"key_no\":\"1\"}')");
        Map<String, Object> req = params("edit_table_cd", "typ", "k", "K1", "pw", "secret", "pw_chk", "1", "zero", "42", "img", "x.png");
        // multi gets two values, joined two, and one a single value.
        multi(multi(multi(req, "multi", "a", "b"), "joined", "x", "y"), "one", "z");
        assertEquals(0, run(req, modify(st(cols))).get("r.sql-result"));
        // Each type shapes its value: two values become an array, and a single value stays a
        // string. joined is joined with |. pw is digested with sdkey because pw_chk is set. zero
        // is padded to 00042, and img is not written. The key order is PostgreSQL's jsonb text
        // order.
        assertEquals("{\"k\": \"K1\", \"pw\": \"" + CryptUtil.digestPassword("secret", "sdkey") + "\", \"one\": \"z\", \"zero\": \"00042\", "
            + "\"multi\": [\"a\", \"b\"], \"joined\": \"x|y\"}", value("SELECT val::text FROM entity_data WHERE tenant_id = 'sd' AND edit_table_cd = 'typ'"));
        // a password without its change check is kept
        run(params("edit_table_cd", "typ", "up_flg", "1", "k", "K1", "pw", "other", "zero", "7"), modify(st(cols)));
        // Without pw_chk the update leaves the stored digest as it was, while zero is padded again
        // to 00007.
        assertEquals(CryptUtil.digestPassword("secret", "sdkey"), value("SELECT val->>'pw' FROM entity_data WHERE tenant_id = 'sd' AND edit_table_cd = 'typ'"));
        assertEquals("00007", value("SELECT val->>'zero' FROM entity_data WHERE tenant_id = 'sd' AND edit_table_cd = 'typ'"));
    }

    @SuppressWarnings("unchecked")
    private static String listed(Map<String, Object> request, String conds) throws Exception {
        // Lists with the given conditions and joins the item codes of r.list in their order with
        // commas, so a test can compare the matches as one string.
        ActionDto dto = run(request, mod("SettingDataToSearchListProcessModule", "r", "column_map", COLS, "search_map", st(conds),
            "sort_data", st(SORTS), "search_form", searchForm("", "")));
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> row : (List<Map<String, Object>>) dto.get("r.list")) {
            sb.append(sb.length() == 0 ? "" : ",").append(row.get("item_cd"));
        }
        return sb.toString();
    }

    @Test
    public void rangeCheckboxAndFixedConditions() throws Exception {
        // From 500: A001 (1200) and B001 (800). Up to 500: A002 (300). From 400 to 1000: B001
        // only.
        assertEquals("A001,B001", listed(params("c_2_from", "500"), CONDS));
        assertEquals("A002", listed(params("c_2_to", "500"), CONDS));
        assertEquals("B001", listed(params("c_2_from", "400", "c_2_to", "1000"), CONDS));
        // Condition 1 is type 2 and takes several values for c_1. Condition 2 is type 99: it has
        // no request value and always excludes A002.
        String box = "[{\"cond_no\":\"1\",\"data_input_type\":\"2\",\"where_query\":\"val->>$$item_kind$$ = $${1}$$\"},"
            + "{\"cond_no\":\"2\",\"data_input_type\":\"99\",\"where_query\":\"val->>$$item_cd$$ <> $$A002$$\"}]";
        assertEquals("A001,B001", listed(multi(params(), "c_1", "1", "2"), box));
        assertEquals("B001", listed(multi(params(), "c_1", "2"), box));
        // A logically deleted row drops out of the list, so only A001 remains.
        sql("UPDATE entity_data SET is_deleted = 1 WHERE tenant_id = 'sd' AND val->>'item_cd' = 'B001'");
        assertEquals("A001", listed(multi(params(), "c_1", "1", "2"), box));
    }

    @Test
    public void keysMatchOnlyTheirRow() throws Exception {
        // C001 has the same name as A001, so matching by name alone would change both rows.
        insertItem("C001", "りんご", "100", "1");
        run(params("edit_table_cd", "item", "up_flg", "1", "item_cd", "C001", "item_name", "青りんご", "list_price", "150"), generateCode(), modify(COLS));
        assertEquals("青りんご", row("C001", "item_name"));
        assertEquals("りんご", row("A001", "item_name"));
        ActionDto dto = run(params("item_cd", "Z999"), mod("SettingDataToSearchDetailProcessModule", "r", "column_map", COLS,
            "key_columns", KEYS, "search_form", searchForm("", "")));
        // A key that matches no row gives an empty string for each column instead of null.
        assertEquals("", dto.get("r.first.item_name"));
        // Deleting a key that is absent still succeeds and removes nothing, leaving the three
        // setup items plus C001.
        assertEquals(0, run(params("selected_items", "{\"item_cd\":\"Z999\"}"), delete("0")).get("r.sql-result"));
        assertEquals(4L, value("SELECT count(*) FROM entity_data WHERE tenant_id = 'sd' AND edit_table_cd = 'item'"));
        // In update mode the generator leaves autonum.map empty, so an existing code is not
        // replaced.
        assertEquals(0, ((Map<?, ?>) run(params("up_flg", "1"), generateCode()).get("autonum.map")).size());
    }
}
