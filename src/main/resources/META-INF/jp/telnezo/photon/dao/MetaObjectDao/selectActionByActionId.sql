select a.*, p.url_root, p.url_root || a.url_pattern as url_combined
  from action a
  join app p on p.tenant_id = a.tenant_id and p.app_id = a.app_id
 where a.tenant_id = /* tenantId */'1'
   and a.app_id = /* appId */'batch'
   and a.action_id = /* actionId */'a'
