select val->>'payment_cd' as payment_cd, val->>'payment_name' as payment_name
  from entity_data
 where tenant_id = /*tenantId*/'1'
   and edit_table_cd = 'payment'
   and is_deleted = 0
   and coalesce(val->>'disp_flg', '1') = '1'
 order by val->>'payment_cd'
