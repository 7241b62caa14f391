with n as (
    select lpad(cast(coalesce(max(cast(val->>'user_delivery_cd' as bigint)), 0) + 1 as text), 7, '0') as cd
      from entity_data
     where tenant_id = /*tenantId*/'1'
       and edit_table_cd = 'userdelivery'
       and val->>'user_delivery_cd' ~ '^[0-9]+$'
), ins as (
    insert into entity_data (tenant_id, edit_table_cd, val, created_by, updated_by)
    select /*tenantId*/'1', 'userdelivery',
           jsonb_build_object('user_delivery_cd', n.cd, 'user_cd', /*userCd*/'U1',
               'user_delivery_name1', /*userDeliveryName1*/'', 'user_delivery_name2', /*userDeliveryName2*/'',
               'zip', /*zip*/'', 'city_name1', /*cityName1*/'', 'city_name2', /*cityName2*/'',
               'city_name3', /*cityName3*/'', 'tel', /*tel*/'', 'fax', /*fax*/'', 'charge_name', /*chargeName*/'',
               'insert_user_name', /*insertUserName*/'', 'insert_datetime', /*insertDatetime*/'',
               'insert_div', /*insertDiv*/'1', 'update_user_name', /*updateUserName*/'',
               'update_datetime', /*updateDatetime*/'', 'update_div', /*updateDiv*/'1',
               'delete_flg', '0', 'web_div', '1', 'ao_flg', '0'),
           /*insertUserName*/'', /*updateUserName*/''
      from n
    returning guid
)
select case when count(*) = 1 then 0 else -1 end as sp_insert_entity
  from ins
