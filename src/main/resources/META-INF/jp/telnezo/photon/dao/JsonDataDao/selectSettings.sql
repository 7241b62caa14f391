select d.edit_table_cd, d.val
  from entity_data d
 where d.tenant_id = /* tenantId */'1'
   and d.edit_table_cd in /* tableNames */('systemsetting')
   and d.is_deleted = 0
 order by d.edit_table_cd, d.created_at, d.guid
