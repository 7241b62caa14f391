package jp.telnezo.photon.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.ServletActionContext;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.opensymphony.xwork2.ActionContext;

import jp.telnezo.photon.PhotonTestSupport;
import jp.telnezo.photon.action.ActionDispatcher;
import jp.telnezo.photon.action.GeneralAction;
import jp.telnezo.photon.util.mail.MailUtil;

/**
 * Mail jobs against a GreenMail SMTP server on this machine (the port of the smtpPort setting).
 */
public class MailTest extends PhotonTestSupport {

    /**
     * Must match the value settings() writes into the smtpPort setting, because the jobs send
     * wherever that setting points.
     */
    private static final int PORT = 3825;

    private GreenMail greenMail;

    @BeforeClass
    public static void settings() {
        // jsonb_set stores the port as a JSON string in the note field of the smtpPort row.
        sql("UPDATE entity_data SET val = jsonb_set(val, '{note}', '\"" + PORT + "\"') "
                + "WHERE edit_table_cd = 'systemsetting' AND val->>'id' = 'smtpPort'");
        // The title and text use {{no}} and {{name}} placeholders filled from each queue row's
        // params, and re_mail becomes the Reply-To address.
        sql("INSERT INTO entity_data (tenant_id, edit_table_cd, val) VALUES ('1', 'mail', "
                + "'{\"mail_id\":\"mailtest_order\",\"title\":\"Order {{no}}\",\"text\":\"Dear {{name}}\",\"re_mail\":\"shop@localhost\",\"re_mail_name\":\"Shop\"}')");
        // The path '{1,params,query_limit,transfer_val}' indexes the module array from 0, so it
        // edits the second module: this copy reads one queue row per page.
        sql("INSERT INTO action (tenant_id, app_id, action_id, url_pattern, modules) SELECT tenant_id, app_id, 'mailtest_paged', "
                + "'/mailtest_paged', jsonb_set(modules, '{1,params,query_limit,transfer_val}', '\"1\"') FROM action WHERE action_id = 'send_mail_queue'");
        // #- removes the additional_mail_params key from the second module's params, which gives a
        // queue action without it.
        sql("INSERT INTO action (tenant_id, app_id, action_id, url_pattern, modules) SELECT tenant_id, app_id, 'mailtest_plain', "
                + "'/mailtest_plain', modules #- '{1,params,additional_mail_params}' FROM action WHERE action_id = 'send_mail_queue'");
    }

    @Before
    public void startSmtp() {
        // Clearing the queue means flags() sees only the rows this test adds.
        sql("DELETE FROM mail_queue");
        // A new server for each test starts with no received messages and can be stopped within a
        // test.
        greenMail = new GreenMail(new ServerSetup(PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
    }

    @After
    public void stopSmtp() {
        greenMail.stop();
    }

    /**
     * Adds a row for the mailtest_order template. to becomes a one-element text array, and params
     * is the JSON the placeholders read.
     */
    private static void queue(String to, String params) {
        sql("INSERT INTO mail_queue (tenant_id, mail_id, address_to, params) VALUES ('1', 'mailtest_order', ARRAY['" + to + "'], '" + params + "')");
    }

    /**
     * Joins sended_flg in queue_id order; for example, three rows sent, refused and sent give
     * "1,9,1". With no rows the aggregate is null and this returns "null".
     */
    private static String flags() {
        return String.valueOf(value("SELECT string_agg(sended_flg, ',' ORDER BY queue_id) FROM mail_queue"));
    }

    /**
     * Dispatches url for tenant "1" with the "batch" argument, the given parameters and no request
     * objects.
     */
    private static Object batch(String url, Map<String, Object> params) throws Exception {
        return ActionDispatcher.getInstance().dispatch("1", "batch", url, new HashMap<>(), params, null, null);
    }

    @Test
    public void queuedMailsAreSentWithTheirValuesAndMarkedSent() throws Exception {
        queue("a@localhost", "{\"no\":\"1\",\"name\":\"Aさん\"}");
        queue("b@localhost", "{\"no\":\"2\",\"name\":\"B\"}");
        batch("/send_mail_queue", params());
        // Messages arrive in queue order, so mails[0] is the a@localhost row.
        MimeMessage[] mails = greenMail.getReceivedMessages();
        assertEquals(2, mails.length);
        assertEquals("a@localhost", mails[0].getAllRecipients()[0].toString());
        assertEquals("Order 1", mails[0].getSubject());
        // The body is trimmed before comparing, and the non-ASCII name must come through
        // unchanged.
        assertEquals("Dear Aさん", String.valueOf(mails[0].getContent()).trim());
        assertEquals("Order 2", mails[1].getSubject());
        assertEquals("shop@localhost", mails[1].getReplyTo()[0].toString());
        // Flag 1 marks each row that was sent.
        assertEquals("1,1", flags());
    }

    @Test
    public void aQueueActionWithoutAdditionalParamsSendsToo() throws Exception {
        queue("a@localhost", "{\"no\":\"1\"}");
        batch("/mailtest_plain", params());
        assertEquals("Order 1", greenMail.getReceivedMessages()[0].getSubject());
        assertEquals("1", flags());
    }

    @Test
    public void aRefusedAddressOrAServerDownMarksTheRowFailedAndTheRestGo() throws Exception {
        queue("a@localhost", "{\"no\":\"1\"}");
        queue("not an address", "{\"no\":\"2\"}");
        queue("c@localhost", "{\"no\":\"3\"}");
        batch("/mailtest_paged", params()); // one row a page: no row is skipped
        assertEquals(2, greenMail.getReceivedMessages().length);
        // The invalid address gets flag 9, and the rows on either side are still sent with flag 1.
        assertEquals("1,9,1", flags());

        // With the server down, sending the two new rows fails and each gets flag 9. The three
        // earlier rows keep their flags and are not sent again.
        greenMail.stop();
        queue("d@localhost", "{\"no\":\"4\"}");
        queue("e@localhost", "{\"no\":\"5\"}");
        batch("/send_mail_queue", params());
        assertEquals("1,9,1,9,9", flags());
    }

    @Test
    public void aFailingRequestShowsThe500PageAndSendsASystemErrorMail() throws Exception {
        // The module targets port 1 and reads a SQL file that does not exist, so the request
        // fails. The error mail still reaches GreenMail, because it goes out through the smtpPort
        // setting.
        action("photon", "mailtest_boom", "/mailtest_boom", "[{\"module_id\":\"SmtpSendFromMailQueueModule\",\"after\":{},\"params\":{"
                + "\"smtp_host\":{\"transfer_type\":\"static\",\"transfer_val\":\"127.0.0.1\"},\"smtp_port\":{\"transfer_type\":\"static\",\"transfer_val\":\"1\"},"
                + "\"search_form\":{\"transfer_type\":\"static_json\",\"transfer_val\":{}},\"sql_file_dir_path\":{\"transfer_type\":\"static\",\"transfer_val\":\"db\"},"
                + "\"sql_file_path\":{\"transfer_type\":\"static\",\"transfer_val\":\"missing.sql\"},\"query_limit\":{\"transfer_type\":\"static\",\"transfer_val\":\"1\"}}}]",
                "NoneOutputModule", "{}");
        String url = "http://localhost:8080/photon/mailtest_boom";
        // The stubbed request and servlet context answer these methods by name, from the URL that
        // the subject and body should echo to a temporary real path.
        Map<String, Object> answers = new HashMap<>();
        answers.put("getRequestURL", new StringBuffer(url));
        answers.put("getRemoteAddr", "127.0.0.1");
        answers.put("getRemoteHost", "localhost");
        answers.put("getRealPath", Files.createTempDirectory("mailtest").toString());
        // GeneralAction reads the Struts ActionContext, so a context with empty parameters is set
        // before execute and cleared afterward.
        ActionContext.setContext(new ActionContext(new HashMap<>()));
        ActionContext.getContext().setParameters(new HashMap<>());
        ServletActionContext.setRequest(stub(HttpServletRequest.class, answers));
        ServletActionContext.setServletContext(stub(ServletContext.class, answers));
        GeneralAction action = new GeneralAction();
        String result = action.execute();
        ActionContext.setContext(null);

        // The action still returns "success", but its template path is switched to the 500 page.
        assertEquals("success", result);
        assertEquals("default/share/content/500.html", action.getTemplatePath());
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("admin@localhost", mail.getAllRecipients()[0].toString());
        String body = String.valueOf(mail.getContent());
        assertTrue(mail.getSubject(), mail.getSubject().contains(url));
        // The body must carry the URL, the missing-SQL-file message and the client address.
        assertTrue(body, body.contains("URL: " + url) && body.contains("SQLファイルが存在しません") && body.contains("127.0.0.1"));
        // The error mail is queued under system_error and marked sent with flag 1.
        assertEquals("1", value("SELECT sended_flg FROM mail_queue WHERE mail_id = 'system_error'"));
    }

    @Test
    public void aFailedJobSendsAJobErrorMail() throws Exception {
        // the parameters JobService.sendErrorMail dispatches
        batch("/send_job_error_mail", params("error_msg", "CSV not found", "job_id", "import_item", "schedule_id", "S42"));
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        String body = String.valueOf(mail.getContent());
        // The job id is appended to the subject, and the body lists job id, schedule id and the
        // message.
        assertEquals("[photon] ジョブエラー import_item", mail.getSubject());
        assertTrue(body, body.contains("ジョブID: import_item") && body.contains("スケジュールID: S42") && body.contains("CSV not found"));
        assertEquals("1", value("SELECT sended_flg FROM mail_queue WHERE mail_id = 'job_error'"));
    }

    @Test
    public void templateValuesSectionsAndMissingValues() {
        Map<String, Object> data = new HashMap<>();
        data.put("name", "Taro");
        // An empty string counts as unset, which the section test below depends on.
        data.put("tel", "");
        data.put("zip", "100-0001");
        // An unknown key is left in the output as its name in brackets, here [mail].
        assertEquals("Taro / [mail]", MailUtil.processMailTemplate("{{name}} / {{mail}}", data));
        // a section stays (with its tags resolved) only if one of its values is set
        assertEquals("<ZIP 100-0001>", MailUtil.processMailTemplate("{#a#}<ZIP {{a.zip}}>{/#a#}{#b#}<TEL {{b.tel}}>{/#b#}", data));
    }

    @Test
    public void templateLoopsAndFormats() {
        Map<String, Object> item1 = new LinkedHashMap<>();
        item1.put("name", "Pen");
        item1.put("price", "1200");
        Map<String, Object> item2 = new LinkedHashMap<>();
        item2.put("name", "Ink");
        item2.put("price", "30");
        Map<String, Object> data = new HashMap<>();
        data.put("items", Arrays.asList(item1, item2));
        // These entries map the loop tags items.name and items.price to the keys of each element.
        data.put("items.name", "name");
        data.put("items.price", "price");
        data.put("total", "1230");
        Map<String, String> formats = new HashMap<>();
        // "comma" adds thousands separators, so 1200 becomes 1,200 while 30 stays 30.
        formats.put("items.price", "comma");
        formats.put("total", "comma");
        String template = "{%items%}- {{items.name}} {{items.price}}\n{/%items%}Total {{total}}";
        assertEquals("- Pen 1,200\n- Ink 30\nTotal 1,230", MailUtil.processMailTemplate(template, data, formats));
        data.put("items", Collections.emptyList());
        // An empty list repeats the loop zero times. Without the formats map, total is written as
        // 1230.
        assertEquals("Total 1230", MailUtil.processMailTemplate(template, data));
    }

    /**
     * Builds a proxy that answers any method with answers.get(the method's name); a method that is
     * not in the map returns null.
     */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> answers.get(m.getName()));
    }
}
