package jp.telnezo.photon.module.db;

import static jp.telnezo.photon.module.db.SqlModulesTest.mod;
import static jp.telnezo.photon.module.db.SqlModulesTest.p;
import static jp.telnezo.photon.module.db.SqlModulesTest.rows;
import static jp.telnezo.photon.module.db.SqlModulesTest.s;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import jp.telnezo.photon.PhotonTestSupport;
import jp.telnezo.photon.dao.BaseDaoImpl;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dao.builder.DomaSQLQueryBuilder;
import jp.telnezo.photon.dao.builder.ParamQueryPiece;
import jp.telnezo.photon.dao.builder.QueryPiece;
import jp.telnezo.photon.dao.builder.SqlQueryPiece;
import jp.telnezo.photon.dto.ActionDto;

/** The rules the SQL and edit-table modules rest on: search-form data types, {# name, type, source #} placeholders, key columns. */
public class QueryRulesTest extends PhotonTestSupport {

    @Test
    public void eachSearchFormDataTypeBindsItsJavaType() throws Exception {
        action("photon", "types", "/db/types", "[" + mod("SqlTextSelectModule", "r", s("search_form", "{"
                + "'t':{'type':'static','val':'abc'},'n':{'type':'param','val':'n','data_type':'number'},"
                + "'tl':{'type':'static','val':['A','B'],'data_type':'text_list'},'ol':{'type':'static','val':[1,{'a':1}],'data_type':'object_list'},"
                + "'tm':{'type':'static','val':{'k':'v'},'data_type':'text_map'},'om':{'type':'static','val':{'a':{'b':1}},'data_type':'object_map'},"
                + "'pm':{'type':'param_multi','val':'pm','data_type':'number'},'nn':{'type':'param','val':'none','data_type':'number'}}") + ","
                + s("sql_text", "'SELECT /*t*/0 AS t, /*n*/0 + 1 AS n, $$B$$ IN /*tl*/(0) AS tl, /*ol.size()*/0 AS ol,"
                        + " /*tm.get(\\u0022k\\u0022)*/0 AS tm, /*om.get(\\u0022a\\u0022).get(\\u0022b\\u0022)*/0 AS om, 3 IN /*pm*/(0) AS pm, /*nn*/0 IS NULL AS nn,"
                        + " /*undeclared*/0 AS undeclared, /*@toInt(n)*/0 AS ti, /*@toDouble(n)*/0 AS td'")) + "]", "NoneOutputModule", "{}");
        Map<String, Object> params = params("n", "41");
        params.put("pm", new String[] {"2", "3"});
        ActionDto dto = request("/photon/db/types", params);
        assertEquals("abc", dto.get("r.first.t"));
        assertEquals(42, dto.get("r.first.n"));
        assertEquals(true, dto.get("r.first.tl"));
        assertEquals(2, dto.get("r.first.ol"));
        assertEquals("v", dto.get("r.first.tm"));
        assertEquals(1, dto.get("r.first.om"));
        assertEquals(true, dto.get("r.first.pm"));
        assertEquals(true, dto.get("r.first.nn"));
        assertEquals("", dto.get("r.first.undeclared"));
        assertEquals(41, dto.get("r.first.ti"));
        assertEquals(41.0, dto.get("r.first.td"));
    }

    @Test
    public void placeholdersTakeTheirTypeAndSource() {
        ActionDto dto = new ActionDto();
        dto.put("who.name", "Taro");
        Map<String, Object> action = new HashMap<>();
        action.put("action_id", "act1");
        dto.setAction(action);
        Map<String, Object> params = new HashMap<>();
        params.put("s", "ab");
        params.put("i", "41");
        params.put("ta", new String[] {"a", "b"});
        params.put("j", "{\"a\":\"x\"}");
        Map<String, Object> row = new DomaSQLQueryBuilder().getListResult("SELECT {# s, text, param #} AS s, {# i, int, param #} + 1 AS i,"
                + " 'b' IN {# ta, text[], param #} AS ta, {# j, jsonb, param #}->>'a' AS j,"
                + " {# s, %text, param #} AS l, {# who.name, text, dto #} AS d,"
                + " {# action_id, text, action #} AS a, {# absent, text, param #} AS absent", params, dto).get(0);
        assertEquals("ab", row.get("s"));
        assertEquals(42, row.get("i"));
        assertEquals(true, row.get("ta"));
        assertEquals("x", row.get("j"));
        assertEquals("%ab", row.get("l"));
        assertEquals("Taro", row.get("d"));
        assertEquals("act1", row.get("a"));
        assertEquals("absent", row.get("absent"));
    }

    @Test
    public void arrayPiecesAreBoundAsParameters() {
        sql("CREATE TABLE pieces (id int, tags jsonb)");
        Map<String, Object> params = new HashMap<>();
        params.put("ta", new String[] {"a", "b"});
        DomaSQLQueryBuilder builder = new DomaSQLQueryBuilder();
        assertEquals(1, builder.insert("INSERT INTO pieces VALUES (1, {# ta, text[], param #}::jsonb)", params, new ActionDto()));
        params.put("ta", new String[] {"c"});
        assertEquals(1, builder.update("UPDATE pieces SET tags = {# ta, text[], param #}::jsonb WHERE id = 1", params, new ActionDto()));
        assertEquals("[\"c\"]", value("SELECT tags::text FROM pieces"));
        // a primitive array piece binds its elements one by one
        List<QueryPiece> pieces = Arrays.asList(new SqlQueryPiece("SELECT 2 IN "), new ParamQueryPiece(int[].class, new int[] {1, 2}), new SqlQueryPiece(" AS hit"));
        assertEquals(true, DomaConfig.singleton().getTransactionManager().required(() -> new BaseDaoImpl().selectList(pieces)).get(0).get("hit"));
    }

    @Test
    public void bulkModifyNeverTouchesARowWhoseKeyDiffers() throws Exception {
        sql("INSERT INTO entity (tenant_id, edit_table_cd, key_column) VALUES ('1', 'keys', 'cd,no')");
        rows("keys", "{'cd':'A','no':'1','name':'a1'}", "{'cd':'A','no':'2','name':'a2'}");
        rows("keyless", "{'cd':'A','name':'keyless'}");
        String[] types = {"update", "insert", "merge"};
        for (String type : types) {
            action("photon", "keys" + type, "/db/keys/" + type, "[" + mod("BulkModifyModule", "b", s("tenant_id", "'1'") + ","
                    + p("edit_table_cd", "param", "'tbl'") + "," + p("data_json", "param", "'rows'") + ","
                    + s("modify_type", "'" + type + "'")) + "]", "NoneOutputModule", "{}");
        }
        // update: a row without its whole key, and a key that is not there, change nothing
        request("/photon/db/keys/update", params("tbl", "keys", "rows", "[{\"cd\":\"A\",\"name\":\"x\"},{\"cd\":\"A\",\"no\":\"3\",\"name\":\"x\"}]"));
        // insert: an existing key is not inserted again
        request("/photon/db/keys/insert", params("tbl", "keys", "rows", "[{\"cd\":\"A\",\"no\":\"1\",\"name\":\"dup\"}]"));
        // merge: only cd A / no 2 changes; a row without its whole key is neither merged nor inserted
        request("/photon/db/keys/merge", params("tbl", "keys", "rows", "[{\"cd\":\"A\",\"no\":\"2\",\"name\":\"m\"},{\"no\":\"1\",\"name\":\"m\"}]"));
        assertEquals("a1,m", value("SELECT string_agg(val->>'name', ',' ORDER BY val->>'no') FROM entity_data WHERE edit_table_cd = 'keys'"));
        // a table without key columns: nothing is written, the module still succeeds
        ActionDto dto = request("/photon/db/keys/merge", params("tbl", "keyless", "rows", "[{\"cd\":\"A\",\"name\":\"new\"}]"));
        assertEquals("success", dto.get("b.result_code"));
        assertEquals("keyless", value("SELECT string_agg(val->>'name', ',') FROM entity_data WHERE edit_table_cd = 'keyless'"));
    }
}
