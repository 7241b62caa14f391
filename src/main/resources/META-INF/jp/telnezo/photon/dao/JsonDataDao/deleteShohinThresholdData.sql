delete from item_stock_threshold
 where tenant_id = /*tenantId*/'1'
   and item_cd = /*itemCd*/'A1'
