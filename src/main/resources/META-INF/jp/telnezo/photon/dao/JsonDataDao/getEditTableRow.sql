SELECT /*# selectColumnList */
  FROM entity_data
 WHERE tenant_id = /*tenantId*/'1' AND edit_table_cd = /*tableName*/'a'
/*%if keyJson != null */
   AND val @> photon_key_json(/*keyJson*/'{}')
/*%end*/
 ORDER BY created_at, guid
 LIMIT 1
