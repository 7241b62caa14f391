/*
 * Starts the job and directory-watch services against prepared database rows and waits for their
 * effects. The job service runs scheduled import actions, and one failing schedule must not stop
 * the next. The watch service moves new files into `work` and adds a schedule per file from the
 * `watch_setting` patterns. Both services work in the background, so results are polled.
 */
package jp.telnezo.photon.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.Test;

import jp.telnezo.photon.service.DirectoryWatchService;
import jp.telnezo.photon.service.JobService;

public class ServiceJobsTest extends BatchTestSupport {

    /** polls a query until it gives the expected text (at most 30 s) */
    private static void waitFor(String query, String expected) throws InterruptedException {
        // Up to 60 polls 500 ms apart give at most 30 s.
        for (int i = 0; i < 60 && !expected.equals(value(query)); i++) {
            Thread.sleep(500);
        }
        // The final assert reports the last value read when the wait times out.
        assertEquals(expected, value(query));
    }

    @Test
    public void jobServiceRunsAScheduledImportAndMarksAFailedJob() throws Exception {
        Path dir = Files.createTempDirectory("btjob");
        write(dir.resolve("item.csv"), "コード,名前,数量\r\nJ1,鉛筆,2\r\n", "Windows-31J");
        // Directory and file name come from request params, which the service fills from the job
        // and schedule parameters.
        String file = String.join(",", t("csv_import_dir_path", "param", "file_dir"), t("csv_import_file_path", "param", "file_path"));
        action("batch", "bt_job_import", "/bt_job_import", "[" + mod("Csv2SqlModule", "csv_import", importParams(dir, file, "Windows-31J")) + ","
                + statusStep("csv_import.import_status") + "]", "NoneOutputModule", "{}");
        // This action points at `none.sql`, which is never written, so its import fails.
        action("batch", "bt_job_bad", "/bt_job_bad", "[" + mod("Csv2SqlModule", "csv_import", importParams(dir, file, "Windows-31J")
                .replace("imp.sql", "none.sql")) + "]", "NoneOutputModule", "{}");
        // The file name comes from the job's parameters and the directory from the schedule's, so
        // the import needs both.
        sql("INSERT INTO job VALUES ('1', 'bt_ok', 'import', 'batch', '/bt_job_import', '{\"file_path\":\"item.csv\"}'),"
                + " ('1', 'bt_bad', 'broken import', 'batch', '/bt_job_bad', '{}');"
                + "INSERT INTO job_schedule (schedule_id, tenant_id, job_id, job_params) VALUES (7010, '1', 'bt_bad', '{}'),"
                + " (7011, '1', 'bt_ok', '{\"file_dir\":\"" + dir + "\"}')");
        new JobService().execute();
        // the failing first schedule does not keep the next one from running
        waitFor("select string_agg(status || is_end, ',' order by schedule_id) from job_schedule where schedule_id in (7010, 7011)", "91,21");
        assertEquals("鉛筆", value("select name from bt_item where schedule_id = '7011'"));
    }

    @Test
    public void directoryWatchMovesAFileToWorkAndSchedulesTheJobOfTheFirstPattern() throws Exception {
        Path dir = Files.createTempDirectory("btwatch");
        // The patterns are `\.csv$`, `item_.*\.csv$` and `\.txt$`, the last mapped to a
        // 65-character job id. `item_1.csv` matches both CSV patterns, and the test expects
        // `bt_item_csv` for it.
        sql(j("INSERT INTO watch_setting VALUES ('1', 'btw', '" + dir + "', '{`\\\\.csv$`:`bt_any_csv`,`item_.*\\\\.csv$`:`bt_item_csv`,`\\\\.txt$`:`" + String.join("", Collections.nCopies(65, "j")) + "`}')"));
        new DirectoryWatchService().execute();
        write(dir.resolve("item_1.csv"), "a", "UTF-8");
        write(dir.resolve("other.csv"), "b", "UTF-8");
        write(dir.resolve("long.txt"), "c", "UTF-8");
        waitFor("select string_agg(job_id || ':' || (job_params->>'file_path'), ',' order by job_id) from job_schedule where setting_id = 'btw'",
                "bt_any_csv:other.csv,bt_item_csv:item_1.csv");
        // Every schedule gets the `work` subdirectory as its file directory.
        assertEquals(dir.resolve("work").toString(), value("select distinct job_params->>'file_dir' from job_schedule where setting_id = 'btw'"));
        assertTrue(Files.exists(dir.resolve("work/item_1.csv")) && !Files.exists(dir.resolve("item_1.csv")));
        // a file whose schedule cannot be added (job id too long) goes back to be tried again
        Thread.sleep(5500);
        for (int i = 0; i < 20 && !Files.exists(dir.resolve("long.txt")); i++) {
            Thread.sleep(500);
        }
        // `deleteIfExists` returns true only if the file was back, and removing it keeps later
        // runs from seeing it.
        assertTrue(Files.deleteIfExists(dir.resolve("long.txt")));
    }
}
