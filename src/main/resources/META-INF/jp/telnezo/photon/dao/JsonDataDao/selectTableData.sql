SELECT count(*) OVER() AS count, /*# selectColumnList */
  FROM entity_data DT
 CROSS JOIN (SELECT ARRAY[/*%for value : conditionValues */ /*value*/'a' /*%if value_has_next */, /*%end*/ /*%end*/]::text[] AS VALS) PRM
 WHERE DT.tenant_id = /*tenantId*/'1' AND DT.edit_table_cd = /*tableName*/'a' AND DT.is_deleted = 0
/*%if @isNotEmpty(condition) */
   /*# condition */
/*%end*/
 ORDER BY /*%if @isNotEmpty(orderColumnList) */ /*# orderColumnList */ /*%else*/ DT.created_at, DT.guid /*%end*/
 OFFSET /*offset*/0 LIMIT /*limit*/5
