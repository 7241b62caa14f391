/*
 * Builds the JSON text of actions and modules for the shop tests, and adds file and database
 * helpers on top of PhotonTestSupport. Module JSON is written with backticks in place of double
 * quotes, and action turns every backtick into a quote only when it stores the action. Because of
 * this, real quotes from q or from database text pass through unchanged.
 */
package jp.telnezo.photon.shop;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import jp.telnezo.photon.PhotonTestSupport;
import jp.telnezo.photon.util.FileUtil;

/**
 * Helpers of the shop tests: actions of tenant 1 under /photon/shop/, whose first module puts the shipped
 * systemsetting rows into the dto as common.systemsetting (as ApiCertifyModule does).
 */
public abstract class ShopTestSupport extends PhotonTestSupport {

    /** {transfer_type, transfer_val}; val is JSON text (` is written for " in module JSON) */
    static String p(String type, String json) {
        // The transfer_val is put in as raw JSON, so a string value must already carry its own
        // backtick quotes, as s, pa and d add them.
        return "{`transfer_type`:`" + type + "`,`transfer_val`:" + json + "}";
    }

    static String s(String val) {
        return p("static", "`" + val + "`");
    }

    static String pa(String name) {
        return p("param", "`" + name + "`");
    }

    static String d(String key) {
        return p("dto", "`" + key + "`");
    }

    /** static_json {key: {type, val}} from key, type, val, key, type, val ... */
    static String kv(String... ktv) {
        // Reads the arguments in steps of three, so their count must be a multiple of three or
        // indexing ends past the array. For example, kv("cd", "param", "cd") gives
        // {`cd`:{`type`:`param`,`val`:`cd`}} wrapped as static_json.
        StringBuilder json = new StringBuilder();
        for (int i = 0; i < ktv.length; i += 3) {
            json.append(i == 0 ? "{" : ",").append("`" + ktv[i] + "`:{`type`:`" + ktv[i + 1] + "`,`val`:`" + ktv[i + 2] + "`}");
        }
        return p("static_json", json.append("}").toString());
    }

    static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    static String q(String s) {
        // Backslashes are escaped before quotes. Doing it the other way round would double the
        // backslash just added in front of each quote. For example, C:\t"x becomes "C:\\t\"x".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** a module row */
    static String mod(String moduleId, String prefix, String params) {
        // name and return_prefix are both the prefix, so results come back under keys such as
        // s.first.
        return "{`module_id`:`" + moduleId + "`,`name`:`" + prefix + "`,`return_prefix`:`" + prefix
                + "`,`after`:{},`params`:{" + params + "}}";
    }

    /** the shipped system settings as common.systemsetting */
    static String common() {
        // jsonb_object_agg keys each setting object by its id, so a module can reach a value by a
        // path like common.systemsetting.exSqlFileDir.note.
        Object settings = value("SELECT jsonb_object_agg(val->>'id', val)::text FROM entity_data "
                + "WHERE tenant_id = '1' AND edit_table_cd = 'systemsetting'");
        return mod("VariableModule", "common", "`variables`:" + p("static_json",
                "{`systemsetting`:" + p("static_json", settings.toString()) + "}"));
    }

    static void action(String id, String... modules) {
        // Deleting first lets a test redefine an action id that an earlier test already used.
        sql("DELETE FROM action WHERE tenant_id = '1' AND app_id = 'photon' AND action_id = 'shop_" + id + "'");
        // The common module is always put first, so later modules can read common.systemsetting.
        // The backtick replacement runs over the whole array, settings text included.
        action("photon", "shop_" + id, "/shop/" + id, ("[" + common() + "," + String.join(",", modules) + "]").replace('`', '"'), "NoneOutputModule", "{}");
    }

    static Path dir(String settingId) throws Exception {
        // The directory path is the note of the named systemsetting row.
        Path dir = Paths.get((String) value("SELECT val->>'note' FROM entity_data WHERE edit_table_cd = 'systemsetting' "
                + "AND val->>'id' = '" + settingId + "'"));
        // The directory is deleted and recreated so each test starts with it empty.
        new FileUtil().delDirectory(dir.toString());
        return Files.createDirectories(dir);
    }

    static Path upload(String text) throws Exception {
        Path file = Files.createTempFile("shop", ".png");
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static long count(String where) {
        return ((Number) value("SELECT count(*) FROM " + where)).longValue();
    }

    static String setting(String id) {
        return (String) value("SELECT val->>'note' FROM entity_data WHERE edit_table_cd = 'systemsetting' AND val->>'id' = '" + id + "'");
    }
}
