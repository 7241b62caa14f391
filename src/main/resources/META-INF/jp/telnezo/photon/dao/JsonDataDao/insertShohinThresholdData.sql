insert into item_stock_threshold (tenant_id, item_cd, stock_threshold_num,
                                  update_user_name, update_datetime, update_div, insert_user_name, insert_datetime, insert_div)
values (
    /*tenantId*/'1',
    /*threshold.itemCd*/'A1',
    /*threshold.stockThresholdNum*/10,
    /*threshold.updateUserName*/'admin',
    cast(/*threshold.updateDatetime*/'2020-01-01 00:00:00' as timestamp),
    /*threshold.updateDiv*/1,
    /*threshold.insertUserName*/'admin',
    cast(/*threshold.insertDatetime*/'2020-01-01 00:00:00' as timestamp),
    /*threshold.insertDiv*/1
)
