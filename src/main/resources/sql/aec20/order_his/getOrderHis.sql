select val->>'order_no' as order_no, val->>'user_cd' as user_cd, val->>'order_date' as order_date,
       val->>'city_name1' as city_name1, val->>'city_name2' as city_name2, val->>'city_name3' as city_name3
  from entity_data
 where tenant_id = /*tenantId*/'1'
   and edit_table_cd = 'order'
   and is_deleted = 0
   and val->>'order_no' = /*orderNo*/'1'
