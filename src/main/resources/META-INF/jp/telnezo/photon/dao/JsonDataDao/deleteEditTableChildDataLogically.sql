UPDATE entity_data
   SET is_deleted = 1, updated_by = /*userName*/'admin', updated_at = now()
 WHERE tenant_id = /*tenantId*/'1'
   AND edit_table_cd = /*tableName*/'child'
   AND is_deleted = 0
   AND /*# fieldWhere */
