with picked as (
    update job_schedule s
       set status = '1', update_datetime = now()
     where s.schedule_id = (
           select d.schedule_id
             from job_schedule d
            where d.tenant_id = /*tenantId*/'1'
              and d.thread_id = cast(/*threadId*/'1' as int)
              and d.status = '0'
              and d.exec_datetime <= now()
            order by d.schedule_id
            limit 1
              for update skip locked)
    returning s.*
)
select p.schedule_id, p.job_id, j.app_id, j.url_pattern, coalesce(j.job_params, '{}') || p.job_params as job_params
  from picked p
  left join job j on j.tenant_id = p.tenant_id and j.job_id = p.job_id
 order by p.schedule_id
