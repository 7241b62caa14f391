/*
 * Drives CSV batch actions through `batch()` against `bt_item`, `job_schedule` and `error_log`.
 * Each test writes its CSV and SQL files into a fresh temp directory. It then registers an action
 * whose module chain is built from the `mod`/`s`/`sj`/`t` helpers, dispatches it with a schedule
 * id, and checks both the dto values and the rows the SQL left. Import, import with partial or
 * missing convert settings, header preview and paged export are covered.
 */
package jp.telnezo.photon.batch;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;

import jp.telnezo.photon.dto.ActionDto;

public class CsvJobsTest extends BatchTestSupport {

    @Test
    public void importConvertsValidatesAndLogsABadLine() throws Exception {
        Path dir = Files.createTempDirectory("btimp");
        // Record A1 has a quoted comma and A2 a quoted line break, and A2's quantity `x` fails
        // `bt_digits`. The test expects row number 4 for that bad record, whose name spans two
        // physical lines.
        write(dir.resolve("item.csv"), "コード,名前,数量\r\nA1,\"ペン, 青\",3\r\nA2,\"ノート\r\n横罫\",x\r\nA3,消しゴム,5\r\n", "Windows-31J");
        // The schedule row must exist first, or the status step at the end of the chain has
        // nothing to update.
        sql("INSERT INTO job_schedule (schedule_id, tenant_id, job_id, status) VALUES (7001, '1', 'btimp', '1')");
        // The chain is the CSV import followed by `statusStep`, which copies
        // `csv_import.import_status` into `job_schedule`.
        action("batch", "bt_import", "/bt_import", "[" + mod("Csv2SqlModule", "csv_import", importParams(dir, s("csv_import_file_path", dir.resolve("item.csv").toString()), "Windows-31J")) + ","
                + statusStep("csv_import.import_status") + "]",
                "NoneOutputModule", "{}");
        ActionDto dto = batch("/bt_import", params("schedule_id", "7001"));
        // An import where one line fails validation is expected to finish with status 91.
        assertEquals("91", dto.get("csv_import.import_status"));
        assertEquals("91|1", value("select status || '|' || is_end from job_schedule where schedule_id = 7001"));
        // Only A1 and A3 are inserted: the invalid line is skipped and the valid ones still
        // commit. Results are ordered by `cd`.
        assertEquals("ペン, 青|3,消しゴム|5", value("select string_agg(name || '|' || qty, ',' order by cd) from bt_item where schedule_id = '7001'"));
        // The error log keeps the row number and the validation set's message id for each rejected
        // line.
        assertEquals("4|btNotDigits", value("select row_no || '|' || mesg from error_log where schedule_id = '7001'"));
    }

    @Test
    public void importTakesASettingWithoutCsvFieldsAndNoSettings() throws Exception {
        Path dir = Files.createTempDirectory("btopt");
        write(dir.resolve("item.csv"), "コード,名前,数量\r\nB1,鉛筆,x\r\n", "Windows-31J");
        sql("INSERT INTO job_schedule (schedule_id, tenant_id, job_id, status) VALUES (7003, '1', 'btopt', '1'), (7004, '1', 'btopt', '1')");
        String params = importParams(dir, s("csv_import_file_path", dir.resolve("item.csv").toString()), "Windows-31J");
        // `convert_settings` is the last part of `FIELDS` and so of `importParams`; cutting at it
        // keeps everything else.
        params = params.substring(0, params.indexOf(j(",`convert_settings`")));
        // a setting without csv_fields gives its form field the default value
        action("batch", "bt_opt", "/bt_opt", "[" + mod("Csv2SqlModule", "csv_import", params + "," + sj("convert_settings", "[{`csv_fields`:{`1`:`コード`},`form_fields`:{`1`:`cd`}},"
                + "{`csv_fields`:{`1`:`名前`},`form_fields`:{`1`:`name`}},{`form_fields`:{`1`:`qty`},`convert_settings`:{`default_value`:`1`}}]")) + "]", "NoneOutputModule", "{}");
        // The qty setting has no `csv_fields`, so the default 1 replaces the CSV's `x`. The line
        // then passes `bt_digits`, and the import gives status 2.
        assertEquals("2", batch("/bt_opt", params("schedule_id", "7003")).get("csv_import.import_status"));
        assertEquals("B1|鉛筆|1", value("select cd || '|' || name || '|' || qty from bt_item where schedule_id = '7003'"));
        // without convert settings no CSV field reaches a form field: the line is read with its form fields blank
        write(dir.resolve("blank.sql"), "with i as (insert into bt_item values (/*fields.get(\"cd\")*/'', /*fields.get(\"name\")*/'', null, /*scheduleId*/'') returning 1) "
                + "select count(*) from i", "UTF-8");
        // Only the SQL file differs: `blank.sql` inserts null for qty, so no conversion is needed
        // to get a number.
        action("batch", "bt_noconv", "/bt_noconv", "[" + mod("Csv2SqlModule", "csv_import", params.replace("imp.sql", "blank.sql")) + "]", "NoneOutputModule", "{}");
        assertEquals("2", batch("/bt_noconv", params("schedule_id", "7004")).get("csv_import.import_status"));
        // The expected `|` means `cd` and `name` arrived as empty strings, since a null in a
        // PostgreSQL `||` chain would make the whole result null.
        assertEquals("|", value("select cd || '|' || name from bt_item where schedule_id = '7004'"));
    }

    @Test
    public void previewGivesTheHeaderAndLineCount() throws Exception {
        Path dir = Files.createTempDirectory("btpre");
        // Every header field is quoted, and one contains a delimiter that must stay inside its
        // column.
        write(dir.resolve("p.csv"), "\"コード\",\"名前, 備考\",\"数量\"\r\nA1,\"ペン\",3\r\n", "Windows-31J");
        // The file name comes from the request param `file` and is resolved under `csv_dir_path`.
        String preview = "[" + mod("CsvFileInfoModule", "preview", String.join(",", s("csv_dir_path", dir.toString()),
                t("csv_file_path", "param", "file"), s("encoding", "Windows-31J"), s("line_break", "CRLF"), s("delimiter", ","), s("encloser", "\""))) + "]";
        action("batch", "bt_preview", "/bt_preview", preview, "NoneOutputModule", "{}");
        ActionDto dto = batch("/bt_preview", params("file", "p.csv"));
        assertEquals(Arrays.asList("コード", "名前, 備考", "数量"), dto.get("preview.column_list"));
        // The count includes the header line: one header plus one data line gives 2.
        assertEquals(2, dto.get("preview.line_count"));
        // a file in another encoding is the module's ioerror, not a failed request
        action("batch", "bt_preview_utf8", "/bt_preview_utf8", preview.replace("Windows-31J", "UTF-8")
                .replace(j("`after`:{}"), j("`after`:{`ioerror`:{`result_type`:`continue`}}")), "NoneOutputModule", "{}");
        assertEquals(0, batch("/bt_preview_utf8", params("file", "p.csv")).get("preview.line_count"));
    }

    @Test
    public void exportWritesPagesToAUtf8CsvWithBom() throws Exception {
        Path dir = Files.createTempDirectory("btexp");
        sql("INSERT INTO bt_item VALUES ('E1', 'ペン, \"青\"', 1, 'btexp'), ('E2', 'ノート', 2, 'btexp'), ('E3', '消しゴム', 3, 'btexp');"
                + "INSERT INTO job_schedule (schedule_id, tenant_id, job_id, status) VALUES (7002, '1', 'btexp', '1')");
        // `limit` and `offset` are filled by the module per page. With `query_limit` 2 and
        // `total_count` 3 the export spans more than one page, yet all three rows must appear in
        // `cd` order.
        write(dir.resolve("exp.sql"), "select cd, name, qty from bt_item where schedule_id = /*sid*/'' order by cd limit /*limit*/1 offset /*offset*/0", "UTF-8");
        // No replace option is needed because the temp directory is new.
        Files.copy(BATCH_SQL.resolve("update_export_progress.sql"), dir.resolve("progress.sql"));
        action("batch", "bt_export", "/bt_export", "[" + mod("Sql2CsvModule", "csv_export", String.join(",",
                sj("search_form", "{`sid`:{`type`:`static`,`val`:`btexp`}}"), s("sql_file_dir_path", dir.toString()), s("sql_file_path", "exp.sql"),
                s("progress_sql_file_path", "progress.sql"), s("csv_output_dir_path", dir.toString()), s("csv_output_file_path", "out.csv"),
                s("encoding", "UTF-8"), s("line_break", "CRLF"), s("delimiter", ","), s("encloser", "\""), s("query_limit", "2"), s("total_count", "3"),
                t("schedule_id", "param", "schedule_id"), FIELDS)) + "]", "NoneOutputModule", "{}");
        ActionDto dto = batch("/bt_export", params("schedule_id", "7002"));
        assertEquals(dir.resolve("out.csv").toAbsolutePath().toString(), dto.get("csv_export.filepath"));
        // The UTF-8 output starts with a BOM, quotes every value, doubles embedded quotes and ends
        // lines with CRLF.
        assertEquals("\uFEFF\"コード\",\"名前\",\"数量\"\r\n\"E1\",\"ペン, \"\"青\"\"\",\"1\"\r\n\"E2\",\"ノート\",\"2\"\r\n\"E3\",\"消しゴム\",\"3\"\r\n",
                new String(Files.readAllBytes(dir.resolve("out.csv")), "UTF-8"));
        // The job row keeps the output file name as given, not the absolute path returned in the
        // dto.
        assertEquals("out.csv|1", value("select file_path || '|' || status from job_schedule where schedule_id = 7002"));
        // a header-only export needs no convert settings
        action("batch", "bt_format", "/bt_format", "[" + mod("Sql2CsvModule", "csv_format", String.join(",", sj("search_form", "{}"),
                s("sql_file_dir_path", dir.toString()), s("sql_file_path", "exp.sql"), s("csv_output_dir_path", dir.toString()), s("csv_output_file_path", "fmt.csv"),
                s("encoding", "UTF-8"), s("line_break", "CRLF"), s("delimiter", ","), s("encloser", "\""), s("query_limit", "2"), s("total_count", "3"), s("format_only", "1"),
                FIELDS.substring(0, FIELDS.indexOf(j(",`convert_settings`"))))) + "]", "NoneOutputModule", "{}");
        // No schedule id and no progress SQL are passed, so this export touches no job row.
        batch("/bt_format", params());
        assertEquals("\uFEFF\"コード\",\"名前\",\"数量\"\r\n", new String(Files.readAllBytes(dir.resolve("fmt.csv")), "UTF-8"));
    }
}
