select val->>'delivery_fee_cd' as delivery_fee_cd, coalesce(val->>'area', '') as area,
       val->>'delivery_fee' as delivery_fee
  from entity_data
 where tenant_id = /*tenantId*/'1'
   and edit_table_cd = 'deliveryfee'
   and is_deleted = 0
   and /*address*/'東京都千代田区' like coalesce(val->>'area', '') || '%'
 order by length(coalesce(val->>'area', '')) desc
 limit 1
