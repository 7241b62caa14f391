select setting_id, dir_path, job_params
  from watch_setting
 where tenant_id = /*tenantId*/'1'
 order by setting_id
