select d.val
  from entity_data d
  join entity e on e.tenant_id = d.tenant_id and e.edit_table_cd = d.edit_table_cd
 where d.tenant_id = /* tenantId */'1'
   and d.edit_table_cd = 'systemsetting'
   and d.is_deleted = 0
   and d.val ->> e.key_column = /* systemSettingId */'authenticationKey'
