SELECT col_cd
  FROM entity_field
 WHERE tenant_id = /*tenantId*/'1' AND edit_table_cd = /*tableName*/'a'
 ORDER BY sort_no, col_cd
