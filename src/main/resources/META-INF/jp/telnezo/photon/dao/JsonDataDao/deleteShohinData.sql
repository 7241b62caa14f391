delete from entity_data
 where tenant_id = /*tenantId*/'1'
   and edit_table_cd = 'item'
   and val->>'item_cd' = /*itemCd*/'A1'
