-- SqlFileSelectValidationModule: finds the row of an edit table whose key column holds the checked value
-- search_form: tenantId, editTableCd, keyColumn; the module binds paramValue. condition_map: {"found":{"type":"static","val":"1"}}
select '1' as found
  from entity_data
 where tenant_id = /* tenantId */'1'
   and edit_table_cd = /* editTableCd */'mesg'
   and val ->> /* keyColumn */'id' = /* paramValue */'x'
   and is_deleted = 0
 limit 1
