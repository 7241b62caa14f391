select edit_table_cd, key_column
  from entity
 where tenant_id = /* tenantId */'1'
   and edit_table_cd in /* tables */('a')
