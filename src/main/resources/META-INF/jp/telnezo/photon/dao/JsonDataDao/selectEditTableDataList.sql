SELECT count(*) OVER() AS count, guid
/*%if @isNotEmpty(selectColumnList) */
     , /*# selectColumnList */
/*%end*/
  FROM entity_data
 WHERE tenant_id = /*tenantId*/'1' AND edit_table_cd = /*tableName*/'a'
/*%if @isNotEmpty(queryConditions) */
   AND (/*# queryConditions */)
/*%end*/
 ORDER BY /*%if @isNotEmpty(orderByColumnList) */ /*# orderByColumnList */ /*%else*/ created_at, guid /*%end*/
 LIMIT /*%if @isNotEmpty(limit) */ CAST(/*limit*/'20' AS int) /*%else*/ ALL /*%end*/
 OFFSET /*%if @isNotEmpty(limit) && @isNotEmpty(page) */ GREATEST(CAST(/*page*/'1' AS int) - 1, 0) * CAST(/*limit*/'20' AS int) /*%else*/ 0 /*%end*/
