select val->>'payment_cd' as payment_cd, val->>'sort_no' as sort_no, val->>'threshold' as threshold, val->>'fee' as fee
  from entity_data
 where tenant_id = /*tenantId*/'1'
   and edit_table_cd = 'codfeesetting'
   and is_deleted = 0
 order by cast(val->>'sort_no' as int)
