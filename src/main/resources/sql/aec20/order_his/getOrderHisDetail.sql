select d.val->>'order_no' as order_no, cast(d.val->>'record_no' as int) as record_no, d.val->>'item_cd' as item_cd,
       d.val->>'item_name' as item_name, d.val->>'wholesale_price' as wholesale_price,
       d.val->>'order_quantity' as order_quantity, d.val->>'tax_rate' as tax_rate,
       d.val->>'tax_price' as tax_price, o.val->>'tax_div' as tax_div, o.val->>'tax_calc_div' as tax_calc_div
  from entity_data d
  join entity_data o
    on o.tenant_id = d.tenant_id
   and o.edit_table_cd = 'order'
   and o.is_deleted = 0
   and o.val->>'order_no' = d.val->>'order_no'
 where d.tenant_id = /*tenantId*/'1'
   and d.edit_table_cd = 'orderdetail'
   and d.is_deleted = 0
   and d.val->>'order_no' = /*orderNo*/'1'
 order by cast(d.val->>'record_no' as int)
