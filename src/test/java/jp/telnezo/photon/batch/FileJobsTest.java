/*
 * Tests two file chains. In the upload chain, request files are saved to a temp area and then into
 * a directory taken from a system setting, under names built from a template. In the unzip chain,
 * a zip is extracted into a per-schedule directory and every extracted file name is checked
 * against the `bt_png` validation set, with bad names written to `error_log`.
 */
package jp.telnezo.photon.batch;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import jp.telnezo.photon.dto.ActionDto;

public class FileJobsTest extends BatchTestSupport {

    @Test
    public void uploadSavesToTheTmpAreaThenToTheFieldDirectoryByTemplate() throws Exception {
        Path dir = Files.createTempDirectory("btup");
        // The VariableModule supplies system setting `btImgDir`, which points at the temp
        // directory and is used later by the field upload's `file_store_path_system_setting_id`.
        action("photon", "bt_upload", "/bt_upload", "[" + mod("VariableModule", "common", sj("variables",
                "{`systemsetting`:{`transfer_type`:`static_json`,`transfer_val`:{`btImgDir`:{`note`:`" + dir + "`}}}}")) + ","
                + mod("SaveFilesToTmpAreaModule", "tmp", String.join(",", sj("file_info_map",
                        "{`img`:{`full_path`:{`type`:`param_file`,`val`:`img`},`file_name`:{`type`:`param`,`val`:`imgFileName`}}}"),
                        s("process_name", "bt"), s("operator", "admin"))) + ","
                + mod("FieldFileUploadModule", "upload", String.join(",",
                        sj("field_settings", "{`img`:{`col_cd`:`img`,`soft_const`:{`file_store_path_system_setting_id`:`btImgDir`}}}"),
                        s("file_name_template", "{{cd}}_{{_col_cd_}}_{{_file_name_}}"), sj("file_name_values", "{`cd`:{`type`:`param`,`val`:`cd`}}"))) + "]",
                "NoneOutputModule", "{}");
        Map<String, Object> params = params("cd", "X9");
        // Two files go under one key, with their names in the matching positions of `imgFileName`.
        params.put("img", new File[] {write(dir.resolve("u1"), "one", "UTF-8").toFile(), write(dir.resolve("u2"), "two", "UTF-8").toFile()});
        params.put("imgFileName", new String[] {"a.png", "b.jpg"});
        ActionDto dto = request("/photon/bt_upload", params);
        // The temp-area path joins `process_name`, operator and key as `bt__admin__img.tmp` in the
        // JVM temp directory, and it holds the first file.
        Path tmp = Paths.get(System.getProperty("java.io.tmpdir"), "bt__admin__img.tmp");
        assertEquals(tmp.toString(), dto.get("tmp.file_map.img.full_path"));
        assertEquals("one", new String(Files.readAllBytes(tmp), "UTF-8"));
        // Template `{{cd}}_{{_col_cd_}}_{{_file_name_}}` with `cd` X9, column `img` and `a.png`
        // gives `X9_img_a.png`.
        assertEquals(Arrays.asList("X9_img_a.png", "X9_img_b.jpg"), dto.get("upload.saved_file_map.img"));
        assertEquals("two", new String(Files.readAllBytes(dir.resolve("X9_img_b.jpg")), "UTF-8"));
    }

    @Test
    public void unzipThenEveryFileNameIsCheckedAndABadOneLogged() throws Exception {
        Path dir = Files.createTempDirectory("btzip");
        Files.createDirectories(dir.resolve("work"));
        try (OutputStream out = Files.newOutputStream(dir.resolve("img.zip"));
             ZipOutputStream zip = new ZipOutputStream(out, Charset.forName("Windows-31J"))) {
            for (String name : new String[] {"100.png", "画像.txt", "200.png"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes("UTF-8"));
                zip.closeEntry();
            }
        }
        // Files are extracted into `work/<schedule_id>`, and the next modules read that directory
        // from `unzip.dest_dir`.
        action("batch", "bt_unzip", "/bt_unzip", "[" + mod("FileUnzipModule", "unzip", String.join(",", s("src_dir_path", dir.toString()),
                t("src_file_path", "param", "file"), s("dest_dir_path", dir.resolve("work").toString()), t("dest_sub_dir_name", "param", "schedule_id"),
                t("schedule_id", "param", "schedule_id"))) + ","
                + mod("BulkFileValidateModule", "check", String.join(",", t("tenant_id", "param", "_init.tenant_id"), t("schedule_id", "param", "schedule_id"),
                        s("validation_set_id", "bt_png"), t("src_dir_path", "dto", "unzip.dest_dir"), s("src_file_pattern", "*"))) + ","
                + mod("BulkFileValidateModule", "txt", String.join(",", t("tenant_id", "param", "_init.tenant_id"), s("schedule_id", "7004"),
                        s("validation_set_id", "bt_png"), t("src_dir_path", "dto", "unzip.dest_dir"), s("src_file_pattern", "*.txt"), s("count_in_each_row", "1"))) + "]",
                "NoneOutputModule", "{}");
        ActionDto dto = batch("/bt_unzip", params("file", "img.zip", "schedule_id", "7003"));
        // Of three files, only `画像.txt` lacks the `.png` extension, so one error is expected.
        assertEquals(3, dto.get("unzip.file_num"));
        assertEquals(3L, dto.get("check.file_count"));
        assertEquals(1, dto.get("check.error_count"));
        // Each logged message is the file name, a colon and the message id of the failed rule.
        assertEquals("画像.txt: btBadName", value("select mesg from error_log where schedule_id = '7003'"));
        // The dto holds `file_count` as a `Long` and `error_count` as an `Integer`, so the
        // expected literals differ in type.
        assertEquals(1L, dto.get("txt.file_count"));
        assertEquals(1, dto.get("txt.error_count"));
    }
}
