select val->>'user_cd' as user_cd, val->>'user_charge_id' as user_charge_id,
       val->>'user_delivery_cd' as user_delivery_cd, val->>'user_delivery_name1' as user_delivery_name1,
       val->>'user_delivery_name2' as user_delivery_name2, val->>'zip' as zip, val->>'city_name1' as city_name1,
       val->>'city_name2' as city_name2, val->>'city_name3' as city_name3, val->>'tel' as tel, val->>'fax' as fax
  from entity_data
 where tenant_id = /*tenantId*/'1'
   and edit_table_cd = 'userchargeinfo'
   and is_deleted = 0
   and val->>'user_cd' = /*userCd*/'U1'
   and val->>'user_charge_id' = /*userChargeId*/'1'
