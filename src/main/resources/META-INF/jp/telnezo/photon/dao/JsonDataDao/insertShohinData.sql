insert into entity_data (tenant_id, edit_table_cd, val, created_by, created_at, updated_by, updated_at)
values (
    /*tenantId*/'1',
    'item',
    jsonb_strip_nulls(jsonb_build_object(
        'item_cd', /*item.itemCd*/'A1',
        'item_name', /*item.itemName*/'item',
        'tax_exempt_div', /*item.taxExemptDiv*/0,
        'tax_bracket_cd', /*item.taxBracketCd*/'1')),
    /*item.insertUserName*/'admin',
    cast(/*item.insertDatetime*/'2020-01-01 00:00:00' as timestamp),
    /*item.updateUserName*/'admin',
    cast(/*item.updateDatetime*/'2020-01-01 00:00:00' as timestamp)
)
