/*
 * Covers edge rules of the same common modules, building actions with CommonJobsTest's helpers.
 * Each case registers its own r_ action id, so a later request never reuses one, and the result is
 * read from the ActionDto. The cases cover comparator precedence and empty checks, string
 * replacement, filter expressions, pager limits, the API signature, form input detection,
 * directory listing and deletion, and calling an action that does not exist. signatureRules adds a
 * duplicate key row and removes it in a finally block, so the rest of the database still has a
 * single authenticationKey row.
 */
package jp.telnezo.photon.module.common;

import static jp.telnezo.photon.module.common.CommonJobsTest.act;
import static jp.telnezo.photon.module.common.CommonJobsTest.cond;
import static jp.telnezo.photon.module.common.CommonJobsTest.get;
import static jp.telnezo.photon.module.common.CommonJobsTest.mod;
import static jp.telnezo.photon.module.common.CommonJobsTest.s;
import static jp.telnezo.photon.module.common.CommonJobsTest.sj;
import static jp.telnezo.photon.module.common.CommonJobsTest.tv;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jp.telnezo.photon.PhotonTestSupport;
import jp.telnezo.photon.dto.ActionDto;

/**
 * The rules the common modules' jobs rest on, grouped by module.
 */
public class CommonRulesTest extends PhotonTestSupport {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * T and F are static operands "x" and "y", so cond(T, "==", T) always holds and cond(T, "==",
     * F) never does.
     */
    private static final String T = "{'type':'static','val':'x'}";
    private static final String F = "{'type':'static','val':'y'}";

    /** result code of MultiComparatorModule for a layout over c1..c3 */
    private static Object compare(String id, String layout, String c1, String c2, String c3) throws Exception {
        // Registers a new action under id for each call, so every case needs a distinct id.
        act(id, mod("MultiComparatorModule", "cmp", "'condition_layout':" + s(layout) + ",'condition_values':"
                + sj("{'c1':" + c1 + ",'c2':" + c2 + ",'c3':" + c3 + "}"), ""));
        // v is sent empty, so a condition on the parameter v sees an empty value.
        return get(id, "v", "").get("cmp.result_code");
    }

    @Test
    public void comparatorOperatorsAndOrder() throws Exception {
        // eq is true, ne is false, and notEq is true, since x != y.
        String eq = cond(T, "==", T), ne = cond(T, "==", F), notEq = cond(T, "!=", F);
        // and/or are taken left to right without precedence; parentheses group
        assertEquals("is_not_equal", compare("r_cmp1", "c1 or c2 and c3", eq, ne, ne));
        // Grouping gives true or (false and false) = true. Without the parentheses the layout
        // reads (true or false) and false = false.
        assertEquals("is_equal", compare("r_cmp2", "c1 or ( c2 and c3 )", eq, ne, ne));
        // Reading left to right gives (false and true) or true = true.
        assertEquals("is_equal", compare("r_cmp3", "c1 and c2 or c3", ne, eq, notEq));
        // isempty: an empty parameter and a missing dto value are empty, a non-empty list is not
        assertEquals("is_equal", compare("r_cmp4", "c1 and c2", cond("{'type':'param','val':'v'}", "isempty", null),
                cond("{'type':'dto','val':'no.such'}", "isempty", null), eq));
        // A static list with one element is not empty, so isempty fails.
        assertEquals("is_not_equal", compare("r_cmp5", "c3", eq, eq, cond("{'type':'static','val':['a']}", "isempty", null)));
        try {
            // c9 has no condition. The test only checks that the thrown exception's text names
            // PhotonModuleException.
            compare("r_cmp6", "c1 or c9", eq, eq, eq);
            fail("a name without a condition is an error");
        } catch (RuntimeException ex) {
            assertTrue(String.valueOf(ex), ex.toString().contains("PhotonModuleException"));
        }
        // a name that begins another name is not replaced inside it
        act("r_cmp7", mod("MultiComparatorModule", "cmp", "'condition_layout':" + s("c30 and c3") + ",'condition_values':"
                + sj("{'c3':" + eq + ",'c30':" + ne + "}"), ""));
        // The expected result is c30's false and c3's true, which is false. This holds only if c3
        // is not replaced inside c30.
        assertEquals("is_not_equal", get("r_cmp7").get("cmp.result_code"));
    }

    @Test
    public void replaceStringKeepsEachValueAtItsMarker() throws Exception {
        // a missing value keeps the next value at its own marker; a number is written as text
        act("r_rep", mod("ReplaceStringModule", "r", "'input':" + sj("{'t':{'base':'%%%1%%%-%%%2%%%:%%%3%%%',"
                + "'replace':[{'type':'dto','val':'no.such'},{'type':'param','val':'v'},{'type':'static','val':3}]}}"), ""));
        // The base '%%%1%%%-%%%2%%%:%%%3%%%' takes "", then the parameter b, then 3, which gives
        // "-b:3".
        assertEquals("-b:3", get("r_rep", "v", "b").get("r.returns.t"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void filterCondition() throws Exception {
        // Statuses run 1, 1, 2, 2, so the status changes at ids 1 and 3.
        String rows = sj("[{'id':'1','status':'1'},{'id':'2','status':'1'},{'id':'3','status':'2'},{'id':'4','status':'2'}]");
        // before is the previous row: keep the rows whose status changes
        act("r_flt", mod("FilterMapListModule", "chg", "'target_list':" + rows
                + ",'condition_layout':" + s("before == null || before.get(\\'status\\') != current.get(\\'status\\')"), ""),
                mod("FilterMapListModule", "bad", "'target_list':" + rows + ",'condition_layout':" + s("current.no_such"), ""),
                mod("FilterMapListModule", "none", "'target_list':" + rows + ",'condition_layout':" + s("want == null")
                        + ",'condition_value':" + sj("{'want':{'type':'dto','val':'no.such'}}"), ""));
        ActionDto dto = get("r_flt");
        List<Map<String, Object>> changed = (List<Map<String, Object>>) dto.get("chg.list");
        assertEquals(Arrays.asList("1", "3"), Arrays.asList(changed.get(0).get("id"), changed.get(1).get("id")));
        // first is the first kept row, the same map as list index 0.
        assertEquals(changed.get(0), dto.get("chg.first"));
        // an expression that cannot be evaluated keeps no row
        assertEquals(Collections.emptyList(), dto.get("bad.list"));
        // The expression fails on every row, yet the action finishes with a count of 0.
        assertEquals(0, dto.get("bad.cnt"));
        // a condition value that is missing is null
        assertEquals(4, dto.get("none.cnt"));
    }

    @Test
    public void pagerEdges() throws Exception {
        act("r_page", mod("PagerModule", "pg", "'page':" + tv("param", "'page'") + ",'total_count':" + tv("param", "'total'")
                + ",'page_max_count':" + s("20"), ""));
        ActionDto first = get("r_page", "page", "1", "total", "95");
        assertEquals(Arrays.asList(1, 20, 5), Arrays.asList(first.get("pg.page_start_no"), first.get("pg.page_end_no"), first.get("pg.maxPage")));
        ActionDto last = get("r_page", "page", "5", "total", "95");
        // The last page starts at (5-1)*20+1 = 81 and ends at the total, 95, not at 100.
        assertEquals(Arrays.asList(81, 95), Arrays.asList(last.get("pg.page_start_no"), last.get("pg.page_end_no")));
        ActionDto none = get("r_page", "page", "1", "total", "0");
        // With a total of 0, start, end and max page are all 0, and there are no links.
        assertEquals(Arrays.asList(0, 0, 0), Arrays.asList(none.get("pg.page_start_no"), none.get("pg.page_end_no"), none.get("pg.maxPage")));
        assertEquals(Collections.emptyList(), none.get("pg.page_list"));
        // at most 10 links around the page
        assertEquals(Arrays.asList("6", "7", "8", "9", "10", "11", "12", "13", "14", "15"),
                get("r_page", "page", "10", "total", "500").get("pg.page_list"));
    }

    @Test
    public void signatureRules() throws Exception {
        act("r_api", mod("ApiCertifyModule", "common", "", "'error_authentication':{'result_type':'redirect','next_path':'/denied'},"
                + "'error_systemSetting_data':{'result_type':'redirect','next_path':'/nokey'}"));
        String key = "(SELECT val->>'note' FROM entity_data WHERE edit_table_cd = 'systemsetting' AND val->>'id' = 'authenticationKey')";
        // A correct signature lets the action continue.
        assertEquals("continue", get("r_api", "a", "1", "signing", (String) value("SELECT md5('a=1' || " + key + ")")).getResultType());
        // signed with another key, or not signed at all
        assertEquals("/denied", get("r_api", "a", "1", "signing", (String) value("SELECT md5('a=1' || 'other')")).getNextPath());
        // A request with no signing parameter is refused like a wrong one.
        assertEquals("/denied", get("r_api", "a", "1").getNextPath());
        // the key must be one row
        sql("INSERT INTO entity_data (tenant_id, edit_table_cd, guid, val) VALUES ('1', 'systemsetting', 'cm_dup', '{\"id\":\"authenticationKey\",\"note\":\"k\"}')");
        try {
            // With two authenticationKey rows the module takes error_systemSetting_data, so the
            // redirect goes to /nokey.
            assertEquals("/nokey", get("r_api", "a", "1").getNextPath());
        } finally {
            // Deleting by guid removes only the added row, even when the assertion fails.
            sql("DELETE FROM entity_data WHERE guid = 'cm_dup'");
        }
    }

    @Test
    public void formInputRules() throws Exception {
        act("r_form", mod("FormProcessModule", "form", "'inputs':" + sj("{'name':{'type':'param','val':'name'},"
                + "'tags':{'type':'param_multi','val':'tag'},'page':{'type':'param','val':'page','not_input':'1'}}")
                + ",'defaults':" + sj("{'name':{'type':'static','val':'Old'},'tags':{'type':'param_multi','val':'had'}}"), ""));
        // the default given again (a multi-select too), or only a not_input field, is no input
        assertEquals(false, get("r_form", "name", "Old", "page", "2").get("form.has_input"));
        // Sent directly as a map, because the values are arrays: a multi-select with no default
        // given counts as input.
        ActionDto dto = request("/photon/cm/r_form", Collections.singletonMap("tag", new String[]{"a", "b"}));
        assertEquals(true, dto.get("form.has_input"));
        // The selected values are joined with commas.
        assertEquals("a,b", dto.get("form.values.tags"));
        Map<String, Object> same = params();
        same.put("tag", new String[]{"a", "b"});
        same.put("had", new String[]{"a", "b"});
        // The tag values equal the default read from had, so the form counts as not changed.
        assertEquals(false, request("/photon/cm/r_form", same).get("form.has_input"));
        act("r_form_only", mod("FormProcessModule", "form", "'inputs':" + sj("{'name':{'type':'param','val':'name'}}")
                + ",'defaults':" + sj("{'name':{'type':'static','val':'Old'}}") + ",'use_inputs_only':" + s("1"), ""));
        // use_inputs_only ignores the defaults, so a missing name becomes "", not Old.
        assertEquals("", get("r_form_only").get("form.values.name"));
    }

    @Test
    public void directoryAndDeleteRules() throws Exception {
        File dir = tmp.newFolder("r");
        new File(dir, "sub").mkdir();
        new File(dir, "sub/in.txt").createNewFile();
        for (String name : new String[]{"b.txt", "a.txt"}) {
            new File(dir, name).createNewFile();
        }
        // a.txt is dated noon on 2020-01-10, while b.txt keeps its creation time, which is later.
        new File(dir, "a.txt").setLastModified(java.sql.Timestamp.valueOf("2020-01-10 12:00:00").getTime());
        act("r_ls", mod("GetDirectoryContentsModule", "ls", "'dir_path':" + s(dir.getPath()) + ",'dir_file_flg':" + tv("param", "'flg'")
                + ",'sort':" + s("name_asc") + ",'to_date':" + tv("param", "'to'"), ""));
        // An empty flag lists files and the directory alike, in name order.
        assertEquals(Arrays.asList("a.txt", "b.txt", "sub"), get("r_ls", "flg", "").get("ls.nameList"));
        assertEquals(Arrays.asList("sub"), get("r_ls", "flg", "1").get("ls.nameList"));
        // The to date covers a file modified during that day, so a.txt at noon passes and the
        // later b.txt does not.
        assertEquals(Arrays.asList("a.txt"), get("r_ls", "flg", "0", "to", "2020/01/10").get("ls.nameList"));
        // files only: a directory is kept, a missing name is only noticed
        act("r_rm", mod("FileDeleteModule", "rm", "'dir_path':" + s(dir.getPath()) + ",'file_name_array':" + tv("param_multi", "'del'")
                + ",'dir_delete_flg':" + s("0"), ""));
        // The three names are a directory, a missing file and a real file.
        ActionDto rm = request("/photon/cm/r_rm", Collections.singletonMap("del", new String[]{"sub", "gone.txt", "b.txt"}));
        // Even with names that could not be deleted, the result is still "true".
        assertEquals("true", rm.get("rm.result"));
        assertEquals(1, ((List<?>) rm.get("rm.notice_log_mess")).size());
        // dir_delete_flg 0 leaves the directory and its file in place.
        assertTrue(new File(dir, "sub/in.txt").exists());
        assertFalse(new File(dir, "b.txt").exists());
    }

    @Test
    public void unknownChildActionGivesNothing() throws Exception {
        act("r_call", mod("ActionCallModule", "call", "'tenant_id':" + s("1") + ",'app_id':" + s("photon")
                + ",'action_id':" + s("cm_no_such"), ""));
        // An action id that does not exist yields an empty map under the prefix rather than an
        // error.
        assertEquals(Collections.emptyMap(), get("r_call").get("call"));
    }
}
