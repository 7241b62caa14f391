SELECT e.insert_proc, e.update_proc, e.delete_proc
  FROM (SELECT 1) one
  LEFT JOIN entity e ON e.tenant_id = /*tenantId*/'1' AND e.edit_table_cd = /*tableName*/'a'
