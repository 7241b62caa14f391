update job_schedule
   set status = /*status*/'1', is_end = /*isEnd*/'0', progress = cast(/*progress*/'0' as int),
       file_path = /*filePath*/'', update_datetime = now()
 where tenant_id = /*tenantId*/'1'
   and schedule_id = cast(/*scheduleId*/'0' as int)
