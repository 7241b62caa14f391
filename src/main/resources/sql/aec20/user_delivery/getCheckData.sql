select val->>'user_delivery_cd' as user_delivery_cd
  from entity_data
 where tenant_id = /*tenantId*/'1'
   and edit_table_cd = 'userdelivery'
   and is_deleted = 0
   and val->>'user_cd' = /*userCd*/'U1'
   and concat(val->>'user_delivery_name1', val->>'user_delivery_name2') = coalesce(/*name*/'', '')
   and coalesce(val->>'zip', '') = coalesce(/*zip*/'', '')
   and coalesce(val->>'city_name1', '') = coalesce(/*cityName1*/'', '')
   and coalesce(val->>'city_name2', '') = coalesce(/*cityName2*/'', '')
   and coalesce(val->>'city_name3', '') = coalesce(/*cityName3*/'', '')
   and coalesce(val->>'tel', '') = coalesce(/*tel*/'', '')
   and coalesce(val->>'fax', '') = coalesce(/*fax*/'', '')
