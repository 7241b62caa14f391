/*
 * Runs each common module's job end to end. A test registers an action row whose module list is
 * JSON built by the helpers here, requests it, and reads results from the returned ActionDto under
 * each module's return_prefix. The helpers nest: s and sj make static values through tv, cond
 * makes comparator conditions, mod wraps params and after settings into a module entry, act stores
 * the list, and get requests it. CommonRulesTest reuses these package-visible helpers.
 */
package jp.telnezo.photon.module.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jp.telnezo.photon.PhotonTestSupport;
import jp.telnezo.photon.dto.ActionDto;

/**
 * Each job of the common modules, run through ActionDispatcher as a request would run it.
 * Module rows are written with ' for " (see {@link #act}).
 */
public class CommonJobsTest extends PhotonTestSupport {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** inserts action cm_&lt;id&gt; at /cm/&lt;id&gt; with the given module rows */
    static void act(String id, String... modules) {
        // Every ' becomes ", so the helpers can write JSON inside Java strings. A quote needed
        // inside a JSON value is written \\' in the source, which becomes \" after the replace.
        // The output module is NoneOutputModule with empty settings.
        action("photon", "cm_" + id, "/cm/" + id, ("[" + String.join(",", modules) + "]").replace('\'', '"'),
                "NoneOutputModule", "{}");
    }

    /**
     * params and after are object bodies without braces; either may be "" for an empty object.
     */
    static String mod(String moduleId, String prefix, String params, String after) {
        return "{'module_id':'" + moduleId + "','return_prefix':'" + prefix + "','params':{" + params + "},'after':{" + after + "}}";
    }

    /**
     * val is inserted as is, so it must already be JSON: a quoted string, an object or an array.
     */
    static String tv(String type, String val) {
        return "{'transfer_type':'" + type + "','transfer_val':" + val + "}";
    }

    /**
     * Wraps v in quotes to make a static string value.
     */
    static String s(String v) {
        return tv("static", "'" + v + "'");
    }

    static String sj(String json) {
        return tv("static_json", json);
    }

    static ActionDto get(String id, String... params) throws Exception {
        // Requests /photon/cm/<id>; params are alternating names and values, as the calls show.
        return request("/photon/cm/" + id, params(params));
    }

    /** a condition c: [value, operator, value?] of MultiComparatorModule */
    static String cond(String src, String op, String dst) {
        // A null dst leaves a two-element condition, which the unary isempty operator uses.
        return "[{'operate_type':'value','content':" + src + "},{'operate_type':'operator','content':'" + op + "'}"
                + (dst == null ? "" : ",{'operate_type':'value','content':" + dst + "}") + "]";
    }

    @Test
    public void compareAndBranch() throws Exception {
        act("cmp_edit", mod("VariableModule", "edit", "'variables':" + sj("{'opened':" + s("yes") + "}"), ""));
        act("cmp", mod("VariableModule", "src", "'variables':" + sj("{'list':" + sj("[]") + "}"), ""),
                mod("MultiComparatorModule", "cmp", "'condition_layout':" + s("c1 and c2") + ",'condition_values':" + sj("{"
                        + "'c1':" + cond("{'type':'param','val':'mode'}", "==", "{'type':'static','val':'edit'}")
                        + ",'c2':" + cond("{'type':'dto','val':'src.list'}", "isempty", null) + "}"),
                        "'is_equal':{'result_type':'forward','next_path':'/cm/cmp_edit'},"
                        + "'is_not_equal':{'result_type':'redirect','next_path':'/cm/cmp_view'}"));
        // With mode=edit and an empty src.list, c1 and c2 both hold. The forward runs cmp_edit in
        // the same request, so edit.opened lands in this dto.
        ActionDto edit = get("cmp", "mode", "edit");
        assertEquals("is_equal", edit.get("cmp.result_code"));
        assertEquals("yes", edit.get("edit.opened"));
        ActionDto view = get("cmp", "mode", "view");
        assertEquals("redirect", view.getResultType());
        // A redirect's full URL carries the /photon prefix that the next_path /cm/cmp_view lacks.
        assertEquals("/photon/cm/cmp_view", view.getNextFullUrl());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void filterList() throws Exception {
        // The \\' around status becomes \" after act, which keeps the quotes inside the expression
        // string.
        act("flt", mod("VariableModule", "src", "'variables':" + sj("{'rows':" + sj("[{'id':'1','status':'1'},"
                + "{'id':'2','status':'2'},{'id':'3','status':'1'}]") + "}"), ""),
                mod("FilterMapListModule", "flt", "'target_list':" + tv("dto", "'src.rows'")
                        + ",'condition_layout':" + s("current.get(\\'status\\') == want")
                        + ",'condition_value':" + sj("{'want':{'type':'param','val':'status'}}"), ""));
        ActionDto dto = get("flt", "status", "1");
        List<Map<String, Object>> list = (List<Map<String, Object>>) dto.get("flt.list");
        assertEquals(2, list.size());
        // With status=1, rows 1 and 3 pass, so the second kept row has id "3", and cnt reports the
        // number of kept rows.
        assertEquals("3", list.get(1).get("id"));
        assertEquals(2, dto.get("flt.cnt"));
    }

    @Test
    public void paging() throws Exception {
        act("page", mod("PagerModule", "pager", "'page':" + tv("param", "'page'") + ",'total_count':" + s("95")
                + ",'page_max_count':" + s("20"), ""));
        ActionDto dto = get("page", "page", "3");
        // Page 3 at 20 a page starts at (3-1)*20+1 = 41 and ends at 60. 95 rows need ceil(95/20) =
        // 5 pages, which the page list gives as strings.
        assertEquals(41, dto.get("pager.page_start_no"));
        assertEquals(60, dto.get("pager.page_end_no"));
        assertEquals(Arrays.asList("1", "2", "3", "4", "5"), dto.get("pager.page_list"));
        assertEquals(5, dto.get("pager.maxPage"));
    }

    @Test
    public void callAnotherAction() throws Exception {
        act("child", mod("VariableModule", "child", "'variables':" + sj("{'got':" + tv("dto", "'parent.cd'")
                + ",'name':" + tv("param", "'name'") + "}"), ""));
        // The tenant comes from the _init.tenant_id parameter, and the action_id must carry the
        // cm_ prefix that act added.
        act("parent", mod("ActionCallModule", "call", "'tenant_id':" + tv("param", "'_init.tenant_id'")
                + ",'app_id':" + s("photon") + ",'action_id':" + s("cm_child")
                + ",'data_map_values':" + sj("{'cd':{'type':'param','val':'cd'}}"), ""));
        ActionDto dto = get("parent", "cd", "A01", "name", "Taro");
        // data_map_values hands cd to the child as parent.cd. The child's results come back under
        // call.child, while the child also sees the request's own name parameter.
        assertEquals("A01", dto.get("call.child.got"));
        assertEquals("Taro", dto.get("call.child.name"));
        // The values passed down are not copied back under call.parent.
        assertFalse(dto.containsKey("call.parent"));
    }

    @Test
    public void apiSignature() throws Exception {
        act("api", mod("ApiCertifyModule", "common", "", "'error_authentication':{'result_type':'redirect','next_path':'/cm/denied'}"),
                mod("VariableModule", "res", "'variables':" + sj("{'ok':" + s("1") + "}"), ""));
        // The signature is the md5 of the query "a=1&b=2" followed by the authenticationKey
        // setting's note. The names are in a-then-b order, although the request below gives b
        // first.
        String signing = (String) value("SELECT md5('a=1&b=2' || (val->>'note')) FROM entity_data"
                + " WHERE edit_table_cd = 'systemsetting' AND val->>'id' = 'authenticationKey'");
        ActionDto ok = get("api", "b", "2", "a", "1", "signing", signing);
        assertEquals("1", ok.get("res.ok"));
        // md5 hex uses only 0-9 and a-f, so putting x everywhere the first character appears
        // always changes the signature.
        ActionDto ng = get("api", "b", "2", "a", "1", "signing", signing.replace(signing.charAt(0), 'x'));
        assertEquals("redirect", ng.getResultType());
        // The failed check redirects before VariableModule runs, so no res value exists.
        assertFalse(ng.containsKey("res"));
    }

    @Test
    public void formValues() throws Exception {
        act("form", mod("FormProcessModule", "form", "'inputs':" + sj("{'name':{'type':'param','val':'name'}}")
                + ",'defaults':" + sj("{'name':{'type':'static','val':'Old'}}"), ""));
        ActionDto input = get("form", "name", "New");
        // A parameter that was given wins over the default and sets has_input.
        assertEquals("New", input.get("form.values.name"));
        assertEquals(true, input.get("form.has_input"));
        ActionDto none = get("form");
        // With no parameter, the default Old is used and has_input stays false.
        assertEquals("Old", none.get("form.values.name"));
        assertEquals(false, none.get("form.has_input"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void freePages() throws Exception {
        File dir = tmp.newFolder("free");
        new File(dir, "a.html").createNewFile();
        new File(dir, "b.html").createNewFile();
        // dir_file_flg 0 lists the folder's two files. The first check has no free_page_list, so
        // every file goes to insertFreePageList.
        act("free", mod("GetDirectoryContentsModule", "dir", "'dir_path':" + s(dir.getPath()) + ",'dir_file_flg':" + s("0"), ""),
                mod("VariableModule", "db", "'variables':" + sj("{'rows':" + sj("[{'free_page_id':1,'contents_flg':'0','contents_path':'a.html'},"
                        + "{'free_page_id':2,'contents_flg':'0','contents_path':'gone.html'}]") + "}"), ""),
                mod("CheckFreePageContentsModule", "first", "'single_list':" + tv("dto", "'dir.nameList'"), ""),
                mod("CheckFreePageContentsModule", "free", "'free_page_list':" + tv("dto", "'db.rows'")
                        + ",'single_list':" + tv("dto", "'dir.nameList'"), ""));
        ActionDto dto = get("free");
        String first = (String) dto.get("first.insertFreePageList");
        assertTrue(first, first.contains("\"contents_path\":\"a.html\"") && first.contains("\"contents_path\":\"b.html\""));
        // gone.html is not on disk, so its free_page_id 2 is listed for deletion as a string.
        assertEquals(Arrays.asList("2"), dto.get("free.deleteFreePageList"));
        String insert = (String) dto.get("free.insertFreePageList");
        // Only b.html lacks a row, so a.html is not inserted again.
        assertTrue(insert, insert.contains("\"contents_path\":\"b.html\"") && !insert.contains("a.html"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listAndDeleteFiles() throws Exception {
        File dir = tmp.newFolder("files");
        String[] names = {"old.csv", "mid.csv", "new.csv", "note.txt"};
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            // File i gets i bytes and a modified time i minutes after the first, so old.csv is the
            // oldest and note.txt the newest.
            Files.write(f.toPath(), new byte[i]);
            f.setLastModified(1500000000000L + i * 60000L);
        }
        // ".csv" filters out note.txt, and up_desc puts the newest modified time first, two names
        // to a page.
        act("ls", mod("GetDirectoryContentsModule", "ls", "'dir_path':" + s(dir.getPath()) + ",'dir_file_flg':" + s("0")
                + ",'file_name':" + s(".csv") + ",'sort':" + s("up_desc") + ",'page':" + tv("param", "'page'")
                + ",'page_max_count':" + s("2"), ""));
        act("rm", mod("FileDeleteModule", "rm", "'dir_path':" + s(dir.getPath())
                + ",'file_name_array':" + tv("param_multi", "'del'"), ""));
        ActionDto page1 = get("ls", "page", "1");
        assertEquals(Arrays.asList("new.csv", "mid.csv"), page1.get("ls.nameList"));
        // contentCnt counts all 3 matching files, not only the page shown.
        assertEquals(3, page1.get("ls.contentCnt"));
        assertEquals(Arrays.asList("old.csv"), get("ls", "page", "2").get("ls.nameList"));
        ActionDto rm = get("rm", "del", "old.csv");
        // The result is the string "true", not a Boolean.
        assertEquals("true", rm.get("rm.result"));
        assertFalse(new File(dir, "old.csv").exists());
        // Only the named file goes; the others stay.
        assertTrue(new File(dir, "mid.csv").exists() && new File(dir, "note.txt").exists());
    }
}
