DELETE FROM entity_data
 WHERE tenant_id = /*tenantId*/'1'
   AND edit_table_cd = /*tableName*/'child'
   AND /*# fieldWhere */
