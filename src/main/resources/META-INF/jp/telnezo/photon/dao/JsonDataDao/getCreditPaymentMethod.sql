select val->>'payment_method_cd' as payment_method_cd, val->>'payment_method_name' as payment_method_name
  from entity_data
 where tenant_id = /*tenantId*/'1'
   and edit_table_cd = 'creditpaymentmethod'
   and is_deleted = 0
 order by val->>'payment_method_cd'
