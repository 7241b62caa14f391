-- shop back office (items, categories, banners, basic settings).
-- Items are rows of the edit table 'item' in entity_data (val: item_cd, item_name, item_category_cd1..10,
-- item_image1..4, ...); their files, stock thresholds, categories, banners and publishing targets have tables.

INSERT INTO entity (tenant_id, edit_table_cd, edit_table_name, key_column, sort_no)
VALUES ('1', 'item', '品目', 'item_cd', 0)
ON CONFLICT DO NOTHING;

-- files attached to an item (JsonDataDao insertShohinFileData / deleteShohinFiles)
CREATE TABLE item_file (
    tenant_id varchar(32) NOT NULL,
    item_cd varchar(64) NOT NULL,
    record_no int NOT NULL,
    attached_file varchar(256),
    update_user_name varchar(64),
    update_datetime timestamp,
    update_div int,
    insert_user_name varchar(64),
    insert_datetime timestamp,
    insert_div int,
    PRIMARY KEY (tenant_id, item_cd, record_no)
);

-- stock threshold of an item (JsonDataDao select/insert/update/deleteShohinThresholdData)
CREATE TABLE item_stock_threshold (
    tenant_id varchar(32) NOT NULL,
    item_cd varchar(64) NOT NULL,
    stock_threshold_num numeric,
    update_user_name varchar(64),
    update_datetime timestamp,
    update_div int,
    insert_user_name varchar(64),
    insert_datetime timestamp,
    insert_div int,
    PRIMARY KEY (tenant_id, item_cd)
);

-- item categories: item_category_div 1..10 matches the item's val item_category_cd<div>
CREATE TABLE item_category (
    tenant_id varchar(32) NOT NULL,
    item_category_div varchar(2) NOT NULL,
    item_category_cd varchar(64) NOT NULL,
    item_category_name varchar(256),
    sort_no int NOT NULL DEFAULT 0,
    PRIMARY KEY (tenant_id, item_category_div, item_category_cd)
);

-- banners (aec20/banner/*.sql)
CREATE TABLE banner (
    tenant_id varchar(32) NOT NULL,
    banner_id int NOT NULL,
    banner_image varchar(256),
    start_date timestamp,
    end_date timestamp,
    update_user_name varchar(64),
    update_datetime timestamp,
    update_div int,
    insert_user_name varchar(64),
    insert_datetime timestamp,
    insert_div int,
    PRIMARY KEY (tenant_id, banner_id)
);

-- publishing targets of a banner (proc_div 'banner'): user categories 1-3 (user_category_num) or users (4)
CREATE TABLE publishing (
    tenant_id varchar(32) NOT NULL,
    proc_div varchar(32) NOT NULL,
    id int NOT NULL,
    user_category_num int NOT NULL,
    user_category_num_ren int NOT NULL,
    user_category_cd varchar(64),
    user_cd varchar(64),
    update_user_name varchar(64),
    update_datetime timestamp,
    update_div int,
    insert_user_name varchar(64),
    insert_datetime timestamp,
    insert_div int,
    PRIMARY KEY (tenant_id, proc_div, id, user_category_num, user_category_num_ren)
);

-- system settings these modules read (common.systemsetting.<id>.note); directories are relative to the
-- directory the application is started in (the project root for `mvn jetty:run` and the tests)
INSERT INTO entity_data (tenant_id, edit_table_cd, val)
SELECT '1', 'systemsetting', jsonb_build_object('id', v.id, 'note', v.note)
  FROM (VALUES
    ('exSqlFileDir', 'src/main/resources/sql'),
    ('bannerImageDir', 'target/photon/banner'),
    ('itemImagePath', 'target/photon/item'),
    ('itemPdfDir', 'target/photon/itempdf'),
    ('siteLogoImgDir', 'target/photon/logo'),
    ('siteLogoImgPath', 'site_logo.png'),
    ('mainteLogoImgDir', 'target/photon/logo'),
    ('mainteLogoImgPath', 'mainte_logo.png'),
    ('myCompanyLogoImgDir', 'target/photon/logo'),
    ('myCompanyLogoImgPath', 'my_company_logo.png'),
    ('shopName', 'photon shop'),
    ('exhibitFlg', '0'),
    ('itemCategoryDispSort1', '1'),
    ('itemCategoryDispSort2', '2'),
    ('itemCategory1DispFlg', '1'),
    ('itemCategory2DispFlg', '1')
  ) AS v(id, note)
 WHERE NOT EXISTS (SELECT 1 FROM entity_data d
                    WHERE d.tenant_id = '1' AND d.edit_table_cd = 'systemsetting' AND d.val->>'id' = v.id);
