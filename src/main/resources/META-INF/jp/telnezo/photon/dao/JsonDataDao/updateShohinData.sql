update entity_data
   set val = val || jsonb_strip_nulls(jsonb_build_object(
                        'item_name', /*item.itemName*/'item',
                        'tax_exempt_div', /*item.taxExemptDiv*/0,
                        'tax_bracket_cd', /*item.taxBracketCd*/'1')),
       updated_by = /*item.updateUserName*/'admin',
       updated_at = cast(/*item.updateDatetime*/'2020-01-01 00:00:00' as timestamp)
 where tenant_id = /*tenantId*/'1'
   and edit_table_cd = 'item'
   and val->>'item_cd' = /*item.itemCd*/'A1'
