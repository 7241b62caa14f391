update entity_data
   set val = jsonb_set(val, '{note}', cast('"' || /*note*/'photon shop' || '"' as jsonb)),
       updated_by = /*updateUserName*/'admin',
       updated_at = cast(/*updateDatetime*/'2020-01-01 00:00:00' as timestamp)
 where tenant_id = /*tenantId*/'1'
   and edit_table_cd = 'systemsetting'
   and val->>'id' = /*id*/'shopName'
