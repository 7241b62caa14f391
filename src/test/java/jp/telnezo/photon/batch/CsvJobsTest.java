package jp.telnezo.photon.batch;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import jp.telnezo.photon.dto.ActionDto;

public class CsvJobsTest extends Issue7Support {

    @Test
    public void importConvertsValidatesAndLogsABadLine() throws Exception {
        Path dir = Files.createTempDirectory("t7imp");
        write(dir.resolve("item.csv"), "コード,名前,数量\r\nA1,\"ペン, 青\",3\r\nA2,\"ノート\r\n横罫\",x\r\nA3,消しゴム,5\r\n", "Windows-31J");
        sql("INSERT INTO job_schedule (schedule_id, tenant_id, job_id) VALUES (7001, '1', 't7imp')");
        action("batch", "t7_import", "/t7_import", "[" + mod("Csv2SqlModule", "csv_import", importParams(dir, "item.csv", "Windows-31J")) + ","
                + statusStep("csv_import.import_status") + "]",
                "NoneOutputModule", "{}");
        ActionDto dto = batch("/t7_import", params("schedule_id", "7001"));
        assertEquals("91", dto.get("csv_import.import_status"));
        assertEquals("91|1", value("select status || '|' || is_end from job_schedule where schedule_id = 7001"));
        assertEquals("ペン, 青|3,消しゴム|5", value("select string_agg(name || '|' || qty, ',' order by cd) from t7_item where schedule_id = '7001'"));
        assertEquals("4|t7NotDigits", value("select row_no || '|' || mesg from error_log where schedule_id = '7001'"));
    }
}
