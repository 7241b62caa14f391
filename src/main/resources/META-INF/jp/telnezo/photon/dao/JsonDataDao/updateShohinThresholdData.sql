update item_stock_threshold
   set stock_threshold_num = /*threshold.stockThresholdNum*/10,
       update_user_name = /*threshold.updateUserName*/'admin',
       update_datetime = cast(/*threshold.updateDatetime*/'2020-01-01 00:00:00' as timestamp),
       update_div = /*threshold.updateDiv*/1
 where tenant_id = /*tenantId*/'1'
   and item_cd = /*threshold.itemCd*/'A1'
