with picked as (
    update job_schedule s
       set status = '1', update_datetime = now()
     where s.tenant_id = /*tenantId*/'1'
       and s.thread_id = cast(/*threadId*/'1' as int)
       and s.status = '0'
       and s.exec_datetime <= now()
    returning s.*
)
select p.schedule_id, p.job_id, j.app_id, j.url_pattern, coalesce(j.job_params, '{}') || p.job_params as job_params
  from picked p
  left join job j on j.tenant_id = p.tenant_id and j.job_id = p.job_id
 order by p.schedule_id
