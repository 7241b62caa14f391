/*
 * Tests SqlRunner and the entity lookups of ToolBase against seeded rows. SqlRunner is run through
 * main with a SQL file and a directory of parameter JSON files, and the test then reads the result
 * files it wrote back as JSON. ToolBase is called directly on rows inserted just before.
 */
package jp.telnezo.photon.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import jp.telnezo.photon.PhotonTestSupport;
import jp.telnezo.photon.util.JsonUtil;

/** SqlRunner, and the entity queries of ToolBase. */
public class SqlRunnerTest extends PhotonTestSupport {

    @Test
    public void sqlRunnerWritesOneResultFilePerParameterFile() throws Exception {
        sql("INSERT INTO entity_data (tenant_id, edit_table_cd, val) VALUES ('1', 'sqlrun', '{\"cd\":\"A\"}'), ('1', 'sqlrun', '{\"cd\":\"B\"}')");
        Path dir = Files.createTempDirectory("sqlrun");
        Path sqlFile = Files.write(dir.resolve("q.sql"), ("SELECT val->>'cd' AS cd, val, ARRAY[val->>'cd'] AS tags FROM entity_data"
                + " WHERE edit_table_cd = /*tbl*/'x' AND val->>'cd' >= /*from*/'A' ORDER BY 1").getBytes(StandardCharsets.UTF_8));
        Path params = Files.createDirectories(dir.resolve("params"));
        // all.json sets only tbl, and the test expects both rows back. b.json also sets from to B,
        // and the test expects only row B.
        Files.write(params.resolve("all.json"), "{\"tbl\":{\"type\":\"static\",\"val\":\"sqlrun\"}}".getBytes(StandardCharsets.UTF_8));
        Files.write(params.resolve("b.json"), "{\"tbl\":{\"type\":\"static\",\"val\":\"sqlrun\"},\"from\":{\"type\":\"static\",\"val\":\"B\"}}".getBytes(StandardCharsets.UTF_8));
        SqlRunner.main(new String[] {sqlFile.toString(), params.toString()});
        // Every run writes a single result_ directory inside the parameters directory, holding one
        // output file named after each parameter file.
        List<Path> results = Files.list(params).filter(Files::isDirectory).collect(Collectors.toList());
        assertEquals(1, results.size());
        assertTrue(results.get(0).getFileName().toString().startsWith("result_"));
        assertEquals(2, JsonUtil.jsonToList(new String(Files.readAllBytes(results.get(0).resolve("all.json")), StandardCharsets.UTF_8)).size());
        List<Object> b = JsonUtil.jsonToList(new String(Files.readAllBytes(results.get(0).resolve("b.json")), StandardCharsets.UTF_8));
        // The jsonb column comes back as a nested map and the array column as a list.
        assertEquals("[{cd=B, val={cd=B}, tags=[B]}]", b.toString());
    }

    @Test
    public void toolBaseReadsEntitiesFieldsAndData() {
        // Fields are inserted out of sort_no order, so the first-field check shows the list is
        // ordered by sort_no.
        sql("INSERT INTO entity (tenant_id, edit_table_cd, sort_no) VALUES ('1', 'tb1', 1), ('1', 'tb2', 2);"
                + "INSERT INTO entity_field (tenant_id, edit_table_cd, col_cd, sort_no) VALUES ('1', 'tb1', 'b', 2), ('1', 'tb1', 'a', 1);"
                + "INSERT INTO entity_data (tenant_id, edit_table_cd, guid, val) VALUES ('1', 'tb1', 'g1', '{}'), ('1', 'tb1', 'g2', '{}')");
        ToolBase tool = new ToolBase();
        assertEquals("tb1", tool.mapValToStr(tool.getEntityInfo("1", "tb1"), "edit_table_cd"));
        // At least two entities, because rows other than the two seeded here may exist.
        assertTrue(tool.getEntityList("1").size() >= 2);
        assertEquals("a", tool.getEntityFieldList("1", "tb1").get(0).get("col_cd"));
        // With the arguments 1 and 1, the test expects the second inserted row, g2.
        assertEquals("g2", tool.getEntityDataList("1", "tb1", 1, 1).get(0).get("guid"));
    }
}
