/*
 * Checks edge rules of the file and CSV modules. These are: a bulk import of UTF-8 with BOM and
 * doubled quotes, a Windows-31J export without BOM and a header-only export, error codes for
 * missing files, and copy or upload failures reported as io errors rather than saved files. It
 * also checks that a file of the same name is replaced. Batch actions run through `batch()`;
 * photon actions run through `request()`, which passes request params and uploaded files.
 */
package jp.telnezo.photon.batch;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import jp.telnezo.photon.dto.ActionDto;

public class FileCsvRulesTest extends BatchTestSupport {

    @Test
    public void importReadsUtf8WithBomQuotedQuotesInBulkAndWritesProgress() throws Exception {
        Path dir = Files.createTempDirectory("btbulk");
        // Starts with a BOM; record B0 holds doubled quotes and a comma inside its quoted name.
        // The loop adds B1 to B19, giving 20 data records.
        StringBuilder csv = new StringBuilder("\uFEFFコード,名前,数量\r\nB0,\"a \"\"b\"\", c\",1\r\n");
        for (int i = 1; i < 20; i++) {
            csv.append("B").append(i).append(",n,").append(i).append("\r\n");
        }
        write(dir.resolve("bulk.csv"), csv.toString(), "UTF-8");
        // The SQL turns each `fieldList` entry into its JSON text, joins them with commas inside
        // brackets and casts the result to jsonb. One statement thus inserts every row of a bulk
        // group.
        write(dir.resolve("bulk.sql"), "with i as (insert into bt_item select r->>'cd', r->>'name', cast(r->>'qty' as int), /*scheduleId*/'' from jsonb_array_elements("
                + "cast(concat('[', /*%for r : fieldList*//*r.get(\"json\")*/'{}'/*%if r_has_next*/, ',', /*%end*//*%end*/, ']') as jsonb)) r returning 1) select count(*) from i", "UTF-8");
        sql("INSERT INTO job_schedule (schedule_id, tenant_id, job_id, status) VALUES (7020, '1', 'btbulk', '1')");
        // The import SQL is swapped for `bulk.sql`, and bulk mode is switched on with `bulk_num` 5
        // for the 20 lines.
        action("batch", "bt_bulk", "/bt_bulk", "[" + mod("Csv2SqlModule", "csv_import", importParams(dir, s("csv_import_file_path", dir.resolve("bulk.csv").toString()), "UTF-8")
                .replace("imp.sql", "bulk.sql") + "," + s("is_bulk_updatable", "1") + "," + s("bulk_num", "5")) + "]", "NoneOutputModule", "{}");
        ActionDto dto = batch("/bt_bulk", params("schedule_id", "7020"));
        assertEquals("2", dto.get("csv_import.import_status"));
        // A count of 20 shows the header was not imported as data, and B0's name comes back with
        // its doubled quotes collapsed.
        assertEquals("20|a \"b\", c", value("select count(*) || '|' || max(name) filter (where cd = 'B0') from bt_item where schedule_id = '7020'"));
        // No status step is in this chain, so the status stays at the inserted 1. Progress 90 is
        // written through the progress SQL that `importParams` copied.
        assertEquals("1|90", value("select status || '|' || progress from job_schedule where schedule_id = 7020"));
    }

    @Test
    public void exportInWindows31jHasNoBomAndFormatOnlyWritesTheHeader() throws Exception {
        Path dir = Files.createTempDirectory("btsjis");
        sql("INSERT INTO bt_item VALUES ('S1', '鉛筆', 1, 'btsjis')");
        write(dir.resolve("exp.sql"), "select cd, name, qty from bt_item where schedule_id = 'btsjis' order by cd limit /*limit*/1 offset /*offset*/0", "UTF-8");
        // Both export modules share these params and differ only in output file and `format_only`.
        String common = String.join(",", sj("search_form", "{}"), s("sql_file_dir_path", dir.toString()), s("sql_file_path", "exp.sql"),
                s("csv_output_dir_path", dir.toString()), s("encoding", "Windows-31J"), s("line_break", "LF"), s("delimiter", ","), s("encloser", "\""),
                s("query_limit", "10"), s("total_count", "1"), FIELDS);
        action("batch", "bt_sjis", "/bt_sjis", "[" + mod("Sql2CsvModule", "a", common + "," + s("csv_output_file_path", "a.csv")) + ","
                + mod("Sql2CsvModule", "b", common + "," + s("csv_output_file_path", "b.csv") + "," + s("format_only", "1")) + "]", "NoneOutputModule", "{}");
        batch("/bt_sjis", params());
        // Windows-31J output carries no BOM, and the LF setting gives bare `\n` line ends.
        assertEquals("\"コード\",\"名前\",\"数量\"\n\"S1\",\"鉛筆\",\"1\"\n", new String(Files.readAllBytes(dir.resolve("a.csv")), "Windows-31J"));
        // `format_only` writes just the header line even though the query has a row.
        assertEquals("\"コード\",\"名前\",\"数量\"\n", new String(Files.readAllBytes(dir.resolve("b.csv")), "Windows-31J"));
    }

    @Test
    public void missingFilesGiveErrorCodesAndAFailedUnzipMarksItsJob() throws Exception {
        Path dir = Files.createTempDirectory("btmiss");
        sql("INSERT INTO job_schedule (schedule_id, tenant_id, job_id, status) VALUES (7021, '1', 'btmiss', '1')");
        // The preview of a missing CSV continues on `ioerror`, so the unzip of a missing zip still
        // runs after it.
        action("batch", "bt_miss", "/bt_miss", "[" + mod("CsvFileInfoModule", "preview", String.join(",", s("csv_file_path", dir.resolve("no.csv").toString()),
                s("encoding", "UTF-8"), s("line_break", "LF"), s("delimiter", ","), s("encloser", "\""))).replace(j("`after`:{}"), j("`after`:{`ioerror`:{`result_type`:`continue`}}")) + ","
                + mod("FileUnzipModule", "unzip", String.join(",", s("src_file_path", dir.resolve("no.zip").toString()), s("dest_dir_path", dir.toString()),
                        s("job_id", "btmiss"), t("schedule_id", "param", "schedule_id"))) + "]", "NoneOutputModule", "{}");
        ActionDto dto = batch("/bt_miss", params("schedule_id", "7021"));
        // A file that cannot be read leaves the column list empty rather than absent.
        assertEquals(Collections.emptyList(), dto.get("preview.column_list"));
        // The first `error_page` message is expected to carry the id `commonNoFileRead`.
        assertEquals("commonNoFileRead", ((java.util.List<jp.telnezo.photon.message.ActionDtoMessage>) dto.getMessages().get("error_page")).get(0).getMessageId());
        // The failed unzip marks its schedule as ended with status 9.
        assertEquals("9|1", value("select status || '|' || is_end from job_schedule where schedule_id = 7021"));
        // The unzip failure is also logged, under key `error_field`, with a message ending in the
        // zip's name.
        assertEquals("error_field", value("select key_name from error_log where schedule_id = '7021' and mesg like '%no.zip'"));
    }

    @Test
    public void aCopyThatFailsIsNotReportedSavedButAsAnIoError() throws Exception {
        Path dir = Files.createTempDirectory("btfail");
        // Setting `error_io` to continue on the tmp-area and multi-upload modules lets each
        // failure hand on to the next module.
        String ioContinue = j("`after`:{`error_io`:{`result_type`:`continue`}}");
        // The system setting `btNoDir` names a directory that is never created, which makes the
        // field upload fail.
        action("photon", "bt_fail", "/bt_fail", "[" + mod("VariableModule", "common", sj("variables",
                "{`systemsetting`:{`transfer_type`:`static_json`,`transfer_val`:{`btNoDir`:{`note`:`" + dir.resolve("no") + "`}}}}")) + ","
                + mod("SaveFilesToTmpAreaModule", "tmp", String.join(",", sj("file_info_map", "{`f`:{`full_path`:{`type`:`static`,`val`:`"
                        + dir.resolve("no.txt") + "`},`file_name`:{`type`:`static`,`val`:`no.txt`}}}"), s("process_name", "btfail"))).replace(j("`after`:{}"), ioContinue) + ","
                + mod("MultiFileUploadModule", "multi", String.join(",", sj("file_info_list", "[{`path`:`" + dir.resolve("no.txt") + "`}]"),
                        s("src_file_path_key", "path"), s("dest_root_dir", dir.toString()), s("dest_sub_dir", "m"), s("file_name_template", "{{_file_name_}}")))
                        .replace(j("`after`:{}"), ioContinue) + ","
                + mod("FieldFileUploadModule", "upload", String.join(",", s("file_name_template", "{{_file_name_}}"),
                        sj("field_settings", "{`img`:{`col_cd`:`img`,`soft_const`:{`file_store_path_system_setting_id`:`btNoDir`}}}"))) + "]",
                "NoneOutputModule", "{}");
        Map<String, Object> params = params();
        // `img` holds the uploaded files and `imgFileName` their names, as parallel arrays.
        params.put("img", new File[] {write(dir.resolve("u1"), "one", "UTF-8").toFile()});
        params.put("imgFileName", new String[] {"a.png"});
        ActionDto dto = request("/photon/bt_fail", params);
        // Empty maps and lists show that nothing was reported as saved by the failing copies.
        assertEquals(Collections.emptyMap(), dto.get("tmp.file_map"));
        assertEquals(Collections.emptyList(), dto.get("multi.saved_file_names"));
        assertEquals(Collections.emptyList(), dto.get("upload.saved_file_map.img"));
        // The field upload module has no `error_io` setting, so its failure ends the action with
        // result type `error`.
        assertEquals("error", dto.getResultType());
    }

    @Test
    public void multiUploadAndCopyReplaceAFileOfTheSameName() throws Exception {
        Path dir = Files.createTempDirectory("btmulti");
        // Its contents are rewritten between the two requests to check for replacement.
        Path a = write(dir.resolve("in/a.txt"), "v1", "UTF-8");
        write(dir.resolve("in/b.txt"), "b", "UTF-8");
        action("photon", "bt_multi", "/bt_multi", "[" + mod("MultiFileUploadModule", "multi", String.join(",",
                sj("file_info_list", "[{`path`:`" + a + "`,`no`:`1`},{`path`:`" + dir.resolve("in/b.txt") + "`,`no`:`2`}]"),
                s("src_file_path_key", "path"), s("dest_root_dir", dir.toString()), t("dest_sub_dir", "param", "sub"),
                s("file_name_template", "{{info.no}}_{{_file_name_}}"))) + ","
                + mod("FileCopyModule", "copy", String.join(",", s("src_file_path", a.toString()), s("dest_dir_path", dir.resolve("copy").toString()),
                        s("dest_file_path", "x/a2.txt"))) + "]", "NoneOutputModule", "{}");
        // The first request creates `s1/1_a.txt`, `s1/2_b.txt` and `copy/x/a2.txt`, including the
        // `x` subdirectory.
        request("/photon/bt_multi", params("sub", "s1"));
        write(a, "v2", "UTF-8");
        ActionDto dto = request("/photon/bt_multi", params("sub", "s1"));
        // The names follow the template `{{info.no}}_{{_file_name_}}`: entry `no` 1 and file
        // `a.txt` give `1_a.txt`.
        assertEquals(Arrays.asList("1_a.txt", "2_b.txt"), dto.get("multi.saved_file_names"));
        // Content v2 shows that the second request replaced the file saved by the first, both in
        // the upload directory and at the copy target.
        assertEquals("v2", new String(Files.readAllBytes(dir.resolve("s1/1_a.txt")), "UTF-8"));
        assertEquals("v2", new String(Files.readAllBytes(dir.resolve("copy/x/a2.txt")), "UTF-8"));
    }
}
