select distinct on (val->>'tax_div_cd')
       val->>'tax_div_cd' as tax_div_cd, val->>'tax_rate' as tax_rate, val->>'start_date' as start_date
  from entity_data
 where tenant_id = /*tenantId*/'1'
   and edit_table_cd = 'taxsetting'
   and is_deleted = 0
   and cast(val->>'start_date' as date) <= cast(/*systemDate*/'2020-01-01' as date)
 order by val->>'tax_div_cd', cast(val->>'start_date' as date) desc
