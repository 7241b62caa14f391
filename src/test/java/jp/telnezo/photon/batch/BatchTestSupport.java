package jp.telnezo.photon.batch;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import jp.telnezo.photon.PhotonTestSupport;
import jp.telnezo.photon.action.ActionDispatcher;
import jp.telnezo.photon.dto.ActionDto;

/**
 * Fixtures of the batch tests: JSON written with ` for ", module entries, files, and the validation sets (digits only, a .png name).
 */
public abstract class BatchTestSupport extends PhotonTestSupport {

    /** SQL directory of the batch actions (the progress SQL files) */
    protected static final Path BATCH_SQL = Paths.get("src/main/resources/sql/batch");

    static {
        // Runs once, when the class is first initialised, so both validation sets and bt_item
        // exist before any batch test. A second run in the same database would fail on CREATE
        // TABLE.
        sql(rule("bt_digits", "NumOnlyFormatValidationModule", "{}", "btNotDigits")
                + rule("bt_png", "ExtensionValidationModule", "{`list`:{`type`:`static`,`val`:[`.png`]}}", "btBadName")
                + "CREATE TABLE bt_item (cd varchar, name varchar, qty int, schedule_id varchar)");
    }

    private static String rule(String setId, String moduleId, String params, String messageId) {
        // Adds one validation set of tenant 1 holding a single rule, whose message id is given as
        // a static value.
        return j("INSERT INTO validation_set VALUES ('1', '" + setId + "', '{`list`:[{`module_id`:`" + moduleId + "`,`params`:" + params
                + ",`message`:{`id`:{`type`:`static`,`val`:`" + messageId + "`}},`skip_blank`:false,`is_last`:true}]}');");
    }

    /** dispatches a batch action of tenant 1 as the services do */
    protected static ActionDto batch(String urlPattern, Map<String, Object> params) throws Exception {
        // Tenant "1" matches the tenant of every fixture row these tests insert.
        return ActionDispatcher.getInstance().dispatch("1", "batch", urlPattern, null, params, null, null);
    }

    /** JSON with ` for " */
    protected static String j(String json) {
        // Lets JSON be written inside Java strings without escaping. A literal backtick cannot
        // pass through unchanged.
        return json.replace('`', '"');
    }

    /** one module entry; params is JSON of the params object body (without braces) */
    protected static String mod(String moduleId, String prefix, String params) {
        return j("{`module_id`:`" + moduleId + "`,`name`:`" + moduleId + "`,`return_prefix`:`" + prefix + "`,`after`:{},`params`:{" + params + "}}");
    }

    /** a static param */
    protected static String s(String name, String value) {
        // The value is escaped after j, so its backticks survive and a path such as C:\t becomes
        // C:\\t in the JSON. Backslashes are doubled first; otherwise the backslash added before a
        // quote would be doubled too.
        return j("`" + name + "`:{`transfer_type`:`static`,`transfer_val`:`") + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    /** a static_json param */
    protected static String sj(String name, String json) {
        return j("`" + name + "`:{`transfer_type`:`static_json`,`transfer_val`:" + json + "}");
    }

    /** a param / dto transfer */
    protected static String t(String name, String type, String value) {
        // The value is not escaped, so it must hold no quote, backslash or backtick.
        return j("`" + name + "`:{`transfer_type`:`" + type + "`,`transfer_val`:`" + value + "`}");
    }

    /** the module entry that writes a job's final status (dto path of the status) with the batch SQL */
    protected static String statusStep(String statusPath) {
        // The tenant comes from _init.tenant_id and the schedule from the schedule_id request
        // param. Only the status value is read from the dto path.
        return mod("SqlFileModifyModule", "job_status", String.join(",", sj("param_map", "{`tenantId`:{`type`:`param`,`val`:`_init.tenant_id`},"
                + "`scheduleId`:{`type`:`param`,`val`:`schedule_id`},`jobStat`:{`type`:`dto`,`val`:`" + statusPath + "`}}"),
                s("sql_file_dir_path", BATCH_SQL.toString()), s("sql_file_path", "update_job_status.sql"), s("query_type", "update")));
    }

    protected static Path write(Path file, String text, String charset) throws IOException {
        // Creates parent directories so that nested names such as in/a.txt can be written.
        Files.createDirectories(file.getParent());
        return Files.write(file, text.getBytes(Charset.forName(charset)));
    }

    /** the CSV and form fields of the item CSV (コード, 名前, 数量 = cd, name, qty; qty must be digits) */
    protected static final String FIELDS = String.join(",",
            sj("csv_field_list", "[{`csv_field_cd`:`コード`},{`csv_field_cd`:`名前`},{`csv_field_cd`:`数量`}]"),
            sj("form_field_list", "[{`form_field_cd`:`cd`,`field_cd`:`cd`,`field_name`:`コード`},{`form_field_cd`:`name`,`field_cd`:`name`,`field_name`:`名前`},"
                    + "{`form_field_cd`:`qty`,`field_cd`:`qty`,`field_name`:`数量`,`validation_set_id`:`bt_digits`}]"),
            sj("convert_settings", "[{`csv_fields`:{`1`:`コード`},`form_fields`:{`1`:`cd`}},{`csv_fields`:{`1`:`名前`},`form_fields`:{`1`:`name`}},"
                    + "{`csv_fields`:{`1`:`数量`},`form_fields`:{`1`:`qty`}}]"));

    /** the CSV import params for the item CSV (cd, name, qty; qty must be digits) with the import SQL in dir */
    protected static String importParams(Path dir, String fileParams, String encoding) throws IOException {
        write(dir.resolve("imp.sql"), "with i as (insert into bt_item values (/*fields.get(\"cd\")*/'', /*fields.get(\"name\")*/'', "
                + "cast(/*fields.get(\"qty\")*/'0' as int), /*scheduleId*/'') returning 1) select count(*) from i", "UTF-8");
        // REPLACE_EXISTING is needed because a test may call this twice with one dir; otherwise
        // the second copy throws FileAlreadyExistsException.
        Files.copy(BATCH_SQL.resolve("update_job_progress.sql"), dir.resolve("progress.sql"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // FIELDS, and within it convert_settings, must stay last: tests cut the string at
        // ",`convert_settings`".
        return String.join(",", sj("sql_param_map", "{}"), s("sql_file_dir_path", dir.toString()), s("sql_file_path", "imp.sql"),
                s("progress_sql_file_path", "progress.sql"), fileParams,
                s("encoding", encoding), s("line_break", "CRLF"), s("delimiter", ","), s("encloser", "\""),
                t("schedule_id", "param", "schedule_id"),
                FIELDS);
    }
}
