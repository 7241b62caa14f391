/*
 * Each test stores action rows in the per-run test database with the inherited action helper,
 * dispatches a URL through request, and checks the ActionDto that comes back. Module lists are
 * written as JSON strings, most of them VariableModule entries built by variables. A later module
 * reads an earlier one's results through the dto transfer type, keyed by the earlier
 * return_prefix. Nothing here deletes rows, so each test uses its own action ids and URL patterns.
 * The last few tests call ActionDto and ParamUtil directly and never touch the database.
 */
package jp.telnezo.photon.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;

import jp.telnezo.photon.PhotonTestSupport;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonPageNotFoundException;
import jp.telnezo.photon.message.ActionDtoMessage;
import jp.telnezo.photon.util.ParamUtil;

/**
 * Extending PhotonTestSupport runs its static block first, so the database is created and loaded
 * and the photon.jdbc properties are set before any request.
 */
public class ActionDispatcherTest extends PhotonTestSupport {

    /** a VariableModule entry: {name: {transfer_type, transfer_val}} given as JSON */
    private static String variables(String prefix, String variablesJson, String afterJson) {
        // Both JSON arguments are pasted in raw, so they must be valid JSON. For example,
        // variables("v", "{}", "{}") gives a VariableModule with prefix v, an empty after event
        // and an empty static_json variables map. Each variable then appears as prefix.name in the
        // dto.
        return "{\"module_id\":\"VariableModule\",\"return_prefix\":\"" + prefix + "\",\"after\":" + afterJson
                + ",\"params\":{\"variables\":{\"transfer_type\":\"static_json\",\"transfer_val\":" + variablesJson + "}}}";
    }

    /**
     * Output params for HTMLGeneralEditPageOutputModule; the tests expect the path back as
     * output.templatePath.
     */
    private static final String TEMPLATE = "{\"template_path\":{\"transfer_type\":\"static\",\"transfer_val\":\"/hello.html\"}}";

    @Test
    public void modulesRunInOrderAndTheTemplateIsReturned() throws Exception {
        // The copy module reads greet.name through the dto transfer type, so it only sees the
        // value because it comes after greet in the list.
        action("photon", "t_hello", "/t/hello", "[" + variables("greet", "{\"name\":{\"transfer_type\":\"param\",\"transfer_val\":\"name\"}}", "{}")
                + "," + variables("copy", "{\"again\":{\"transfer_type\":\"dto\",\"transfer_val\":\"greet.name\"}}", "{}") + "]",
                "HTMLGeneralEditPageOutputModule", TEMPLATE);
        // The URL is the app path /photon followed by the action's url_pattern /t/hello.
        ActionDto dto = request("/photon/t/hello", params("name", "Taro"));
        assertEquals("Taro", dto.get("greet.name"));
        assertEquals("Taro", dto.get("copy.again"));
        assertEquals("/hello.html", dto.get("output.templatePath"));
        // No after event sets a result type here, so the expected value is continue.
        assertEquals("continue", dto.getResultType());
    }

    @Test
    public void noneOutputGivesAnEmptyText() throws Exception {
        action("photon", "t_none", "/t/none", "[]", "NoneOutputModule", "{}");
        // An action with no modules and NoneOutputModule is expected to give an empty output_text,
        // not null.
        assertEquals("", request("/photon/t/none", params()).get("output.output_text"));
    }

    @Test
    public void xmlOutputStreamsTheListAnEarlierModuleReturned() throws Exception {
        // Both keys point at the list stored under items.list by the VariableModule below.
        String out = "{\"result_map_key\":{\"transfer_type\":\"static\",\"transfer_val\":\"items\"},"
                + "\"result_list_key\":{\"transfer_type\":\"static\",\"transfer_val\":\"list\"}}";
        action("photon", "t_xml", "/t/items", "[" + variables("items", "{\"list\":{\"transfer_type\":\"static_json\",\"transfer_val\":"
                + "[{\"item_cd\":\"A1\"},{\"item_cd\":\"B2\"}]}}", "{}") + "]", "XMLOutputModule", out);
        ActionDto dto = request("/photon/t/items", params());
        // The \A delimiter makes next() return the whole stream as one token; next() throws on an
        // empty stream, so this line also requires some output.
        String xml = new Scanner((InputStream) dto.get("output.input_stream"), "UTF-8").useDelimiter("\\A").next();
        assertTrue(xml, xml.contains("<items version='1.0'>") && xml.contains("<item_cd>A1</item_cd>") && xml.contains("B2"));
        assertEquals("application/xml; charset=UTF-8", dto.get("output.content_type"));

        // With an empty list, the XML is expected to report TotalResult='0' and contain no Result
        // entries.
        action("photon", "t_xml_empty", "/t/no_items", "[" + variables("items", "{\"list\":{\"transfer_type\":\"static_json\",\"transfer_val\":[]}}", "{}") + "]",
                "XMLOutputModule", out);
        xml = new Scanner((InputStream) request("/photon/t/no_items", params()).get("output.input_stream"), "UTF-8").useDelimiter("\\A").next();
        assertTrue(xml, xml.contains("<ResultSet TotalResult='0'>") && !xml.contains("<Result No="));
    }

    @Test
    public void afterEventsRedirectAndForwardAndHooksRunAroundTheModules() throws Exception {
        action("photon", "t_target", "/t/target", "[" + variables("target", "{\"who\":{\"transfer_type\":\"param\",\"transfer_val\":\"who\"},"
                + "\"hooked\":{\"transfer_type\":\"dto\",\"transfer_val\":\"before.ran\"}}", "{}") + "]",
                "HTMLGeneralEditPageOutputModule", TEMPLATE);
        // The %s takes the result_type. The after event passes the request's name param on to the
        // target as who.
        String toTarget = "{\"set\":{\"result_type\":\"%s\",\"next_path\":\"/t/target\",\"params\":{\"who\":{\"transfer_type\":\"param\",\"transfer_val\":\"name\"}}}}";
        action("photon", "t_redirect", "/t/redirect", "[" + variables("v", "{}", String.format(toTarget, "redirect")) + "]", "NoneOutputModule", "{}");
        action("photon", "t_forward", "/t/forward", "[" + variables("v", "{}", String.format(toTarget, "forward")) + "]", "NoneOutputModule", "{}");

        ActionDto redirect = request("/photon/t/redirect", params("name", "Ken"));
        assertEquals("redirect", redirect.getResultType());
        // The next URL is expected to carry the app path in front of the configured next_path.
        assertEquals("/photon/t/target", redirect.getNextFullUrl());
        assertEquals("who=Ken", redirect.getAfterParamQuery());
        // On a redirect no output module result is expected in the dto.
        assertNull(redirect.get("output"));

        // These inserts use positional VALUES, so they depend on the column order of the app,
        // action and fook_action tables. The embedded JSON has no single quotes, so it needs none
        // of the escaping that action() applies.
        sql("INSERT INTO app VALUES ('1', 'hooked', '/hooked');"
                + "INSERT INTO action VALUES ('1', 'hooked', 'h', '/h', '[]', 'NoneOutputModule', '{}');"
                + "INSERT INTO fook_action VALUES ('1', 'hooked', 'before_process_modules', 0, '[" + variables("before", "{\"ran\":{\"transfer_type\":\"static\",\"transfer_val\":\"yes\"}}", "{}") + "]');"
                + "INSERT INTO fook_action VALUES ('1', 'hooked', 'after_process_modules', 0, '[" + variables("after", "{\"saw\":{\"transfer_type\":\"dto\",\"transfer_val\":\"before.ran\"}}", "{}") + "]');");
        ActionDto hooked = request("/hooked/h", params());
        // after.saw is read from before.ran, so the check needs the before hook to run before the
        // after hook within one request.
        assertEquals("yes", hooked.get("after.saw"));

        // A forward runs the target action in the same request: its module reads who, and its own
        // output module fills output.templatePath.
        ActionDto forward = request("/photon/t/forward", params("name", "Ken"));
        assertEquals("Ken", forward.get("target.who"));
        assertEquals("/hello.html", forward.get("output.templatePath"));
    }

    @Test
    public void unknownUrlIsNotFoundAndAFailingModuleFailsTheRequest() throws Exception {
        try {
            request("/photon/t/nothing", params());
            fail();
        } catch (PhotonPageNotFoundException expected) {
            // GeneralAction renders the 404 page
        }
        try {
            // This overload takes a tenant id, app id and URL pattern instead of a full URL.
            ActionDispatcher.getInstance().dispatch("1", "photon", "/t/nothing", null, params(), null, null);
            fail();
        } catch (PhotonPageNotFoundException expected) {
            // the services dispatch by tenant, app and URL pattern
        }
        // XMLOutputModule runs here as an ordinary module with empty params; the test only
        // requires some RuntimeException.
        action("photon", "t_boom", "/t/boom", "[{\"module_id\":\"XMLOutputModule\",\"return_prefix\":\"x\",\"params\":{},\"after\":{}}]", "NoneOutputModule", "{}");
        try {
            request("/photon/t/boom", params());
            fail();
        } catch (RuntimeException expected) {
            // GeneralAction renders the 500 page and sends the error mail
        }
        // A URL with no known app path gives an empty setting. A known app with an unknown action
        // still returns the app's row with its app_id.
        assertTrue(ActionFactory.newInstance().getActionSetting("http://localhost/nowhere", true).isEmpty());
        assertEquals("photon", ActionFactory.newInstance().getActionSetting("http://localhost/photon/none/such", true).get("app_id"));
    }

    @Test
    public void aMissingRequiredOrUnconvertibleParamFailsTheRequest() throws Exception {
        // Unlike the SetMessageModule entry in the messages test, this one has no map_key.
        action("photon", "t_unset", "/t/unset", "[{\"module_id\":\"SetMessageModule\",\"return_prefix\":\"s\",\"after\":{},\"params\":{"
                + "\"dto_key\":{\"transfer_type\":\"static\",\"transfer_val\":\"k\"},\"setting_object\":{\"transfer_type\":\"static\",\"transfer_val\":\"x\"}}}]",
                "NoneOutputModule", "{}");
        // The page value comes from the request, and the loop below sends page=x, which is not a
        // number.
        action("photon", "t_nan", "/t/nan", "[{\"module_id\":\"PagerModule\",\"return_prefix\":\"p\",\"after\":{},\"params\":{"
                + "\"page\":{\"transfer_type\":\"param\",\"transfer_val\":\"page\"}}}]", "NoneOutputModule", "{}");
        String[] urls = {"/photon/t/unset", "/photon/t/nan"};
        for (String url : urls) {
            try {
                request(url, params("page", "x"));
                fail(url);
            } catch (RuntimeException expected) {
                // Matching on toString accepts the exception either directly or named in a
                // wrapper's message.
                assertTrue(String.valueOf(expected), expected.toString().contains("PhotonFrameworkException"));
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void messagesAndTemplatesAreFilledFromRequestValues() throws Exception {
        // AddMessageModule takes its format from common.mesg.hello and fills {who} from the
        // request. Its inner entries use the {type,val} form rather than
        // {transfer_type,transfer_val}. In ReplaceStringModule, %%%1%%% is replaced by the first
        // entry of replace.
        action("photon", "t_msg", "/t/msg", "[" + variables("common", "{\"mesg\":{\"transfer_type\":\"static_json\",\"transfer_val\":"
                + "{\"hello\":{\"format\":\"Hello {who}\"}}}}", "{}")
                + ",{\"module_id\":\"AddMessageModule\",\"return_prefix\":\"m\",\"after\":{},\"params\":{\"add_messages\":{\"transfer_type\":\"static_json\",\"transfer_val\":"
                + "[{\"message_type\":{\"type\":\"static\",\"val\":\"info\"},\"message_id\":{\"type\":\"static\",\"val\":\"hello\"},"
                + "\"form_field_cd\":{\"type\":\"static\",\"val\":\"who\"},\"message_params\":{\"type\":\"static_json\",\"val\":{\"who\":{\"type\":\"param\",\"val\":\"who\"}}}}]}}}"
                + ",{\"module_id\":\"SetMessageModule\",\"return_prefix\":\"s\",\"after\":{},\"params\":{\"dto_key\":{\"transfer_type\":\"static\",\"transfer_val\":\"notice\"},"
                + "\"map_key\":{\"transfer_type\":\"static\",\"transfer_val\":\"top\"},\"setting_object\":{\"transfer_type\":\"param\",\"transfer_val\":\"who\"}}}"
                + "," + "{\"module_id\":\"VariableModule\",\"return_prefix\":\"json\",\"after\":{},\"params\":{\"json_layout\":{\"transfer_type\":\"static\",\"transfer_val\":\"{\\\"user\\\":\\\"WHO\\\"}\"},"
                + "\"variables\":{\"transfer_type\":\"static_json\",\"transfer_val\":{\"WHO\":{\"transfer_type\":\"param\",\"transfer_val\":\"who\"}}}}}"
                + ",{\"module_id\":\"ReplaceStringModule\",\"return_prefix\":\"r\",\"after\":{},\"params\":{\"input\":{\"transfer_type\":\"static_json\",\"transfer_val\":"
                + "{\"title\":{\"base\":\"Dear %%%1%%%\",\"replace\":[{\"type\":\"param\",\"val\":\"who\"}]}}}}}]",
                "NoneOutputModule", "{}");
        // The value contains double quotes, so each check below shows that formatting, setting and
        // JSON layout keep them as they are.
        ActionDto dto = request("/photon/t/msg", params("who", "Mia \"M\""));
        ActionDtoMessage message = ((List<ActionDtoMessage>) dto.getMessages().get("info")).get(0);
        assertEquals("Hello Mia \"M\"", message.getMessage());
        assertEquals("who", message.getFormFieldCd());
        // The stored value is expected to print as a one-element bracketed list.
        assertEquals("[Mia \"M\"]", dto.get("s.notice.top").toString());
        assertEquals("Mia \"M\"", dto.get("json.json.user"));
        assertEquals("Dear Mia \"M\"", ((Map<String, Object>) dto.get("r.returns")).get("title"));
    }

    @Test
    public void dtoKeysAreDottedPaths() {
        ActionDto dto = new ActionDto();
        dto.put("a.b.c", 1);
        dto.put("_app", "timeStamp", "x");
        // The key "literal.key" is stored flat, with no nesting, yet get still finds it on the
        // next checks.
        dto.getDataMap().put("literal.key", 2);
        assertEquals(1, dto.get("a.b.c"));
        assertEquals("x", dto.get("_app.timeStamp"));
        assertEquals(2, dto.get("literal.key"));
        // containsKey is true for a path that leads to a value and false for a missing branch or a
        // path that goes past a leaf.
        assertTrue(dto.containsKey("a.b") && !dto.containsKey("a.x") && !dto.containsKey("a.b.c.d"));
        // Going past a leaf gives null, not an exception.
        assertNull(dto.get("a.b.c.d"));
    }

    @Test
    public void eachTransferTypeResolvesItsValue() {
        ActionDto dto = new ActionDto();
        dto.put("cart.total", 5);
        dto.getParams().getParams().put("k", new String[]{"v1", "v2"});
        dto.getParams().putFile("f", new File("/tmp/up.txt"), "text/plain", "up.txt");
        assertEquals("s", ParamUtil.getParamValueByType("static", "s", dto));
        // "[1,2]" starts with '[', so jsonToList parses it, and Jackson yields Integers, which
        // makes index 1 equal to 2.
        assertEquals(2, ((List<?>) ParamUtil.getParamValueByType("static_json", "[1,2]", dto)).get(1));
        assertEquals("v1", ParamUtil.getParamValueByType("param", "k", dto));
        // A missing request param resolves to an empty string, not null.
        assertEquals("", ParamUtil.getParamValueByType("param", "missing", dto));
        assertEquals(2, ((String[]) ParamUtil.getParamValueByType("param_multi", "k", dto)).length);
        assertEquals(new File("/tmp/up.txt").getAbsolutePath(), ParamUtil.getParamValueByType("param_file", "f", dto));
        // The .file_name suffix returns the original upload name instead of the stored path.
        assertEquals("up.txt", ParamUtil.getParamValueByType("param_file", "f.file_name", dto));
        dto.getParams().putFile("g[0]", new File("/tmp/g.txt"), "text/plain", "g.txt");
        assertEquals(new File("/tmp/g.txt").getAbsolutePath(), dto.getParams().getArrayFileValue("g")[0]);
        assertEquals(5, ParamUtil.getParamValueByType("dto", "cart.total", dto));
        // An empty type falls through to the default case and returns null.
        assertNull(ParamUtil.getParamValueByType("", "x", dto));
        // The regex splits between h and F, giving search_Form, and lowercasing gives search_form.
        assertEquals("search_form", ParamUtil.camelToSnake("searchForm"));
    }

    @Test
    public void pathVariablesOfTheUrlPatternBecomeInitParams() throws Exception {
        // The {item_cd} segment of the pattern is read back as the request param _init.item_cd.
        action("photon", "t_item", "/t/item/{item_cd}", "[" + variables("v", "{\"cd\":{\"transfer_type\":\"param\",\"transfer_val\":\"_init.item_cd\"}}", "{}") + "]",
                "NoneOutputModule", "{}");
        ActionDto dto = request("/photon/t/item/A-7", params());
        assertEquals("A-7", dto.get("v.cd"));
        assertEquals("t_item", dto.getActionId());
    }

    @Test
    public void getAfterEventAppendsTheParamsToTheNextPath() throws Exception {
        // Because next_method is get, the params are expected to be appended to the next URL as a
        // query rather than returned separately.
        action("photon", "t_get", "/t/get", "[" + variables("v", "{}", "{\"set\":{\"result_type\":\"redirect\",\"next_path\":\"/t/x\",\"next_method\":\"get\","
                + "\"params\":{\"q\":{\"transfer_type\":\"static\",\"transfer_val\":\"a b\"}}}}") + "]", "NoneOutputModule", "{}");
        ActionDto dto = request("/photon/t/get", params());
        // URL encoding turns the space in "a b" into a plus sign.
        assertEquals("/photon/t/x?q=a+b", dto.getNextFullUrl());
        assertEquals("", dto.getAfterParamQuery());
    }
}
