select val->>'tax_div_cd' as tax_div_cd, val->>'tax_rate' as tax_rate, val->>'start_date' as start_date
  from entity_data
 where tenant_id = /*tenantId*/'1'
   and edit_table_cd = 'taxsetting'
   and is_deleted = 0
   and coalesce(val->>'reduced_flg', '0') <> '1'
   and cast(val->>'start_date' as date) <= cast(/*systemDate*/'2020-01-01' as date)
 order by cast(val->>'start_date' as date) desc
 limit 1
