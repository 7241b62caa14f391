update entity_data
   set val = val || jsonb_build_object('choice_list', /*choiceList*/'', 'update_user_name', /*updateUserName*/''),
       updated_by = /*updateUserName*/'', updated_at = now()
 where tenant_id = /*tenantId*/'1'
   and edit_table_cd = 'formfield'
   and is_deleted = 0
   and val->>'form_cd' = /*formCd*/'ecuser_orderhis_list'
   and val->>'form_field_cd' = /*formFieldCd*/'payment_cd'
