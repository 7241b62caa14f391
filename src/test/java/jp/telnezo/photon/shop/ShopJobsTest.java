/*
 * Runs each shop job through the dispatcher using ShopTestSupport's builders. An action is
 * registered from module JSON and request() dispatches it. The test then checks the returned dto,
 * the rows in entity_data and other tables, and, for the file jobs, the files under the directory
 * that dir() returns. Insert, update and delete run in that order within one test, each step
 * relying on the rows the one before left.
 */
package jp.telnezo.photon.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import jp.telnezo.photon.dto.ActionDto;

/** One test per shop job, through ActionDispatcher. */
public class ShopJobsTest extends ShopTestSupport {

    @Test
    public void itemSearchRunsTheSqlOfLoginOrNoLoginWithItsSubSql() throws Exception {
        // SHOPS1 is open and SHOPS2 is not, so only the no-login SQL can tell them apart.
        sql("INSERT INTO entity_data (tenant_id, edit_table_cd, val) VALUES "
                + "('1', 'item', '{\"item_cd\":\"SHOPS1\",\"open\":\"1\"}'), ('1', 'item', '{\"item_cd\":\"SHOPS2\",\"open\":\"0\"}')");
        // count(*) over() puts the full match count on every row; the like on SHOPS keeps other
        // tests' items out.
        String base = "select count(*) over() as count, val->>'item_cd' as item_cd from entity_data "
                + "where tenant_id = /*t*/'1' and edit_table_cd = 'item' and val->>'item_cd' like 'SHOPS%' ";
        // Both SQL texts end in {ORDER}, filled from sub_sql_map with order by 2 desc, that is
        // item_cd descending. The login text lacks the open filter. Which text runs depends on the
        // condition userCd != "", with userCd taken from the user_cd parameter.
        action("items", mod("UserItemSelectModule", "items",
                "`search_form`:" + kv("t", "param", "_init.tenant_id")
                + ",`main_sql_type_for_login`:" + s("text")
                + ",`main_sql_for_login`:" + p("static", q(base + "{ORDER}"))
                + ",`main_sql_type_for_no_login`:" + s("text")
                + ",`main_sql_for_no_login`:" + p("static", q(base + "and val->>'open' = '1' {ORDER}"))
                + ",`sub_sql_map`:" + kv("{ORDER}", "static", "order by 2 desc")
                + ",`auth_check_cond_layout`:" + p("static", q("userCd != \"\""))
                + ",`auth_check_target_values`:" + kv("userCd", "param", "user_cd")));

        // With a user_cd, both items match and SHOPS2 comes first in descending order.
        ActionDto in = request("/photon/shop/items", params("user_cd", "U1"));
        assertEquals(2, in.get("items.cnt"));
        assertEquals("SHOPS2", in.get("items.first.item_cd"));
        // Without user_cd the condition fails, the no-login SQL runs and only the open SHOPS1 is
        // left.
        ActionDto out = request("/photon/shop/items", params());
        assertEquals(1, ((List<?>) out.get("items.list")).size());
        assertEquals("SHOPS1", out.get("items.first.item_cd"));
    }

    @Test
    public void choosingAFirstLevelCategoryNarrowsTheSecondList() throws Exception {
        // Level 1 holds SHOPA and SHOPB, and level 2 holds SHOPA1 and SHOPB1; each item ties one
        // of each together.
        sql("INSERT INTO item_category (tenant_id, item_category_div, item_category_cd, item_category_name) VALUES "
                + "('1', '1', 'SHOPA', 'Food'), ('1', '1', 'SHOPB', 'Tools'), ('1', '2', 'SHOPA1', 'Fruit'), ('1', '2', 'SHOPB1', 'Hammer');"
                + "INSERT INTO entity_data (tenant_id, edit_table_cd, val) VALUES "
                + "('1', 'item', '{\"item_cd\":\"SHOPC1\",\"item_category_cd1\":\"SHOPA\",\"item_category_cd2\":\"SHOPA1\"}'),"
                + "('1', 'item', '{\"item_cd\":\"SHOPC2\",\"item_category_cd1\":\"SHOPB\",\"item_category_cd2\":\"SHOPB1\"}')");
        // The SQL directory is taken from the system setting exSqlFileDir, and cat1 and cat2 are
        // the chosen levels.
        action("categories", mod("DrillDownSearchModule", "cat",
                "`common`:" + d("common.systemsetting")
                + ",`sql_file_dir_path`:" + d("common.systemsetting.exSqlFileDir.note")
                + ",`sql_file_path`:" + s("aec20/itemcategory/selectDrillDownItemCategory.sql")
                + ",`tenant_id`:" + pa("_init.tenant_id")
                + ",`categories`:" + kv("item_category_cd1", "param", "cat1", "item_category_cd2", "param", "cat2")));

        // Nothing is chosen, so both levels list their two categories.
        ActionDto all = request("/photon/shop/categories", params());
        assertEquals(2, ((List<?>) all.get("cat.list.item_category_1")).size());
        assertEquals(2, ((List<?>) all.get("cat.list.item_category_2")).size());
        // Choosing SHOPA leaves only the level-2 category of the item under SHOPA, Fruit.
        ActionDto food = request("/photon/shop/categories", params("cat1", "SHOPA"));
        List<Map<String, Object>> second = (List<Map<String, Object>>) food.get("cat.list.item_category_2");
        assertEquals(1, second.size());
        assertEquals("Fruit", second.get(0).get("item_category_name"));
    }

    static void itemUpdateAction() {
        // exec_type picks the operation. file_forms is static, so every call, delete included,
        // carries record 1, manual.pdf, with delFlg 0.
        action("item", mod("ItemUpdateModule", "item",
                "`exec_type`:" + pa("exec_type")
                + ",`param_json`:" + kv("itemCd", "param", "item_cd", "itemName", "param", "item_name",
                        "tenantId", "param", "_init.tenant_id", "stockThresholdNum", "param", "stock_threshold_num")
                + ",`file_forms`:" + p("static_json", "[{`recordNo`:1,`fileName`:`manual.pdf`,`delFlg`:`0`}]")));
    }

    @Test
    public void itemIsInsertedUpdatedAndDeletedWithItsFilesAndThreshold() throws Exception {
        itemUpdateAction();
        String item = "entity_data WHERE edit_table_cd = 'item' AND val->>'item_cd' = 'SHOPU1'";
        // Insert writes the item row, a stock threshold of 5 and the file record; the threshold is
        // read as a Number because its Java type depends on the column.
        request("/photon/shop/item", params("exec_type", "insert", "item_cd", "SHOPU1", "item_name", "Pen", "stock_threshold_num", "5"));
        assertEquals("Pen", value("SELECT val->>'item_name' FROM " + item));
        assertEquals(5, ((Number) value("SELECT stock_threshold_num FROM item_stock_threshold WHERE item_cd = 'SHOPU1'")).intValue());
        assertEquals("manual.pdf", value("SELECT attached_file FROM item_file WHERE item_cd = 'SHOPU1' AND record_no = 1"));

        // Update changes the name and the threshold and still leaves one item_file row, though
        // file_forms is sent again.
        request("/photon/shop/item", params("exec_type", "update", "item_cd", "SHOPU1", "item_name", "Red pen", "stock_threshold_num", "8"));
        assertEquals("Red pen", value("SELECT val->>'item_name' FROM " + item));
        assertEquals(8, ((Number) value("SELECT stock_threshold_num FROM item_stock_threshold WHERE item_cd = 'SHOPU1'")).intValue());
        assertEquals(1, count("item_file WHERE item_cd = 'SHOPU1'"));

        // Delete removes the item together with its threshold and file rows.
        request("/photon/shop/item", params("exec_type", "delete", "item_cd", "SHOPU1"));
        assertEquals(0, count(item));
        assertEquals(0, count("item_stock_threshold WHERE item_cd = 'SHOPU1'"));
        assertEquals(0, count("item_file WHERE item_cd = 'SHOPU1'"));
    }

    /**
     * The lump module searches items whose code starts with the prefix and stores each copy under
     * the itemImagePath directory. The copy is named by file_name_select_query, which selects the
     * item code.
     */
    static void imageAction() {
        // VariableModule fills a map keyed by the item code plus _item_image1 with the sent file
        // name, the uploaded file (param_file) and del_flg; the lump module reads it back as
        // img.json.
        action("images", mod("VariableModule", "img", "`json_layout`:" + p("static",
                q("{'@ITEM@_item_image1':{'file_name':'@NAME@','path':'@PATH@','del_flg':'@DEL@'}}".replace('\'', '"')))
                + ",`variables`:" + p("static_json", "{`@ITEM@`:{`transfer_type`:`param`,`transfer_val`:`item_cd`},"
                        + "`@NAME@`:{`transfer_type`:`param`,`transfer_val`:`item_image1FileName`},"
                        + "`@PATH@`:{`transfer_type`:`param_file`,`transfer_val`:`item_image1`},"
                        + "`@DEL@`:{`transfer_type`:`param`,`transfer_val`:`del_flg`}}")),
                mod("ItemImageLumpUploadBySearchModule", "lump",
                "`common`:" + d("common")
                + ",`tenant_id`:" + pa("_init.tenant_id")
                + ",`selected_item_cd`:" + pa("item_cd")
                + ",`field_list`:" + p("static_json", "[{`col_cd`:`item_image1`,`file_store_path_system_setting_id`:"
                        + "`itemImagePath`,`file_name_select_query`:`val->>$$item_cd$$`}]")
                + ",`file_path_info_map`:" + d("img.json")
                + ",`update_user_name`:" + s("admin")
                + ",`search_form`:" + kv("tenantId", "param", "_init.tenant_id", "itemCdPrefix", "param", "prefix")
                + ",`sql_file_dir_path`:" + d("common.systemsetting.exSqlFileDir.note")
                + ",`sql_file_path`:" + s("aec20/item/selectItemsForImageCopy.sql")));
    }

    @Test
    public void anItemImageIsCopiedToTheSearchedItemsAndDeletedFromAllOfThem() throws Exception {
        // Files.delete fails on a directory that still holds files, so dir() must return an empty
        // one here.
        Path images = dir("itemImagePath");
        Files.delete(images); // as on a fresh clone: the module makes the folder
        // SHOPI1 to SHOPI3 match the prefix and SHOPI3 already has an image; SHOPX1 falls outside
        // the prefix.
        sql("INSERT INTO entity_data (tenant_id, edit_table_cd, val) VALUES ('1', 'item', '{\"item_cd\":\"SHOPI1\"}'),"
                + "('1', 'item', '{\"item_cd\":\"SHOPI2\"}'), ('1', 'item', '{\"item_cd\":\"SHOPI3\",\"item_image1\":\"SHOPI3.png\"}'),"
                + "('1', 'item', '{\"item_cd\":\"SHOPX1\"}')");
        imageAction();
        Map<String, Object> params = params("item_cd", "SHOPI1", "prefix", "SHOPI", "item_image1FileName", "photo.png", "del_flg", "0");
        // The upload is passed as a File array under item_image1, the name the param_file variable
        // reads.
        params.put("item_image1", new File[]{upload("png").toFile()});

        ActionDto dto = request("/photon/shop/images", params);
        assertEquals("success", dto.get("lump.result_code"));
        // Each SHOPI item gets a copy named after its own code that holds the uploaded content;
        // SHOPI3's old image name is replaced.
        for (String cd : new String[]{"SHOPI1", "SHOPI2", "SHOPI3"}) {
            assertEquals(cd + ".png", value("SELECT val->>'item_image1' FROM entity_data WHERE val->>'item_cd' = '" + cd + "'"));
            assertEquals("png", read(images.resolve(cd + ".png")));
        }
        assertNull(value("SELECT val->>'item_image1' FROM entity_data WHERE val->>'item_cd' = 'SHOPX1'"));

        // del_flg 1 with no file clears item_image1 on every SHOPI item and empties the folder.
        request("/photon/shop/images", params("item_cd", "SHOPI1", "prefix", "SHOPI", "del_flg", "1"));
        assertEquals(0, count("entity_data WHERE val->>'item_cd' LIKE 'SHOPI%' AND val->>'item_image1' <> ''"));
        assertEquals(0, images.toFile().list().length);
    }

    static void bannerAction() {
        // Only the id, image name, delete flag and dates are mapped here; the selected users and
        // categories sent below still end up in publishing.
        action("banner", mod("BannerUpdateModule", "banner",
                "`exec_type`:" + pa("exec_type")
                + ",`param_json`:" + kv("bannerId", "param", "bannerInfo.bannerId", "imagePath", "param", "bannerInfo.bannerImageFileName",
                        "imageDelFlg", "param", "bannerInfo.imageDelFlg", "startDate", "param", "bannerInfo.startDate",
                        "startDateTime", "param", "bannerInfo.startDateTime", "endDate", "param", "bannerInfo.endDate",
                        "endDateTime", "param", "bannerInfo.endDateTime")));
    }

    @Test
    public void aBannerIsCreatedWithImageAndTargetsThenUpdatedAndDeleted() throws Exception {
        Path images = dir("bannerImageDir");
        bannerAction();
        // Dates and times come as separate parameters; the banner targets one user and two level-1
        // user categories.
        Map<String, Object> params = params("exec_type", "insert", "bannerInfo.bannerImageFileName", "spring.png",
                "bannerInfo.startDate", "2026-01-01", "bannerInfo.startDateTime", "10:00",
                "bannerInfo.endDate", "2026-12-31", "bannerInfo.endDateTime", "18:00", "bannerInfo.selectedUsers", "U1");
        params.put("bannerInfo.selectedUserCategories1", new String[]{"C1", "C2"});
        params.put("bannerInfo.bannerImage", new File[]{upload("spring").toFile()});
        request("/photon/shop/banner", params);
        // The new banner's id is taken as the highest banner_id.
        Object id = value("SELECT max(banner_id) FROM banner");
        // The stored image is renamed to the banner id plus .png, and the file holds the uploaded
        // content.
        assertEquals(id + ".png", value("SELECT banner_image FROM banner WHERE banner_id = " + id));
        assertEquals("spring", read(images.resolve(id + ".png")));
        // There are three publishing rows, one each for U1, C1 and C2.
        assertEquals(3, count("publishing WHERE proc_div = 'banner' AND id = " + id));

        params = params("exec_type", "update", "bannerInfo.bannerId", id.toString(), "bannerInfo.bannerImageFileName", "spring.png",
                "bannerInfo.startDate", "2026-02-01", "bannerInfo.startDateTime", "09:00",
                "bannerInfo.endDate", "2026-12-31", "bannerInfo.endDateTime", "18:00", "bannerInfo.selectedUserCategories2", "C9");
        request("/photon/shop/banner", params);
        // The new date and time are joined into one timestamp.
        assertEquals("2026-02-01 09:00:00", value("SELECT start_date::text FROM banner WHERE banner_id = " + id));
        // string_agg returns only C9, so the earlier three targets were replaced, not added to.
        assertEquals("C9", value("SELECT string_agg(user_category_cd, ',') FROM publishing WHERE id = " + id));

        request("/photon/shop/banner", params("exec_type", "delete", "bannerInfo.bannerId", id.toString()));
        // Delete removes the banner and its publishing rows.
        assertEquals(0, count("banner WHERE banner_id = " + id));
        assertEquals(0, count("publishing WHERE id = " + id));
    }

    static void basicSetupAction(String execType) {
        // The action id is setup_ plus the exec type, so the update is requested at
        // /photon/shop/setup_update.
        action("setup_" + execType, mod("BasicSetupUpdateModule", "setup",
                "`exec_type`:" + s(execType)
                + ",`user_name`:" + s("admin")
                + ",`param_json`:" + kv("tenantId", "param", "_init.tenant_id", "shopName", "param", "shop_name",
                        "siteLogoImgPath", "param", "site_logo_img_path", "siteLogoImageDelFlg", "param", "site_logo_del",
                        "mainteLogoImageDelFlg", "param", "mainte_logo_del")));
    }

    @Test
    public void basicSettingsAreSavedAndLogosReplacedOrDeleted() throws Exception {
        Path logos = dir("siteLogoImgDir");
        // Old logo files are written first so the test can see one overwritten and the other
        // removed.
        Files.write(logos.resolve("site_logo.png"), "old".getBytes(StandardCharsets.UTF_8));
        Files.write(logos.resolve("mainte_logo.png"), "mainte".getBytes(StandardCharsets.UTF_8));
        basicSetupAction("update");
        Map<String, Object> params = params("shop_name", "Test Shop", "site_logo_img_path", "site_logo.png", "mainte_logo_del", "1");
        // The new site logo comes in as basicSetup.siteLogoImage, which param_json doesn't list.
        params.put("basicSetup.siteLogoImage", new File[]{upload("new").toFile()});

        request("/photon/shop/setup_update", params);
        assertEquals("Test Shop", setting("shopName"));
        // site_logo.png now holds the upload; the maintenance logo file is gone because
        // mainte_logo_del was 1, and its path setting is emptied.
        assertEquals("new", read(logos.resolve("site_logo.png")));
        assertFalse(Files.exists(logos.resolve("mainte_logo.png")));
        assertEquals("", setting("mainteLogoImgPath"));
    }
}
