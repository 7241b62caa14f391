package jp.telnezo.photon.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.Test;

import jp.telnezo.photon.PhotonTestSupport;

/** The edit-table SQL files of JsonDataDao over entity_data (key-column rules). */
public class JsonDataDaoEditTableTest extends PhotonTestSupport {

    private final JsonDataDao dao = new JsonDataDaoImpl();

    private static <T> T tx(Supplier<T> body) {
        return DomaConfig.singleton().getTransactionManager().required(body);
    }

    private static String val(String tbl, String key) {
        return String.valueOf(value("SELECT val::text FROM entity_data WHERE tenant_id = '1' AND edit_table_cd = '" + tbl
                + "' AND val @> '" + key + "' AND is_deleted = 0"));
    }

    @Test
    public void rowsAreWrittenAndFoundOnlyByTheirWholeKey() {
        sql("INSERT INTO entity (tenant_id, edit_table_cd, key_column) VALUES ('1', 'dk', 'a, b')");
        assertEquals("a,b", tx(() -> dao.getKeyColumns("1", "dk")).get("val"));
        assertEquals(0, tx(() -> dao.insertEditTableData("1", "dk", "u", "{\"a\":\"1\",\"b\":\"x\",\"n\":\"one\"}")).get("ret"));
        assertEquals(0, tx(() -> dao.insertEditTableDataByKeyColumns("1", "dk", "u", "{\"a\":\"1\",\"b\":\"y\",\"n\":\"two\"}", "a,b")).get("ret"));
        // same key, incomplete key: not inserted
        assertEquals(1, tx(() -> dao.insertEditTableDataByKeyColumns("1", "dk", "u", "{\"a\":\"1\",\"b\":\"y\"}", "a,b")).get("ret"));
        assertEquals(1, tx(() -> dao.insertEditTableDataByKeyColumns("1", "dk", "u", "{\"a\":\"1\"}", "a,b")).get("ret"));
        // update by the table's key columns touches only a:1,b:x
        assertEquals(0, tx(() -> dao.updateEditTableData("1", "dk", "v", "{\"a\":\"1\",\"b\":\"x\",\"n\":\"ONE\"}")).get("ret"));
        assertEquals("{\"a\": \"1\", \"b\": \"y\", \"n\": \"two\"}", val("dk", "{\"b\":\"y\"}"));
        assertEquals(1, tx(() -> dao.updateEditTableDataByKeyColumns("1", "dk", "v", "{\"a\":\"1\",\"n\":\"all\"}", "a,b")).get("ret"));
        // merge: existing key updated, new key inserted
        tx(() -> dao.updateMergeEditTableData("1", "dk", "v", "{\"a\":\"1\",\"b\":\"y\",\"n\":\"TWO\"}", "a,b"));
        tx(() -> dao.updateMergeEditTableData("1", "dk", "v", "{\"a\":\"2\",\"b\":\"y\",\"n\":\"three\"}", "a,b"));
        List<Map<String, Object>> rows = tx(() -> dao.selectEditTableDataList("1", "dk", "val->>$$n$$ AS n",
                "is_deleted = 0", "val->>$$a$$, val->>$$b$$", "2", "2"));
        assertEquals(3L, rows.get(0).get("count"));
        assertEquals("three", rows.get(0).get("n"));
        assertEquals("TWO", tx(() -> dao.getEditTableRow("1", "dk", "val->>$$n$$ AS n", "{\"a\":\"1\",\"b\":\"y\"}")).get("n"));
        assertNull(tx(() -> dao.getEditTableRow("1", "dk", "guid", "{}")));
        // deletes never match an empty key
        assertEquals(1, tx(() -> dao.deleteEditTableData("1", "dk", "{}")).get("ret"));
        assertEquals(0, tx(() -> dao.deleteEditTableDataLogically("1", "dk", "u", "{\"a\":\"2\"}")).get("ret"));
        assertEquals(0, tx(() -> dao.deleteEditTableData("1", "dk", "{\"a\":\"1\",\"b\":\"x\"}")).get("ret"));
        assertEquals(1L, value("SELECT count(*) FROM entity_data WHERE edit_table_cd = 'dk' AND is_deleted = 0"));
        assertEquals("TWO", tx(() -> dao.selectTableData("1", "dk", "DT.VAL->>$$n$$ n", " AND DT.VAL->>$$a$$ = $$1$$", "", 0, 5)).get(0).get("n"));
    }

    @Test
    public void tablesWithoutKeyColumnsWriteNothingByKey() {
        assertNull(tx(() -> dao.getKeyColumns("1", "nokey")));
        tx(() -> dao.insertEditTableData("1", "nokey", "u", "{\"a\":\"1\"}"));
        assertEquals(1, tx(() -> dao.updateEditTableData("1", "nokey", "u", "{\"a\":\"2\"}")).get("ret"));
        assertEquals("{\"a\": \"1\"}", val("nokey", "{}"));
    }

    @Test
    public void tableInfoSequencesPopupColumnsAndFunctions() {
        sql("INSERT INTO entity (tenant_id, edit_table_cd, key_column, insert_proc) VALUES ('1', 'fk', 'k', 'photon_insert_row');"
                + "INSERT INTO entity_field (tenant_id, edit_table_cd, col_cd, sort_no) VALUES ('1', 'fk', 'k', 1), ('1', 'fk', 'n', 2)");
        assertEquals("photon_insert_row", tx(() -> dao.getTableInfo("1", "fk")).get("insert_proc"));
        assertNull(tx(() -> dao.getTableInfo("1", "none")).get("update_proc"));
        assertEquals(1L, tx(() -> dao.getSeqSfNextVal("1", "fk", "k")).get(0).get("seq"));
        assertEquals(2L, tx(() -> dao.getSeqSfNextVal("1", "fk", "k")).get(0).get("seq"));
        assertEquals("n", tx(() -> dao.getSelpopupColumns("1", "fk")).get(1).get("col_cd"));
        assertEquals(0, tx(() -> dao.insertEditTableDataBySpecifiedFunction("photon_insert_row", "1", "fk", "u", "{\"k\":\"1\",\"dir\":\"d1\"}")).get("ret"));
        assertEquals(0, tx(() -> dao.updateEditTableDataBySpecifiedFunction("photon_update_row", "1", "fk", "u", "{\"k\":\"1\",\"dir\":\"d2\"}")).get("ret"));
        assertEquals("d2", tx(() -> dao.selectRowForDownload("1", "fk", "val->>$$dir$$", "{\"k\":\"1\"}")).get(0).get("file_dir"));
        assertEquals(0, tx(() -> dao.deleteEditTableDataLogicallyBySpecifiedFunction("photon_delete_row_logically", "1", "fk", "u", "{\"k\":\"1\"}")).get("ret"));
        assertEquals(0, tx(() -> dao.deleteEditTableDataBySpecifiedFunction("photon_delete_row", "1", "fk", "{\"k\":\"1\"}")).get("ret"));
    }
}
