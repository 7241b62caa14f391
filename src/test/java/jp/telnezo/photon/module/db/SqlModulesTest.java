/*
 * Runs the SQL-backed modules end to end and checks what they return. `files()` fills a temp
 * folder with SQL and image files once. Each test inserts `entity_data` rows with `rows()` and
 * registers an action whose module list is JSON built by `mod`, `p` and `s`. It then calls
 * `request` on the action's path and checks keys under each module's return prefix in the
 * `ActionDto`, or reads the table back with `value`. The tests share `dir`, which must be set
 * before `file()` or any path built from it is used.
 */
package jp.telnezo.photon.module.db;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

import jp.telnezo.photon.PhotonTestSupport;
import jp.telnezo.photon.dto.ActionDto;

/** SQL-file / SQL-text selects, bulk and by-list selects, per-file SQL, SQL-file modify. */
public class SqlModulesTest extends PhotonTestSupport {

    /**
     * Set once by `files()` before any test runs; every test builds its SQL file paths from it.
     */
    static Path dir;

    /** a module of an action (JSON with ' for ") */
    static String mod(String moduleId, String prefix, String params) {
        // The JSON is written with single quotes, and every `'` becomes `"`, so no value can hold
        // a literal single quote. For example, `mod("X","r","")` gives
        // `{"module_id":"X","return_prefix":"r","after":{},"params":{}}`.
        return ("{'module_id':'" + moduleId + "','return_prefix':'" + prefix + "','after':{},'params':{" + params + "}}")
                .replace('\'', '"');
    }

    /** a module param: transfer type and value (value is JSON) */
    static String p(String name, String type, String val) {
        // `val` goes in as is, so a string needs its own quotes (`'…'`), while an object or array
        // is passed unquoted. Its `'` marks only become `"` once the result is wrapped by `mod`.
        return "'" + name + "':{'transfer_type':'" + type + "','transfer_val':" + val + "}";
    }

    /** a static module param */
    static String s(String name, String val) {
        return p(name, "static", val);
    }

    static void file(String name, String text) throws IOException {
        // Creates subfolders such as `selects/img` before writing; `Files.write` creates the file
        // or overwrites an existing one.
        Files.createDirectories(dir.resolve(name).getParent());
        Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    static void rows(String tbl, String... vals) {
        for (String v : vals) {
            // The row JSON is written with `'` and turned into `"`, so the SQL literal can stay in
            // single quotes. Tenant `'1'` matches the filters in the SQL files.
            sql("INSERT INTO entity_data (tenant_id, edit_table_cd, val) VALUES ('1', '" + tbl + "', '" + v.replace('\'', '"') + "')");
        }
    }

    @BeforeClass
    public static void files() throws IOException {
        // The folder is not removed by the code here.
        dir = Files.createTempDirectory("sqlmodules");
        file("filesel/search.sql", "SELECT count(*) OVER() AS count, val->>'cd' AS cd, val AS v, ARRAY[val->>'cd', val->>'name'] AS arr\n"
                + "  FROM entity_data WHERE tenant_id = '1' AND edit_table_cd = 'filesel' AND val->>'name' LIKE /*@infix(kw)*/'x'\n"
                + " ORDER BY val->>'cd' LIMIT /*limit*/1 OFFSET /*offset*/0");
        file("selects/one.sql", "SELECT val->>'name' AS name FROM entity_data WHERE edit_table_cd = /*tbl*/'x' AND val->>'cd' = /*cd*/'x' LIMIT /*lim*/5");
        file("selects/all.sql", "SELECT count(*) OVER() AS count, val->>'cd' AS cd FROM entity_data WHERE edit_table_cd = /*tbl*/'x'");
        file("selects/list.sql", "SELECT /*# valueSelectQuery */ AS list_value, /*# captionSelectQuery */ AS list_caption FROM entity_data\n"
                + " WHERE tenant_id = /*tenantId*/'1' AND edit_table_cd = /*tableName*/'x' ORDER BY /*# orderQuery */");
        // Reads the parts taken from the source file name and the `_file_name_` entry from
        // `fields`, and inserts one row per file into `selects_parts`.
        file("selects/import.sql", "SELECT photon_insert_row('1', 'selects_parts', 'file', jsonb_build_object('cd', /*fields.get(\"cd\")*/'x',"
                + " 'no', /*fields.get(\"no\")*/'x', 'file', /*fields.get(\"_file_name_\")*/'x'))");
        file("selects/names.sql", "SELECT photon_insert_row('1', 'selects_names', 'file', jsonb_build_object('file', /*fields.get(\"_file_name_\")*/'x'))");
        // Empty files whose names fit `(\w+)_(\d+)\.jpg`: `A1_1.jpg` gives cd `A1` and no `1`.
        file("selects/img/A1_1.jpg", "");
        file("selects/img/B2_2.jpg", "");
        file("filemod/insert.sql", "INSERT INTO entity_data (tenant_id, edit_table_cd, val) VALUES ('1', 'filemod', jsonb_build_object('cd', /*cd*/'x', 'name', /*name*/'x'))");
        file("filemod/update.sql", "UPDATE entity_data SET val = val || jsonb_build_object('name', /*name*/'x') WHERE edit_table_cd = 'filemod' AND val->>'cd' = /*cd*/'x'");
        file("filemod/delete.sql", "DELETE FROM entity_data WHERE edit_table_cd = 'filemod' AND val->>'cd' = /*cd*/'x'");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sqlFileSelectPagesAndConvertsJsonbAndArrays() throws Exception {
        // Keyword `fo` matches `foo` (A1) and `food` (A2), not `bar`. Ordered by cd, limit 1 and
        // offset 1 leave only A2, while the window count stays 2.
        rows("filesel", "{'cd':'A1','name':'foo'}", "{'cd':'A2','name':'food','tags':['x','y']}", "{'cd':'B1','name':'bar'}");
        // `data_type` `number` turns the `limit` and `offset` request strings into numbers for
        // LIMIT and OFFSET.
        action("photon", "filesel", "/db/filesel", "[" + mod("SqlFileSelectModule", "res",
                s("search_form", "{'kw':{'type':'param','val':'kw'},'limit':{'type':'param','val':'limit','data_type':'number'},"
                        + "'offset':{'type':'param','val':'offset','data_type':'number'}}")
                + "," + s("sql_file_dir_path", "'" + dir + "'") + "," + s("sql_file_path", "'filesel/search.sql'")
                + "," + s("require_new_transaction", "'1'")) + "]",
                "NoneOutputModule", "{}");
        ActionDto dto = request("/photon/db/filesel", params("kw", "fo", "limit", "1", "offset", "1"));
        List<Map<String, Object>> list = (List<Map<String, Object>>) dto.get("res.list");
        assertEquals(1, list.size());
        assertEquals(2, dto.get("res.cnt"));
        assertEquals("A2", dto.get("res.first.cd"));
        // The jsonb column `v` comes back as a map, with its JSON array as a list, and the SQL
        // array `arr` comes back as a list.
        assertEquals(java.util.Arrays.asList("x", "y"), ((Map<String, Object>) list.get(0).get("v")).get("tags"));
        assertEquals(java.util.Arrays.asList("A2", "food"), list.get(0).get("arr"));
    }

    @Test
    public void textBulkByListAndPerFileSelects() throws Exception {
        rows("selects", "{'cd':'A1','name':'apple'}", "{'cd':'B2','name':'banana'}");
        // Quoted with `'` so that `mod` turns it into a JSON string.
        String d = "'" + dir + "/selects'";
        // Five modules run in one action, each writing under its own return prefix. In `sql_text`,
        // `$$` dollar quoting replaces `'`, because `mod` would turn any `'` into `"`.
        action("photon", "selects", "/db/selects", "["
                + mod("SqlTextSelectModule", "txt", s("search_form", "{'cd':{'type':'param','val':'cd'}}") + ","
                        + s("sql_text", "'SELECT val->>$$name$$ AS name, val AS v FROM entity_data WHERE val->>$$cd$$ = /*cd*/0'")) + ","
                + mod("SqlFileBulkSelectModule", "bulk", s("sql_file_dir_path", d) + ","
                        + s("sql_files", "[{'key':'one','file':'one.sql'},{'key':'all','file':'all.sql'}]") + ","
                        + s("search_forms", "{'common_params':{'tbl':{'type':'static','val':'selects'}},"
                                + "'individual_params':[{'cd':{'type':'param','val':'cd'},'lim':{'type':'param','val':'lim','data_type':'number'}},{}]}")) + ","
                + mod("SqlFileSelectByListModule", "sel", s("sql_file_dir_path", d) + "," + s("sql_file_path", "'list.sql'") + ","
                        + s("common_params", "{'tenantId':{'type':'static','val':'1'}}") + ","
                        + s("data_list", "[{'key':'fruits','value_select_query':'val->>$$cd$$','caption_select_query':'val->>$$name$$',"
                                + "'table_name':'selects','order_query':'2 DESC'}]")) + ","
                + mod("SqlByFileListModule", "files", s("src_dir_path", "'" + dir + "/selects/img'") + ","
                        + s("src_file_name_pattern", "'(\\\\w+)_(\\\\d+)\\\\.jpg'") + ","
                        + s("src_file_name_parts", "{'1':{'type':'static','val':'cd'},'2':{'type':'static','val':'no'}}") + ","
                        + s("dest_dir_path", d) + "," + s("search_form", "{}") + ","
                        + s("sql_file_dir_path", d) + "," + s("sql_file_path", "'import.sql'")) + ","
                + mod("SqlByFileListModule", "names", s("src_dir_path", "'" + dir + "/selects/img'") + "," + s("src_file_name_pattern", "'.*'") + ","
                        + s("dest_dir_path", d) + "," + s("search_form", "{}") + "," + s("sql_file_dir_path", d) + "," + s("sql_file_path", "'names.sql'")) + "]",
                "NoneOutputModule", "{}");
        // `cd` B2 feeds the text select and `one.sql`; `lim` 1 becomes a number.
        ActionDto dto = request("/photon/db/selects", params("cd", "B2", "lim", "1"));
        assertEquals("banana", dto.get("txt.first.name"));
        assertEquals("B2", dto.get("txt.first.v.cd"));
        assertEquals("banana", dto.get("bulk.one.first.name"));
        // With `lim` sent as an empty string, `one.sql` still returns the banana row.
        assertEquals("banana", request("/photon/db/selects", params("cd", "B2", "lim", "")).get("bulk.one.first.name"));
        // `all.sql` filters only by table, so both `selects` rows count.
        assertEquals(2, dto.get("bulk.all.cnt"));
        // `order_query` `2 DESC` orders by caption, so banana (B2) comes before apple.
        assertEquals("B2", dto.get("sel.fruits.first.list_value"));
        // Each of the two `.jpg` files in the source folder runs `import.sql` once.
        assertEquals(2L, dto.get("files.cnt"));
        assertEquals(2L, dto.get("names.cnt")); // the file name parts are optional
        // The `.*` pattern yields no numbered groups, yet each file name still reaches
        // `names.sql`; `A1_1.jpg` sorts first.
        assertEquals("A1_1.jpg", value("SELECT val->>'file' FROM entity_data WHERE edit_table_cd = 'selects_names' ORDER BY 1 LIMIT 1"));
        // From `B2_2.jpg`, group 1 gives cd `B2` and group 2 gives no `2`.
        assertEquals("2", value("SELECT val->>'no' FROM entity_data WHERE edit_table_cd = 'selects_parts' AND val->>'cd' = 'B2'"));
        // the per-file select closes its listings of the folder (open files of this process, /proc/self/fd)
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            // Counts open descriptors whose link target is the image folder; a folder listing left
            // open would make this count above 0.
            assertEquals(0, fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(dir.resolve("selects/img"));
                } catch (IOException e) {
                    return false; // closed meanwhile
                }
            }).count());
        }
    }

    @Test
    public void sqlFileModifyInsertsUpdatesAndDeletes() throws Exception {
        // `ins` adds N1, `upd` renames N1 to `new`, and `del` removes this OLD row; module order
        // matters because `upd` needs the row `ins` made.
        rows("filemod", "{'cd':'OLD','name':'x'}");
        String d = "'" + dir + "/filemod'";
        String pm = s("param_map", "{'cd':{'type':'param','val':'cd'},'name':{'type':'param','val':'name'}}");
        // Delete binds `cd` from the `old` request param, so it removes OLD and not N1.
        String oldCd = s("param_map", "{'cd':{'type':'param','val':'old'}}");
        action("photon", "filemod", "/db/filemod", "["
                + mod("SqlFileModifyModule", "ins", pm + "," + s("sql_file_dir_path", d) + ","
                        + s("sql_file_path", "'insert.sql'") + "," + s("query_type", "'insert'")) + ","
                + mod("SqlFileModifyModule", "upd", pm + "," + s("sql_file_dir_path", d) + ","
                        + s("sql_file_path", "'update.sql'") + "," + s("query_type", "'update'")) + ","
                + mod("SqlFileModifyModule", "del", oldCd + "," + s("sql_file_dir_path", d) + ","
                        + s("sql_file_path", "'delete.sql'") + "," + s("query_type", "'delete'")) + "]",
                "NoneOutputModule", "{}");
        ActionDto dto = request("/photon/db/filemod", params("cd", "N1", "name", "new", "old", "OLD"));
        assertEquals(1, dto.get("ins.sql-result"));
        assertEquals(1, dto.get("upd.sql-result"));
        assertEquals(1, dto.get("del.sql-result"));
        // Only N1 is left. The expected text follows the jsonb text form, with `": "` and `", "`
        // spacing, and `string_agg` would show any extra row.
        assertEquals("{\"cd\": \"N1\", \"name\": \"new\"}", value("SELECT string_agg(val::text, ',') FROM entity_data WHERE edit_table_cd = 'filemod'"));
        // a value that resolves to null is bound as NULL
        action("photon", "filemod_null", "/db/filemod_null", "[" + mod("SqlFileModifyModule", "ins", s("param_map", "{'cd':{'type':'param','val':'cd'},'name':{'type':'dto','val':'no.such'}}")
                + "," + s("sql_file_dir_path", d) + "," + s("sql_file_path", "'insert.sql'") + "," + s("query_type", "'insert'")) + "]", "NoneOutputModule", "{}");
        request("/photon/db/filemod_null", params("cd", "N2"));
        assertEquals("{\"cd\": \"N2\", \"name\": null}", value("SELECT val::text FROM entity_data WHERE edit_table_cd = 'filemod' AND val->>'cd' = 'N2'"));
    }
}
