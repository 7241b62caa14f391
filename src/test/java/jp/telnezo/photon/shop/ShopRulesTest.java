/*
 * Tests for the shop modules. Each test seeds rows with sql, defines an action from module JSON
 * with action and mod, sends a request to /photon/shop/<id>, and then checks the returned dto,
 * database rows or files on disk. Image and logo tests call dir first, so they start from an empty
 * directory named by a systemsetting row. Tests that change a shared systemsetting row put the
 * shipped value back in a finally block.
 */
package jp.telnezo.photon.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import jp.telnezo.photon.dto.ActionDto;

/** The rules the shop jobs rest on, grouped by module. */
public class ShopRulesTest extends ShopTestSupport {

    @Test
    public void itemSearchReadsSqlFilesAndAMissingFileGivesNoRows() throws Exception {
        Path sqlDir = Files.createTempDirectory("shopsql");
        Files.write(sqlDir.resolve("main.sql"), ("select val->>'item_cd' as item_cd from entity_data "
                + "where edit_table_cd = 'item' and val->>'item_cd' = /*cd*/'x' {WHERE}").getBytes(StandardCharsets.UTF_8));
        Files.write(sqlDir.resolve("where.sql"), "and tenant_id = '1'".getBytes(StandardCharsets.UTF_8));
        sql("INSERT INTO entity_data (tenant_id, edit_table_cd, val) VALUES ('1', 'item', '{\"item_cd\":\"SHOPR1\"}')");
        // The directory path goes through q so that backslashes and quotes in it stay valid inside
        // the module JSON.
        String search = "`search_form`:" + kv("cd", "param", "cd")
                + ",`sql_file_dir_path`:" + p("static", q(sqlDir.toString()))
                + ",`require_new_transaction`:" + s("1")
                + ",`sub_sql_map`:" + p("static_json", "{`{WHERE}`:{`type`:`static`,`val`:`where.sql`,`data_type`:`file`}}")
                + ",`main_sql_type_for_login`:" + s("file");
        // The two actions differ only in the main SQL file name, and none.sql is never created.
        action("search_file", mod("UserItemSelectModule", "s", search + ",`main_sql_for_login`:" + s("main.sql")));
        action("search_nofile", mod("UserItemSelectModule", "s", search + ",`main_sql_for_login`:" + s("none.sql")));

        ActionDto dto = request("/photon/shop/search_file", params("cd", "SHOPR1"));
        assertEquals("SHOPR1", dto.get("s.first.item_cd"));
        // The test expects cnt to be 0 even though first holds the matched row.
        assertEquals(0, dto.get("s.cnt"));
        dto = request("/photon/shop/search_nofile", params("cd", "SHOPR1"));
        // A missing main SQL file gives an empty list and no first row rather than an exception,
        // unlike DrillDownSearchModule below.
        assertTrue(((List<?>) dto.get("s.list")).isEmpty());
        assertNull(dto.get("s.first"));
    }

    @Test
    public void aHiddenCategorySlotIsEmptyAndAMissingSqlFileIsAnError() throws Exception {
        // Setting note to "0" hides category level 2. The finally block sets it back to "1" so
        // later tests see the shipped value.
        sql("UPDATE entity_data SET val = jsonb_set(val, '{note}', '\"0\"') WHERE edit_table_cd = 'systemsetting' "
                + "AND val->>'id' = 'itemCategory2DispFlg'");
        String params = "`common`:" + d("common.systemsetting")
                + ",`sql_file_dir_path`:" + d("common.systemsetting.exSqlFileDir.note")
                + ",`tenant_id`:" + s("1")
                + ",`categories`:" + kv("item_category_cd1", "param", "cat1");
        try {
            action("cat_hidden", mod("DrillDownSearchModule", "cat", params + ",`sql_file_path`:"
                    + s("aec20/itemcategory/selectDrillDownItemCategory.sql")));
            action("cat_nofile", mod("DrillDownSearchModule", "cat", params + ",`sql_file_path`:" + s("none.sql")));
            ActionDto dto = request("/photon/shop/cat_hidden", params());
            assertTrue(((List<?>) dto.get("cat.list.item_category_2")).isEmpty());
            // With level 2 hidden, the test expects one displayed category level.
            assertEquals(1, dto.get("cat.disp_item_category_cnt"));
            // The AssertionError is an Error, not an Exception, so the catch below does not
            // swallow it and the test fails if no error is raised. The error message must name the
            // missing file.
            try {
                request("/photon/shop/cat_nofile", params());
                throw new AssertionError("no error");
            } catch (Exception e) {
                assertTrue(String.valueOf(e.getMessage()).contains("none.sql"));
            }
        } finally {
            sql("UPDATE entity_data SET val = jsonb_set(val, '{note}', '\"1\"') WHERE edit_table_cd = 'systemsetting' "
                    + "AND val->>'id' = 'itemCategory2DispFlg'");
        }
    }

    @Test
    public void withoutCategoriesEachShownLevelListsAllItsCategories() throws Exception {
        // Seeds a level-1 and a level-2 category and an item that points at both, so level 2 has
        // something to list.
        sql("INSERT INTO item_category (tenant_id, item_category_div, item_category_cd, item_category_name) VALUES "
                + "('1', '1', 'SHOPN', 'Food'), ('1', '2', 'SHOPN1', 'Fruit');"
                + "INSERT INTO entity_data (tenant_id, edit_table_cd, val) VALUES "
                + "('1', 'item', '{\"item_cd\":\"SHOPN1\",\"item_category_cd1\":\"SHOPN\",\"item_category_cd2\":\"SHOPN1\"}')");
        // No categories parameter is given, so nothing narrows the drill-down.
        action("cat_all", mod("DrillDownSearchModule", "cat", "`common`:" + d("common.systemsetting")
                + ",`sql_file_dir_path`:" + d("common.systemsetting.exSqlFileDir.note")
                + ",`sql_file_path`:" + s("aec20/itemcategory/selectDrillDownItemCategory.sql")
                + ",`tenant_id`:" + s("1")));
        ActionDto dto = request("/photon/shop/cat_all", params());
        assertTrue(((List<Map<String, Object>>) dto.get("cat.list.item_category_2")).stream()
                .anyMatch(c -> "SHOPN1".equals(c.get("item_category_cd"))));
    }

    @Test
    public void anItemFileWithTheDeleteFlagHasItsImageDeleted() throws Exception {
        // dir empties and recreates the itemImagePath directory, so only the file written next is
        // in it.
        Path images = dir("itemImagePath");
        Files.write(images.resolve("SHOPR3.png"), new byte[]{1});
        // delFlg 1 on record 1 marks SHOPR3.png for deletion.
        action("item_del", mod("ItemUpdateModule", "item", "`exec_type`:" + s("update")
                + ",`param_json`:" + kv("itemCd", "static", "SHOPR3", "tenantId", "static", "1")
                + ",`file_forms`:" + p("static_json", "[{`recordNo`:1,`fileName`:`SHOPR3.png`,`delFlg`:`1`}]")));
        // The item row is inserted after the action is defined but before the request runs it.
        sql("INSERT INTO entity_data (tenant_id, edit_table_cd, val) VALUES ('1', 'item', '{\"item_cd\":\"SHOPR3\"}')");
        request("/photon/shop/item_del", params());
        assertFalse(Files.exists(images.resolve("SHOPR3.png")));
        assertEquals(0, count("item_file WHERE item_cd = 'SHOPR3'"));
    }

    @Test
    public void updatingAnItemWithoutThresholdInsertsOneAndAnEmptyNumberIsNull() throws Exception {
        // Reuses the item update action defined in ShopJobsTest.
        ShopJobsTest.itemUpdateAction();
        sql("INSERT INTO entity_data (tenant_id, edit_table_cd, val) VALUES ('1', 'item', '{\"item_cd\":\"SHOPR2\",\"item_name\":\"Old\",\"tax_bracket_cd\":\"2\"}')");
        // stock_threshold_num is sent as an empty string, and the test expects it to be stored as
        // NULL.
        request("/photon/shop/item", params("exec_type", "update", "item_cd", "SHOPR2", "item_name", "New", "stock_threshold_num", ""));
        // Exactly one threshold row must exist, which shows a row is inserted when none was there
        // before.
        assertEquals(1, count("item_stock_threshold WHERE item_cd = 'SHOPR2' AND stock_threshold_num IS NULL"));
        assertEquals("New", value("SELECT val->>'item_name' FROM entity_data WHERE val->>'item_cd' = 'SHOPR2'"));
        // tax_bracket_cd is not in the request, so the update must keep its old value "2".
        assertEquals("2", value("SELECT val->>'tax_bracket_cd' FROM entity_data WHERE val->>'item_cd' = 'SHOPR2'"));
    }

    @Test
    public void aDroppedImageIsDecodedIntoTheSubDirectoryOfItsItemAndNamedOnTheOthers() throws Exception {
        Path images = dir("itemImagePath");
        sql("INSERT INTO entity_data (tenant_id, edit_table_cd, val) VALUES ('1', 'item', '{\"item_cd\":\"SHOPD1\"}'),"
                + "('1', 'item', '{\"item_cd\":\"SHOPD2\"}')");
        // A data URL whose base64 payload decodes to the text "dnd", so the written files can be
        // compared as text.
        String b64 = "data:image/png;base64," + Base64.getEncoder().encodeToString("dnd".getBytes(StandardCharsets.UTF_8));
        // file_path_info_map is keyed by item code and col_cd joined with "_". The $$ in the
        // sub-directory query is PostgreSQL dollar quoting for the literal item_cd. The search
        // prefix SHOPD matches both seeded items.
        action("dnd", mod("ItemImageLumpUploadBySearchModule", "lump",
                "`common`:" + d("common")
                + ",`tenant_id`:" + s("1")
                + ",`selected_item_cd`:" + s("SHOPD1")
                + ",`field_list`:" + p("static_json", "[{`col_cd`:`item_image2`,`file_store_path_system_setting_id`:"
                        + "`itemImagePath`,`sub_dir_name_select_query`:`val->>$$item_cd$$`}]")
                + ",`file_path_info_map`:" + p("static_json", "{`SHOPD1_item_image2`:{`file_name`:`d.png`,`is_dnd`:`1`,`image`:" + q(b64) + "}}")
                + ",`search_form`:" + kv("tenantId", "static", "1", "itemCdPrefix", "static", "SHOPD")
                + ",`sql_file_dir_path`:" + d("common.systemsetting.exSqlFileDir.note")
                + ",`sql_file_path`:" + s("aec20/item/selectItemsForImageCopy.sql")));
        request("/photon/shop/dnd", params());
        // The decoded image goes into the selected item's own sub-directory. The other matched
        // item, SHOPD2, gets a copy and the file name in its item_image2 field.
        assertEquals("dnd", read(images.resolve("SHOPD1/d.png")));
        assertEquals("d.png", value("SELECT val->>'item_image2' FROM entity_data WHERE val->>'item_cd' = 'SHOPD2'"));
        assertEquals("dnd", read(images.resolve("SHOPD2/d.png")));
    }

    @Test
    public void aLumpUploadWhoseImageCannotBeCopiedFailsAndChangesNoRow() throws Exception {
        dir("itemImagePath");
        // SHOPF1 names gone.png, which is not in the freshly emptied image directory, so copying
        // it must fail.
        sql("INSERT INTO entity_data (tenant_id, edit_table_cd, val) VALUES ('1', 'item', '{\"item_cd\":\"SHOPF1\",\"item_image1\":\"gone.png\"}'),"
                + "('1', 'item', '{\"item_cd\":\"SHOPF2\"}')");
        ShopJobsTest.imageAction();
        ActionDto dto = request("/photon/shop/images", params("item_cd", "SHOPF1", "prefix", "SHOPF", "del_flg", "0"));
        assertEquals("failed", dto.get("lump.result_code"));
        // After the failure, SHOPF2 must still have no item_image1, so no row was changed.
        assertNull(value("SELECT val->>'item_image1' FROM entity_data WHERE val->>'item_cd' = 'SHOPF2'"));
    }

    @Test
    public void aBannerImageOutsideItsDirectoryIsRefusedAndADeletedImageIsRemoved() throws Exception {
        Path images = dir("bannerImageDir");
        ShopJobsTest.bannerAction();
        sql("INSERT INTO banner (tenant_id, banner_id, banner_image) VALUES ('1', 9901, '9901.png')");
        Files.write(images.resolve("9901.png"), new byte[]{1});
        // The file name climbs out of the banner directory with ../ segments.
        Map<String, Object> params = params("exec_type", "update", "bannerInfo.bannerId", "9901",
                "bannerInfo.bannerImageFileName", "x./../../evil");
        params.put("bannerInfo.bannerImage", new File[]{upload("evil").toFile()});
        ActionDto dto = request("/photon/shop/banner", params);
        assertEquals("error", dto.getResultType());
        // The request ends in error, and the directory still holds only 9901.png.
        assertEquals(1, images.toFile().list().length);

        // imageDelFlg 1 removes the file. The test then expects banner_image to be an empty
        // string, not NULL, and no publishing row for the banner.
        request("/photon/shop/banner", params("exec_type", "update", "bannerInfo.bannerId", "9901",
                "bannerInfo.bannerImageFileName", "9901.png", "bannerInfo.imageDelFlg", "1"));
        assertFalse(Files.exists(images.resolve("9901.png")));
        assertEquals("", value("SELECT banner_image FROM banner WHERE banner_id = 9901"));
        assertEquals(0, count("publishing WHERE id = 9901"));
    }

    @Test
    public void mergeSavesAllButExcludedKeysAndALogoPathOutsideItsDirectoryIsNotWritten() throws Exception {
        Path logos = dir("siteLogoImgDir");
        // The merge saves each param_json key as a setting except those listed in
        // exclude_key_map_list, here tenantId.
        action("setup_merge", mod("BasicSetupUpdateModule", "setup",
                "`exec_type`:" + s("merge")
                + ",`user_name`:" + s("admin")
                + ",`exclude_key_map_list`:" + p("static_json", "[{`type`:`static`,`val`:`tenantId`}]")
                + ",`param_json`:" + kv("tenantId", "static", "1", "shopGreeting", "param", "greeting", "myCompanyLogoImgPath", "param", "path")));
        // The logo path points two levels above the logo directory.
        Map<String, Object> params = params("greeting", "Hello", "path", "../../outside.png");
        params.put("basicSetup.myCompanyLogoImage", new File[]{upload("x").toFile()});
        request("/photon/shop/setup_merge", params);
        assertEquals("Hello", setting("shopGreeting"));
        // tenantId is excluded, so no setting row is created for it.
        assertNull(setting("tenantId"));
        assertEquals(0, logos.toFile().list().length);
        // Nothing is written inside the logo directory or at the traversed path.
        assertFalse(Files.exists(logos.resolve("../../outside.png")));
    }
}
