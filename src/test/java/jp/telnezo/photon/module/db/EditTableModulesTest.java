package jp.telnezo.photon.module.db;

import static jp.telnezo.photon.module.db.SqlModulesTest.mod;
import static jp.telnezo.photon.module.db.SqlModulesTest.p;
import static jp.telnezo.photon.module.db.SqlModulesTest.rows;
import static jp.telnezo.photon.module.db.SqlModulesTest.s;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import jp.telnezo.photon.PhotonTestSupport;
import jp.telnezo.photon.dto.ActionDto;

/** Bulk merge into an edit table, ad-hoc list, table data select, search form. */
public class EditTableModulesTest extends PhotonTestSupport {

    @Test
    public void bulkMergeUpdatesExistingKeysAndInsertsNewOnes() throws Exception {
        sql("INSERT INTO entity (tenant_id, edit_table_cd, key_column) VALUES ('1', 'bulkmerge', 'cd')");
        rows("bulkmerge", "{'cd':'A','name':'old','keep':'1'}", "{'cd':'Z','name':'z'}");
        action("photon", "bulkmerge", "/db/bulkmerge", "[" + mod("BulkModifyModule", "bulk", s("tenant_id", "'1'") + ","
                + s("edit_table_cd", "'bulkmerge'") + "," + p("data_json", "param", "'rows'") + ","
                + s("user_name", "'admin'") + "," + s("modify_type", "'merge'")) + "]", "NoneOutputModule", "{}");
        ActionDto dto = request("/photon/db/bulkmerge", params("rows", "[{\"cd\":\"A\",\"name\":\"new\"},{\"cd\":\"B\",\"name\":\"b\"}]"));
        assertEquals(0, dto.get("bulk.sql-result"));
        assertEquals("A:new:1,B:b:,Z:z:", value("SELECT string_agg(concat_ws(':', val->>'cd', val->>'name', coalesce(val->>'keep', '')), ','"
                + " ORDER BY val->>'cd') FROM entity_data WHERE edit_table_cd = 'bulkmerge'"));
        assertEquals("admin", value("SELECT updated_by FROM entity_data WHERE edit_table_cd = 'bulkmerge' AND val->>'cd' = 'A'"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void adHocListTableDataAndSearchForm() throws Exception {
        rows("adhoc", "{'cd':'A1','name':'apple'}", "{'cd':'A2','name':'apricot'}", "{'cd':'B1','name':'banana'}");
        action("photon", "adhoc", "/db/adhoc", "["
                + mod("GeneralDbSelectListModule", "adhoc", s("search_target_table", "'entity_data'") + ","
                        + s("columns", "[{'cd':'val->>$$cd$$'},{'count':'count(*) OVER()'}]") + ","
                        + s("search_conditions", "[{'key':'kw','type':'like','target_field':'val->>$$name$$','value':'{# kw, %text%, param #}'},"
                                + "{'key':'tbl','type':'eq','target_field':'edit_table_cd','value':'{# tbl, text, param #}'}]") + ","
                        + s("sort_conditions", "{'list':[{'list_value':'cd','orders':['val->>$$cd$$ DESC']}],'value':'cd'}") + ","
                        + s("form_items", "{'kw':{'values':{'type':'param','val':'kw'}},'tbl':{'value':'adhoc'},'p':{'values':{'type':'param','val':'p'}}}") + ","
                        + s("limit", "'1'")) + ","
                + mod("GeneralTableDataSelectModule", "tbl", s("tenant_id", "'1'") + "," + s("table_cd", "'adhoc'") + ","
                        + s("columns", "{'code':'{{cd}}','label':'upper({{name}})'}") + ","
                        + s("search_conditions", "{'kw':'{{name}} LIKE \\u0027%{1}%\\u0027'}") + ","
                        + s("sort_conditions", "{'{{cd}}':'DESC','{{name}}':'ASC'}") + ","
                        + s("param_json", "{'kw':{'type':'param','val':'kw'}}") + ","
                        + s("cache_exist", "'false'") + "," + s("offset", "'0'") + "," + s("limit", "'5'")) + ","
                + mod("GeneralSearchFormCreateModule", "form", p("input_list", "static",
                        "[{'key':'kw','values':{'':{'type':'param','val':'kw'}},'inputs':{'':{'type':'text','caption':'名称'}}}]")) + "]",
                "NoneOutputModule", "{}");
        ActionDto dto = request("/photon/db/adhoc", params("kw", "ap", "p", "2"));
        assertEquals(2, dto.get("adhoc.cnt"));
        assertEquals("A1", dto.get("adhoc.data.cd"));
        assertEquals(1, ((List<Object>) dto.get("adhoc.list")).size());
        assertEquals(2L, dto.get("tbl.count"));
        assertEquals("APRICOT", ((List<Map<String, Object>>) dto.get("tbl.list")).get(0).get("label"));
        assertEquals("ap", dto.get("form.form_items.input.kw.value"));
        assertEquals("名称", dto.get("form.form_items.input.kw.caption"));
        // the table search value is bound: a quote in it is searched for as it is
        rows("adhoc", "{'cd':'C1','name':'pomme d\\u0027or'}");
        dto = request("/photon/db/adhoc", params("kw", "d'or", "p", "1"));
        assertEquals(1L, dto.get("tbl.count"));
        assertEquals("POMME D'OR", ((List<Map<String, Object>>) dto.get("tbl.list")).get(0).get("label"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tableDataConditionWithTheValueOutsideQuotesComparesItAsANumber() throws Exception {
        rows("tblnum", "{'shop':'S1','cd':'A01','qty':'10'}", "{'shop':'S1','cd':'A02','qty':'8'}", "{'shop':'S1','cd':'A09','qty':'1'}",
                "{'shop':'S2','cd':'A01','qty':'70'}");
        action("photon", "tblnum", "/db/tblnum", "["
                + mod("GeneralTableDataSelectModule", "tbl", s("tenant_id", "'1'") + "," + s("table_cd", "'tblnum'") + ","
                        + s("columns", "{'cd':'{{cd}}','qty':'({{qty}})::int'}") + ","
                        + s("search_conditions", "{'shop':'{{shop}} = \\u0027{1}\\u0027','minq':'({{qty}})::int >= {1}'}") + ","
                        + s("sort_conditions", "{'({{qty}})::int':'DESC'}") + ","
                        + s("param_json", "{'shop':{'type':'param','val':'shop'},'minq':{'type':'param','val':'minq'}}") + ","
                        + s("cache_exist", "'false'") + "," + s("offset", "'0'") + "," + s("limit", "'10'")) + "]",
                "NoneOutputModule", "{}");
        ActionDto dto = request("/photon/db/tblnum", params("shop", "S1", "minq", "2"));
        assertEquals(2L, dto.get("tbl.count"));
        assertEquals(10, ((List<Map<String, Object>>) dto.get("tbl.list")).get(0).get("qty"));
        assertEquals("A02", ((List<Map<String, Object>>) dto.get("tbl.list")).get(1).get("cd"));
    }
}
