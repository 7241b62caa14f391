package jp.telnezo.photon.module.db;

import static jp.telnezo.photon.module.db.SqlModulesTest.mod;
import static jp.telnezo.photon.module.db.SqlModulesTest.p;
import static jp.telnezo.photon.module.db.SqlModulesTest.rows;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import jp.telnezo.photon.PhotonTestSupport;
import jp.telnezo.photon.dto.ActionDto;

/** Jobs 4-5 of issue 5: bulk merge into an edit table, ad-hoc list, table data select, search form. */
public class EditTableModulesTest extends PhotonTestSupport {

    @Test
    public void job4BulkMergeUpdatesExistingKeysAndInsertsNewOnes() throws Exception {
        sql("INSERT INTO entity (tenant_id, edit_table_cd, key_column) VALUES ('1', 'j4', 'cd')");
        rows("j4", "{'cd':'A','name':'old','keep':'1'}", "{'cd':'Z','name':'z'}");
        action("photon", "j4", "/t5/j4", "[" + mod("BulkModifyModule", "bulk", p("tenant_id", "static", "'1'") + ","
                + p("edit_table_cd", "static", "'j4'") + "," + p("data_json", "param", "'rows'") + ","
                + p("user_name", "static", "'admin'") + "," + p("modify_type", "static", "'merge'")) + "]", "NoneOutputModule", "{}");
        ActionDto dto = request("/photon/t5/j4", params("rows", "[{\"cd\":\"A\",\"name\":\"new\"},{\"cd\":\"B\",\"name\":\"b\"}]"));
        assertEquals(0, dto.get("bulk.sql-result"));
        assertEquals("A:new:1,B:b:,Z:z:", value("SELECT string_agg(concat_ws(':', val->>'cd', val->>'name', coalesce(val->>'keep', '')), ','"
                + " ORDER BY val->>'cd') FROM entity_data WHERE edit_table_cd = 'j4'"));
        assertEquals("admin", value("SELECT updated_by FROM entity_data WHERE edit_table_cd = 'j4' AND val->>'cd' = 'A'"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void job5AdHocListTableDataAndSearchForm() throws Exception {
        rows("j5", "{'cd':'A1','name':'apple'}", "{'cd':'A2','name':'apricot'}", "{'cd':'B1','name':'banana'}");
        action("photon", "j5", "/t5/j5", "["
                + mod("GeneralDbSelectListModule", "adhoc", p("search_target_table", "static", "'entity_data'") + ","
                        + p("columns", "static", "[{'cd':'val->>$$cd$$'},{'count':'count(*) OVER()'}]") + ","
                        + p("search_conditions", "static", "[{'key':'kw','type':'like','target_field':'val->>$$name$$','value':'{# kw, %text%, param #}'},"
                                + "{'key':'tbl','type':'eq','target_field':'edit_table_cd','value':'{# tbl, text, param #}'}]") + ","
                        + p("sort_conditions", "static", "{'list':[{'list_value':'cd','orders':['val->>$$cd$$ DESC']}],'value':'cd'}") + ","
                        + p("form_items", "static", "{'kw':{'values':{'type':'param','val':'kw'}},'tbl':{'value':'j5'},'p':{'values':{'type':'param','val':'p'}}}") + ","
                        + p("limit", "static", "'1'")) + ","
                + mod("GeneralTableDataSelectModule", "tbl", p("tenant_id", "static", "'1'") + "," + p("table_cd", "static", "'j5'") + ","
                        + p("columns", "static", "{'code':'{{cd}}','label':'upper({{name}})'}") + ","
                        + p("search_conditions", "static", "{'kw':'{{name}} LIKE \\u0027%{1}%\\u0027'}") + ","
                        + p("sort_conditions", "static", "{'{{cd}}':'DESC','{{name}}':'ASC'}") + ","
                        + p("param_json", "static", "{'kw':{'type':'param','val':'kw'}}") + ","
                        + p("cache_exist", "static", "'false'") + "," + p("offset", "static", "'0'") + "," + p("limit", "static", "'5'")) + ","
                + mod("GeneralSearchFormCreateModule", "form", p("input_list", "static",
                        "[{'key':'kw','values':{'':{'type':'param','val':'kw'}},'inputs':{'':{'type':'text','caption':'名称'}}}]")) + "]",
                "NoneOutputModule", "{}");
        ActionDto dto = request("/photon/t5/j5", params("kw", "ap", "p", "2"));
        assertEquals(2, dto.get("adhoc.cnt"));
        assertEquals("A1", dto.get("adhoc.data.cd"));
        assertEquals(1, ((List<Object>) dto.get("adhoc.list")).size());
        assertEquals(2L, dto.get("tbl.count"));
        assertEquals("APRICOT", ((List<Map<String, Object>>) dto.get("tbl.list")).get(0).get("label"));
        assertEquals("ap", dto.get("form.form_items.input.kw.value"));
        assertEquals("名称", dto.get("form.form_items.input.kw.caption"));
    }
}
