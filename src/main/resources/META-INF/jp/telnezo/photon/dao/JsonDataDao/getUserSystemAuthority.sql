select f.val->>'user_function_cd' as user_function_cd,
       coalesce(a.val->>'authority_div', /*defaultAuthorityDiv*/'2') as authority_div
  from entity_data f
  left join entity_data a
    on a.tenant_id = f.tenant_id
   and a.edit_table_cd = 'usersystemauthority'
   and a.is_deleted = 0
   and a.val->>'user_function_cd' = f.val->>'user_function_cd'
   and a.val->>'user_charge_id' = /*userChargeId*/'1'
 where f.tenant_id = /*tenantId*/'1'
   and f.edit_table_cd = 'userfunction'
   and f.is_deleted = 0
/*%if !adminDisp */
   and coalesce(f.val->>'admin_only_flg', '0') = '0'
/*%end*/
 order by f.val->>'user_function_cd'
