/*
 * Exercises validation sets stored in `validation_set`, both through actions and by calling
 * validator classes directly. `sets()` inserts every set once with `vset` and `rule`, and writes
 * one SQL file. The action tests put message texts from the `mesg` rows into `common.mesg` with
 * `mesg()`, then run a validate module that stops the action on `validate_ng`. `texts` reads the
 * errors back from the DTO as sorted `field:text` strings. The last two tests call the rule
 * modules, `SingleValidator` and `Validator` without any action.
 */
package jp.telnezo.photon.module.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import jp.telnezo.photon.PhotonTestSupport;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.message.ActionDtoMessage;

/**
 * Validation through ActionDispatcher: validation sets in validation_set, message texts from db/14_validation.sql.
 */
public class ValidationTest extends PhotonTestSupport {

    /**
     * Output module and template used by every action here.
     */
    private static final String OUT = "HTMLGeneralEditPageOutputModule";
    private static final String OUT_PARAMS = "{\"template_path\":{\"transfer_type\":\"static\",\"transfer_val\":\"/validation.html\"}}";

    @BeforeClass
    public static void sets() throws Exception {
        // `is_last` on the required rule keeps the mail format rule from also failing an empty
        // value. The format rule skips blanks, so an empty mail gives only the "please enter"
        // message.
        vset("val_mail", rule("RequiredValidationModule", null, "commonRequired", ",\"is_last\":true"),
                rule("MailFormatValidationModule", null, "commonMailFormat", ",\"skip_blank\":true,\"is_last\":true"));
        vset("val_num", rule("NumOnlyFormatValidationModule", null, "commonNumOnly", ""));
        vset("val_zip", rule("ZipFormatValidationModule", null, "commonZipFormat", ""));
        vset("val_tel", rule("PhoneNumberFormatValidationModule", null, "commonPhoneNumberFormat", ""));
        vset("val_url", rule("UrlPatternFormatValidationModule", null, "commonUrlPatternFormat", ""));
        vset("val_ver", rule("VerNumberFormatValidationModule", null, "commonVerNumberFormat", ""));
        vset("val_code", rule("AlphaLowercaseNumUnderberFormatValidationModule", null, "commonAlphaLowercaseNumUnderberFormat", ""));
        vset("val_kana", rule("KanaOnlyFormatValidationModule", null, "commonKanaOnlyFormat", ""));
        vset("val_hkana", rule("HalfKanaOnlyFormatValidationModule", null, "commonHalfKanaOnlyFormat", ""));
        // Reads its list from `lst.json.dups`, which the `VariableModule` in
        // `eachRuleModuleAcceptsAndRefuses` builds from request params.
        vset("val_empty", rule("ListDataEmptyValidationModule", "{\"list\":{\"type\":\"dto\",\"val\":\"lst.json.dups\"}}", "commonListDataEmpty", ""));
        vset("val_exist", rule("ListDataExistValidationModule", "{\"list\":{\"type\":\"dto\",\"val\":\"lst.json.ids\"}}", "commonListDataExist", ""));
        // The accepting request sends `photo.JPG`, so the extension check is expected to ignore
        // case.
        vset("val_ext", rule("ExtensionValidationModule", "{\"list\":{\"type\":\"static_json\",\"val\":[\".jpg\",\".png\"]}}", "commonExtension", ""));
        vset("val_pw", rule("PassCharaValidationModule", "{\"pw_check_kind\":{\"type\":\"static\",\"val\":\"2\"}}", "commonPassChara", ""));
        // A relative path, resolved against the working directory the tests run in. A row passes
        // when the query's `found` column equals the static value `1`.
        vset("val_sql", rule("SqlFileSelectValidationModule", "{\"sql_file_dir_path\":{\"type\":\"static\",\"val\":\"src/main/resources/sql/validation\"},"
                + "\"sql_file_path\":{\"type\":\"static\",\"val\":\"entity_data_exists.sql\"},\"search_form\":{\"type\":\"static_json\",\"val\":"
                + "{\"tenantId\":{\"type\":\"static\",\"val\":\"1\"},\"editTableCd\":{\"type\":\"static\",\"val\":\"mesg\"},\"keyColumn\":{\"type\":\"static\",\"val\":\"id\"}}},"
                + "\"condition_map\":{\"type\":\"static_json\",\"val\":{\"found\":{\"type\":\"static\",\"val\":\"1\"}}}}", "commonSqlFileSelect", ""));
        // conditions: required only when kind is 2, phone skipped when blank; is_last stops code, not code2
        vset("val_cond_tel", rule("RequiredValidationModule", "{\"*check_cond_layout*\":{\"transfer_type\":\"static\",\"transfer_val\":\"kind == \\\"2\\\"\"},"
                + "\"*check_target_values*\":{\"transfer_type\":\"static_json\",\"transfer_val\":{\"kind\":{\"type\":\"form\",\"val\":\"kind\"}}}}", "commonRequired", ",\"is_last\":true"),
                rule("PhoneNumberFormatValidationModule", null, "commonPhoneNumberFormat", ",\"skip_blank\":true"));
        // `val_last` and `val_nolast` hold the same two rules. For value `ab`, the first gives
        // only the NumOnly error, and the second gives both errors.
        vset("val_last", rule("NumOnlyFormatValidationModule", null, "commonNumOnly", ",\"is_last\":true"),
                rule("VerNumberFormatValidationModule", null, "commonVerNumberFormat", ""));
        vset("val_nolast", rule("NumOnlyFormatValidationModule", null, "commonNumOnly", ""),
                rule("VerNumberFormatValidationModule", null, "commonVerNumberFormat", ""));
        vset("val_skipmail", rule("MailFormatValidationModule", null, "commonMailFormat", ",\"skip_blank\":true"));
        // an SQL file whose condition column is a number
        Files.createDirectories(Paths.get("target/valsql"));
        // `count(*)` returns a number, so this set checks that a numeric `found` of 1 still meets
        // the `"1"` condition.
        Files.write(Paths.get("target/valsql/mesg_count.sql"), ("select count(*) as found from entity_data where tenant_id = /* tenantId */'1' "
                + "and edit_table_cd = 'mesg' and val ->> 'id' = /* paramValue */'x'").getBytes("UTF-8"));
        vset("val_sqlnum", rule("SqlFileSelectValidationModule", "{\"sql_file_dir_path\":{\"type\":\"static\",\"val\":\"target/valsql\"},"
                + "\"sql_file_path\":{\"type\":\"static\",\"val\":\"mesg_count.sql\"},\"search_form\":{\"type\":\"static_json\",\"val\":"
                + "{\"tenantId\":{\"type\":\"static\",\"val\":\"1\"}}},"
                + "\"condition_map\":{\"type\":\"static_json\",\"val\":{\"found\":{\"type\":\"static\",\"val\":\"1\"}}}}", "commonSqlFileSelect", ""));
    }

    @Test
    public void requiredMailField() throws Exception {
        // The trailing `VariableModule` sets `next.ran` only when validation passes, because
        // `validate_ng` breaks the action first.
        action("photon", "val_mail", "/val/mail", "[" + mesg() + "," + validate("{\"mail\":\"val_mail\"}")
                + ",{\"module_id\":\"VariableModule\",\"return_prefix\":\"next\",\"after\":{},\"params\":{\"variables\":"
                + "{\"transfer_type\":\"static_json\",\"transfer_val\":{\"ran\":{\"transfer_type\":\"static\",\"transfer_val\":\"yes\"}}}}}]", OUT, OUT_PARAMS);
        ActionDto ok = request("/photon/val/mail", params("mail", "a@b.example"));
        assertEquals("validate_ok", ok.get("v.validate_result"));
        assertEquals("yes", ok.get("next.ran"));
        ActionDto empty = request("/photon/val/mail", params("mail", ""));
        assertEquals("validate_ng", empty.get("v.validate_result"));
        assertNull(empty.get("next.ran"));
        // `Mail` is the field name that `validate` derives by capitalising the field code.
        assertEquals("[mail:Mailを入力してください。]", texts(empty, "error_field"));
        // The page-level message has no form field, so its code prints as `null`.
        assertEquals("[null:入力内容に誤りがあります。]", texts(empty, "error_page"));
        assertEquals("[mail:Mailはメールアドレスの形式で入力してください。]", texts(request("/photon/val/mail", params("mail", "foo@")), "error_field"));
    }

    @Test
    public void eachRuleModuleAcceptsAndRefuses() throws Exception {
        String[] fields = {"num", "zip", "tel", "url", "ver", "code", "kana", "hkana", "empty", "exist", "ext", "pw", "sql", "sqlnum"};
        StringBuilder sets = new StringBuilder("{");
        for (String f : fields) {
            // Builds `{"num":"val_num",…}`; the comma is added only after the first entry, since
            // the builder holds just `{` until then.
            sets.append(sets.length() > 1 ? "," : "").append("\"").append(f).append("\":\"val_").append(f).append("\"");
        }
        // `lst` builds `{"ids":[…],"dups":[…]}` from the multi-valued params. The passing request
        // sends `ids` 7 and no `dups`; the failing one sends `dups` 7 and no `ids`.
        action("photon", "val_rules", "/val/rules", "[" + mesg() + ",{\"module_id\":\"VariableModule\",\"return_prefix\":\"lst\",\"after\":{},\"params\":{"
                + "\"json_layout\":{\"transfer_type\":\"static\",\"transfer_val\":\"{\\\"ids\\\":#ids#,\\\"dups\\\":#dups#}\"},\"variables\":{\"transfer_type\":\"static_json\",\"transfer_val\":"
                + "{\"#ids#\":{\"transfer_type\":\"param_multi\",\"transfer_val\":\"ids\"},\"#dups#\":{\"transfer_type\":\"param_multi\",\"transfer_val\":\"dups\"}}}}},"
                + validate(sets.append("}").toString()) + "]", OUT, OUT_PARAMS);
        ActionDto ok = request("/photon/val/rules", params("num", "0123", "zip", "123-4567", "tel", "+81 3-1234-5678", "url", "https://a.example/x?y=1",
                "ver", "1.2.3", "code", "abc_1", "kana", "カタカナ", "hkana", "ｶﾀｶﾅ abc", "empty", "x", "exist", "x", "ids", "7", "ext", "photo.JPG",
                "pw", "abc123", "sql", "commonRequired", "sqlnum", "commonRequired"));
        // On failure, the assertion message shows the field errors that were raised.
        assertEquals(texts(ok, "error_field"), "validate_ok", ok.get("v.validate_result"));
        // Each value is meant to break only its own field's rule; `sql` and `sqlnum` use an id
        // with no `mesg` row.
        ActionDto ng = request("/photon/val/rules", params("num", "12a", "zip", "123 4567", "tel", "03(1234)", "url", "http://a.example/<b>",
                "ver", "v1", "code", "Abc", "kana", "ひらがな", "hkana", "カナ", "empty", "x", "dups", "7", "exist", "x", "ext", "doc.exe",
                "pw", "abcdef", "sql", "noSuchId", "sqlnum", "noSuchId"));
        // Sorted by field code, because `texts` sorts the joined strings.
        assertEquals("[code:Codeは半角英小文字・数字・アンダーバーで入力してください。, empty:Emptyは既に登録されています。, "
                + "exist:Existに該当するデータがありません。, ext:Extのファイルの種類が正しくありません。, hkana:Hkanaは半角文字で入力してください。, "
                + "kana:Kanaはカタカナで入力してください。, num:Numは半角数字で入力してください。, pw:Pwに使える文字の種類が正しくありません。, "
                + "sql:Sqlに該当するデータがありません。, sqlnum:Sqlnumに該当するデータがありません。, tel:Telは電話番号の形式で入力してください。, url:UrlにURLで使えない文字が含まれています。, "
                + "ver:Verは数字とピリオドで入力してください。, zip:Zipは郵便番号の形式(例: 123-4567)で入力してください。]", texts(ng, "error_field"));
    }

    @Test
    public void manyRowsNameTheFailingRowByIndex() throws Exception {
        // Builds a two-row JSON list with `no` 1 and 2 and mails taken from `m1` and `m2`.
        action("photon", "val_rows", "/val/rows", "[" + mesg() + ",{\"module_id\":\"VariableModule\",\"return_prefix\":\"rows\",\"after\":{},\"params\":{"
                + "\"json_layout\":{\"transfer_type\":\"static\",\"transfer_val\":\"[{\\\"no\\\":\\\"1\\\",\\\"mail\\\":\\\"#m1#\\\"},{\\\"no\\\":\\\"2\\\",\\\"mail\\\":\\\"#m2#\\\"}]\"},"
                + "\"variables\":{\"transfer_type\":\"static_json\",\"transfer_val\":{\"#m1#\":{\"transfer_type\":\"param\",\"transfer_val\":\"m1\"},"
                + "\"#m2#\":{\"transfer_type\":\"param\",\"transfer_val\":\"m2\"}}}}},"
                + "{\"module_id\":\"MultiValidateModule\",\"return_prefix\":\"v\",\"after\":{\"validate_ng\":{\"result_type\":\"break\"}},\"params\":{"
                + "\"form_list\":{\"transfer_type\":\"dto\",\"transfer_val\":\"rows.json\"},\"index_key\":{\"transfer_type\":\"static\",\"transfer_val\":\"no\"},"
                + "\"column_settings\":{\"transfer_type\":\"static_json\",\"transfer_val\":[{\"field_cd\":\"mail\",\"field_name\":\"Mail\",\"validation_set_id\":\"val_mail\"}]}}}]",
                OUT, OUT_PARAMS);
        assertEquals("validate_ok", request("/photon/val/rows", params("m1", "a@b.example", "m2", "c@d.example")).get("v.validate_result"));
        ActionDto ng = request("/photon/val/rows", params("m1", "a@b.example", "m2", "foo@"));
        assertEquals("validate_ng", ng.get("v.validate_result"));
        // Only the second row fails; the first row's valid mail adds nothing.
        assertEquals("[default.mail[2]:Mailはメールアドレスの形式で入力してください。]", texts(ng, "error_field"));
    }

    @Test
    public void conditionsSkipBlankAndIsLast() throws Exception {
        // `kind` has an empty set id, so it is read into the form but no rule checks it.
        action("photon", "val_cond", "/val/cond", "[" + mesg() + "," + validate("{\"kind\":\"\",\"tel\":\"val_cond_tel\",\"code\":\"val_last\",\"code2\":\"val_nolast\"}") + "]",
                OUT, OUT_PARAMS);
        // With `kind` 1, `tel` is not required and its blank value is skipped; `1` passes NumOnly
        // for both code fields.
        assertEquals("validate_ok", request("/photon/val/cond", params("kind", "1", "tel", "", "code", "1", "code2", "1")).get("v.validate_result"));
        // With `kind` 2, blank `tel` fails the required rule. For `code`, `is_last` stops after
        // the NumOnly failure, while `code2` also gets the version-number error.
        ActionDto ng = request("/photon/val/cond", params("kind", "2", "tel", "", "code", "ab", "code2", "ab"));
        assertEquals("[code2:Code2は半角数字で入力してください。, code2:Code2は数字とピリオドで入力してください。, "
                + "code:Codeは半角数字で入力してください。, tel:Telを入力してください。]", texts(ng, "error_field"));
    }

    @Test
    public void formatRulesAcceptAndRefuse() {
        // Each row holds a rule module, an input and the expected result. NumOnly accepts `""`,
        // while Zip refuses it and Phone refuses null.
        Object[][] table = {
            {new NumOnlyFormatValidationModule(), "", true}, {new NumOnlyFormatValidationModule(), "1.5", false},
            {new ZipFormatValidationModule(), "", false}, {new PhoneNumberFormatValidationModule(), null, false},
            {new MailFormatValidationModule(), "a.b+c@x-y.example", true}, {new MailFormatValidationModule(), "a@example", false},
            {new UrlPatternFormatValidationModule(), "a b", false}, {new VerNumberFormatValidationModule(), "10.0", true},
            {new AlphaLowercaseNumUnderberFormatValidationModule(), "a-b", false},
            {new KanaOnlyFormatValidationModule(), "ｶﾅカナ", true}, {new KanaOnlyFormatValidationModule(), "ヴァイオリンケース", true},
            {new KanaOnlyFormatValidationModule(), "カナa", false},
            {new HalfKanaOnlyFormatValidationModule(), "ｱ!@_~", true}, {new HalfKanaOnlyFormatValidationModule(), "Ａ", false},
        };
        for (Object[] row : table) {
            // The message names the class and input so a failing row can be found. `validate` is
            // called with field code `f`, null for the second and fourth arguments, and the row's
            // value.
            assertEquals(row[0].getClass().getSimpleName() + " " + row[1], row[2],
                    ((AbstractFormatValidationModule) row[0]).validate("f", null, (String) row[1], null));
        }
    }

    @Test
    public void singleValidatorAndValidatorGoOnWithoutIsLastAndTakeANullValueAsBlank() {
        ActionDto dto = new ActionDto();
        // no is_last: the next rule runs too
        Map<String, Object> single = new SingleValidator("1", "val_nolast", "v").validate("code", "Code", "ab", dto);
        assertEquals(2, ((List<?>) single.get("error_field")).size());
        Map<String, Object> code = new HashMap<>();
        code.put("field_cd", "code");
        code.put("validation_set_id", "val_nolast");
        Map<String, Object> mail = new HashMap<>();
        mail.put("field_cd", "mail");
        mail.put("validation_set_id", "val_skipmail");
        Map<String, Object> values = new HashMap<>();
        values.put("code", "ab");
        values.put("mail", null);
        // `mail` is null and `val_skipmail` skips blanks, so `mail` gets no error entry at all.
        Map<String, List<String>> errors = new Validator("1", Arrays.asList(code, mail)).validate(values, dto);
        assertEquals(2, errors.get("code").size());
        assertNull(errors.get("mail"));
    }

    /** the message texts of db/14_validation.sql, put into common.mesg as ApiCertifyModule puts them */
    private static String mesg() {
        // Queries the database each time an action is built, keying every `mesg` row by its `id`.
        return "{\"module_id\":\"VariableModule\",\"return_prefix\":\"common\",\"after\":{},\"params\":{\"variables\":{\"transfer_type\":\"static_json\",\"transfer_val\":"
                + "{\"mesg\":{\"transfer_type\":\"static_json\",\"transfer_val\":"
                + value("SELECT jsonb_object_agg(val->>'id', val) FROM entity_data WHERE edit_table_cd = 'mesg'") + "}}}}}";
    }

    /** a ValidateModule over request params: field → validation set; field names are the capitalised field codes */
    private static String validate(String fieldSets) {
        StringBuilder json = new StringBuilder();
        StringBuilder cols = new StringBuilder();
        // Strips braces and quotes, then splits on `,` and `:`, so field codes and set ids must
        // not contain those characters. For example, `{"mail":"val_mail"}` gives param `mail`,
        // field name `Mail` and set `val_mail`; a field with no set gets set id `""`.
        for (String pair : fieldSets.replaceAll("[{}\"]", "").split(",")) {
            String f = pair.split(":")[0];
            String set = pair.split(":").length > 1 ? pair.split(":")[1] : "";
            json.append(json.length() > 0 ? "," : "").append("\"").append(f).append("\":{\"type\":\"param\",\"val\":\"").append(f).append("\"}");
            cols.append(cols.length() > 0 ? "," : "").append("{\"field_cd\":\"").append(f).append("\",\"field_name\":\"")
                    .append(Character.toUpperCase(f.charAt(0))).append(f.substring(1)).append("\",\"validation_set_id\":\"").append(set).append("\"}");
        }
        return "{\"module_id\":\"ValidateModule\",\"return_prefix\":\"v\",\"after\":{\"validate_ng\":{\"result_type\":\"break\"}},\"params\":{"
                + "\"param_json\":{\"transfer_type\":\"static_json\",\"transfer_val\":{" + json + "}},"
                + "\"column_settings\":{\"transfer_type\":\"static_json\",\"transfer_val\":[" + cols + "]}}}";
    }

    private static String rule(String moduleId, String params, String mesgId, String extra) {
        // When `params` is null, the rule has no params key. `extra` is added as is, so it must be
        // empty or start with a comma. The message param `name` takes its value from type `name`.
        return "{\"module_id\":\"" + moduleId + "\"" + (params == null ? "" : ",\"params\":" + params)
                + ",\"message\":{\"id\":{\"type\":\"static\",\"val\":\"" + mesgId + "\"},"
                + "\"param\":{\"type\":\"static_json\",\"val\":{\"name\":{\"type\":\"name\"}}}}" + extra + "}";
    }

    private static void vset(String id, String... rules) {
        // Doubles every `'` so the rule JSON fits inside the SQL string literal; each set belongs
        // to tenant `1`.
        sql("INSERT INTO validation_set (tenant_id, validation_set_id, validations) VALUES ('1', '" + id + "', '{\"list\":["
                + String.join(",", rules).replace("'", "''") + "]}')");
    }

    @SuppressWarnings("unchecked")
    private static String texts(ActionDto dto, String type) {
        List<String> texts = new ArrayList<>();
        // `getMessages` is read as a map from message type to a list; a missing type gives an
        // empty list, printed as `[]`.
        for (ActionDtoMessage m : (List<ActionDtoMessage>) ((Map<String, Object>) dto.getMessages()).getOrDefault(type, new ArrayList<>())) {
            texts.add(m.getFormFieldCd() + ":" + m.getMessage());
        }
        Collections.sort(texts); // jsonb does not keep the order of param_json
        return texts.toString();
    }
}
