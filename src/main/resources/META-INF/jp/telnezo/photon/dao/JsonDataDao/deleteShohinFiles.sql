delete from item_file
 where tenant_id = /*tenantId*/'1'
   and item_cd = /*itemCd*/'A1'
