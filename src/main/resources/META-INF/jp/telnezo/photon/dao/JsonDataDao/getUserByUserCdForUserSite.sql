select val->>'user_cd' as user_cd, val->>'user_name1' as user_name1, val->>'user_name2' as user_name2,
       val->>'zip' as zip, val->>'city_name1' as city_name1, val->>'city_name2' as city_name2,
       val->>'city_name3' as city_name3, val->>'tel' as tel, val->>'fax' as fax,
       val->>'tax_div' as tax_div, val->>'tax_calc_div' as tax_calc_div, val->>'tax_fraction_div' as tax_fraction_div,
       val->>'tax_fraction_digit_div' as tax_fraction_digit_div, val->>'price_fraction_div' as price_fraction_div,
       val->>'unit_price_fraction_div' as unit_price_fraction_div
  from entity_data
 where tenant_id = /*tenantId*/'1'
   and edit_table_cd = 'user'
   and is_deleted = 0
   and val->>'user_cd' = /*userCd*/'U1'
