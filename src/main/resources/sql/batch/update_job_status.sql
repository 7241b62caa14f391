update job_schedule
   set status = /*jobStat*/'9', is_end = '1', update_datetime = now()
 where tenant_id = /*tenantId*/'1'
   and schedule_id = cast(/*scheduleId*/'0' as int)
