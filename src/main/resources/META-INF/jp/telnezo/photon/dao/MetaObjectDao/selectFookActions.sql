select fook_method, modules
  from fook_action
 where tenant_id = /* tenantId */'1'
   and app_id = /* appId */'batch'
 order by fook_method, sort_no
