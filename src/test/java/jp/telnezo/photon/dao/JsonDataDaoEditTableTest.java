/*
 * Checks JsonDataDao's edit-table queries against rows that sql(...) seeds in entity, entity_field
 * and entity_data. Each DAO call runs through tx, so it gets its own required transaction, and
 * later calls see what earlier ones wrote. The first test takes table dk, whose key columns are a
 * and b, through inserting, merging, updating, reading and both kinds of delete, so each assertion
 * depends on the rows the steps before it left. The second test uses table fk for table info, the
 * sequence, popup columns and the calls that name a database function. The third test runs
 * SimpleJSONSelectSQLBuilder over where and order maps.
 */
package jp.telnezo.photon.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.Test;

import jp.telnezo.photon.PhotonTestSupport;
import jp.telnezo.photon.dao.builder.SimpleJSONSelectSQLBuilder;

/** The edit-table SQL files of JsonDataDao over entity_data (the key-column rules through BulkModifyModule: QueryRulesTest). */
public class JsonDataDaoEditTableTest extends PhotonTestSupport {

    /**
     * Built directly rather than injected, so every call goes through JsonDataDaoImpl.
     */
    private final JsonDataDao dao = new JsonDataDaoImpl();

    /**
     * Runs body under Doma's required transaction, which joins a running transaction or else
     * starts one, and hands back the body's result.
     */
    private static <T> T tx(Supplier<T> body) {
        return DomaConfig.singleton().getTransactionManager().required(body);
    }

    @Test
    public void rowsAreWrittenReadAndDeletedByTheirWholeKey() {
        sql("INSERT INTO entity (tenant_id, edit_table_cd, key_column) VALUES ('1', 'dk', 'a, b')");
        // The stored key_column is 'a, b', but the value comes back under "val" as "a,b", without
        // the space.
        assertEquals("a,b", tx(() -> dao.getKeyColumns("1", "dk")).get("val"));
        // An edit table with no entity row gives null, not an empty map.
        assertNull(tx(() -> dao.getKeyColumns("1", "nokey")));
        // The test reads "ret" as a status, and 0 is what a successful write returns here.
        assertEquals(0, tx(() -> dao.insertEditTableData("1", "dk", "u", "{\"a\":\"1\",\"b\":\"x\",\"n\":\"one\"}")).get("ret"));
        tx(() -> dao.insertEditTableDataByKeyColumns("1", "dk", "u", "{\"a\":\"1\",\"b\":\"y\",\"n\":\"two\"}", "a,b"));
        tx(() -> dao.updateMergeEditTableData("1", "dk", "u", "{\"a\":\"2\",\"b\":\"y\",\"n\":\"three\"}", "a,b"));
        // updateEditTableData finds the row by the table's key columns
        assertEquals(0, tx(() -> dao.updateEditTableData("1", "dk", "v", "{\"a\":\"1\",\"b\":\"y\",\"n\":\"TWO\"}")).get("ret"));
        // The value has no b, one of the two key columns, so no row is found and "ret" is 1.
        assertEquals(1, tx(() -> dao.updateEditTableData("1", "dk", "v", "{\"a\":\"1\",\"n\":\"all\"}")).get("ret"));
        // $$n$$ is a PostgreSQL dollar-quoted literal, so val->>$$n$$ reads the JSON field n as
        // text.
        List<Map<String, Object>> rows = tx(() -> dao.selectEditTableDataList("1", "dk", "val->>$$n$$ AS n",
                "is_deleted = 0", "val->>$$a$$, val->>$$b$$", "2", "2"));
        // Rows in (a, b) order are (1,x), (1,y) and (2,y). The last two arguments leave only
        // (2,y,three) in the result, and "count" still reports all 3 rows that match.
        assertEquals(3L, rows.get(0).get("count"));
        assertEquals("three", rows.get(0).get("n"));
        assertEquals("TWO", tx(() -> dao.getEditTableRow("1", "dk", "val->>$$n$$ AS n", "{\"a\":\"1\",\"b\":\"y\"}")).get("n"));
        // A key JSON with no key values matches no row, so the result is null.
        assertNull(tx(() -> dao.getEditTableRow("1", "dk", "guid", "{}")));
        assertEquals(1, tx(() -> dao.deleteEditTableData("1", "dk", "{}")).get("ret"));
        assertEquals(0, tx(() -> dao.deleteEditTableDataLogically("1", "dk", "u", "{\"a\":\"2\"}")).get("ret"));
        assertEquals(0, tx(() -> dao.deleteEditTableData("1", "dk", "{\"a\":\"1\",\"b\":\"x\"}")).get("ret"));
        // The extra condition is appended with its own leading AND. PRM.VALS[1] is the first
        // element of the parameter list, because PostgreSQL arrays are 1-based, so it compares a
        // with "1". Only (1,y) is still live here.
        assertEquals("TWO", tx(() -> dao.selectTableData("1", "dk", "DT.VAL->>$$n$$ n", " AND DT.VAL->>$$a$$ = PRM.VALS[1]", "", 0, 5, Arrays.asList("1"))).get(0).get("n"));
        // (1,x) was deleted, and the logically deleted (2,y) is not returned, so exactly one row
        // is left.
        assertEquals(1, tx(() -> dao.selectTableData("1", "dk", "DT.guid", "", "", 0, 5, Collections.emptyList())).size());
    }

    @Test
    public void tableInfoSequencesPopupColumnsAndFunctions() {
        // The entity row names insert_proc, and sort_no orders the two fields: k comes first and n
        // second.
        sql("INSERT INTO entity (tenant_id, edit_table_cd, key_column, insert_proc) VALUES ('1', 'fk', 'k', 'photon_insert_row');"
                + "INSERT INTO entity_field (tenant_id, edit_table_cd, col_cd, sort_no) VALUES ('1', 'fk', 'k', 1), ('1', 'fk', 'n', 2)");
        assertEquals("photon_insert_row", tx(() -> dao.getTableInfo("1", "fk")).get("insert_proc"));
        // Unlike getKeyColumns, an unknown table gives a map here, not null; the test reads
        // update_proc from it and expects null.
        assertNull(tx(() -> dao.getTableInfo("1", "none")).get("update_proc"));
        // Each call advances the sequence for (1, fk, k): the first gives 1 and the next gives 2.
        assertEquals(1L, tx(() -> dao.getSeqSfNextVal("1", "fk", "k")).get(0).get("seq"));
        assertEquals(2L, tx(() -> dao.getSeqSfNextVal("1", "fk", "k")).get(0).get("seq"));
        // Index 1 is n, the field whose sort_no is 2.
        assertEquals("n", tx(() -> dao.getSelpopupColumns("1", "fk")).get(1).get("col_cd"));
        // The first argument names the database function to run, and the row's JSON is passed to
        // it.
        assertEquals(0, tx(() -> dao.insertEditTableDataBySpecifiedFunction("photon_insert_row", "1", "fk", "u", "{\"k\":\"1\",\"dir\":\"d1\"}")).get("ret"));
        assertEquals(0, tx(() -> dao.updateEditTableDataBySpecifiedFunction("photon_update_row", "1", "fk", "u", "{\"k\":\"1\",\"dir\":\"d2\"}")).get("ret"));
        // The column expression given is returned under the alias file_dir, and it shows dir as
        // set by the update above.
        assertEquals("d2", tx(() -> dao.selectRowForDownload("1", "fk", "val->>$$dir$$", "{\"k\":\"1\"}")).get(0).get("file_dir"));
        assertEquals(0, tx(() -> dao.deleteEditTableDataLogicallyBySpecifiedFunction("photon_delete_row_logically", "1", "fk", "u", "{\"k\":\"1\"}")).get("ret"));
        assertEquals(0, tx(() -> dao.deleteEditTableDataBySpecifiedFunction("photon_delete_row", "1", "fk", "{\"k\":\"1\"}")).get("ret"));
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void simpleJsonSelectFiltersByTextAndNumberFields() {
        // There are four rows: three with k "a" and n 5, 12 and 30, and one with k "b" and n 20.
        sql("INSERT INTO entity_data (tenant_id, edit_table_cd, val) VALUES ('1', 'sj', '{\"k\":\"a\",\"n\":5}'),"
                + " ('1', 'sj', '{\"k\":\"a\",\"n\":12}'), ('1', 'sj', '{\"k\":\"a\",\"n\":30}'), ('1', 'sj', '{\"k\":\"b\",\"n\":20}')");
        // The k filter has no "op", and only k = a rows come back. Because n's class is Integer, >
        // 9 compares as numbers, so 12 passes; compared as text, "12" > "9" would be false.
        List<Map<String, Object>> where = Arrays.asList(map("name", "k", "class", String.class, "value", "a"),
                map("name", "n", "class", Integer.class, "op", ">", "value", 9));
        // "dr" DESC orders by n descending, which gives 30 before 12.
        List<Map<String, String>> order = Collections.singletonList((Map) map("key", "n", "dr", "DESC"));
        assertEquals("[{k=a, n=30}, {k=a, n=12}]", new SimpleJSONSelectSQLBuilder().getListResult("1", "sj", where, order).toString());
    }

    /**
     * Turns alternating key and value arguments into a map. Keys are cast to String, and an odd
     * count runs past the end of the array.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
