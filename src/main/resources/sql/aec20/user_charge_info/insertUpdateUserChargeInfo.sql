with v as (
    select jsonb_build_object('user_cd', /*userCd*/'U1', 'user_charge_id', /*userChargeId*/'1',
               'user_delivery_cd', /*userDeliveryCd*/'', 'user_delivery_name1', /*userDeliveryName1*/'',
               'user_delivery_name2', /*userDeliveryName2*/'', 'zip', /*zip*/'', 'city_name1', /*cityName1*/'',
               'city_name2', /*cityName2*/'', 'city_name3', /*cityName3*/'', 'tel', /*tel*/'', 'fax', /*fax*/'',
               'update_user_name', /*updateUserName*/'', 'update_datetime', /*updateDatetime*/'',
               'update_div', /*updateDiv*/'1') as val
), upd as (
    update entity_data d
       set val = d.val || v.val, updated_by = /*updateUserName*/'', updated_at = now()
      from v
     where d.tenant_id = /*tenantId*/'1'
       and d.edit_table_cd = 'userchargeinfo'
       and d.is_deleted = 0
       and d.val->>'user_cd' = /*userCd*/'U1'
       and d.val->>'user_charge_id' = /*userChargeId*/'1'
    returning d.guid
), ins as (
    insert into entity_data (tenant_id, edit_table_cd, val, created_by, updated_by)
    select /*tenantId*/'1', 'userchargeinfo',
           v.val || jsonb_build_object('insert_user_name', /*insertUserName*/'', 'insert_datetime', /*insertDatetime*/'',
               'insert_div', /*insertDiv*/'1'),
           /*insertUserName*/'', /*updateUserName*/''
      from v
     where not exists (select 1 from upd)
    returning guid
)
select (select count(*) from upd) + (select count(*) from ins) as cnt
