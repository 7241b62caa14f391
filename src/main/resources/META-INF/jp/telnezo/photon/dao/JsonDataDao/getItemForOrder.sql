select val->>'item_cd' as item_cd, val->>'item_name' as item_name, val->>'tax_exempt_div' as tax_exempt_div,
       val->>'tax_bracket_cd' as tax_bracket_cd, val->>'wholesale_price' as wholesale_price,
       val->>'retail_price' as retail_price
  from entity_data
 where tenant_id = /*tenantId*/'1'
   and edit_table_cd = 'item'
   and is_deleted = 0
   and val->>'item_cd' = /*itemCd*/'A1'
