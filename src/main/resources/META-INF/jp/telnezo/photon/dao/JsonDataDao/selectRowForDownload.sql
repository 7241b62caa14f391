SELECT /*# selectColumnList */ AS file_dir
  FROM entity_data
 WHERE tenant_id = /*tenantId*/'1' AND edit_table_cd = /*tableName*/'a'
   AND val @> photon_key_json(/*queryConditions*/'{}')
