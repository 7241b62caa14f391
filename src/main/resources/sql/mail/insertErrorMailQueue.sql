-- queues one error mail (template mailId, to the address mailTo) on the first page only, and returns it to send
with queued as (
    insert into mail_queue (tenant_id, mail_id, address_to, params)
    select /*tenantId*/'1', /*mailId*/'system_error', array[/*mailTo*/'admin@localhost']
         , jsonb_build_object('error_url', /*errorUrl*/'', 'error_msg', /*errorMsg*/'',
                              'remote_address', /*remoteAddress*/'',
                              'job_id', /*jobId*/'', 'schedule_id', /*scheduleId*/'')
     where /*offset*/0 = 0
    returning *
)
select m.guid
     , m.val as mail
     , jsonb_build_object('queue_id', q.queue_id) as queue
     , q.address_to
     , q.address_cc
     , q.address_bcc
     , q.params
  from queued q
  left join entity_data m
    on m.tenant_id = q.tenant_id
   and m.edit_table_cd = 'mail'
   and m.is_deleted = 0
   and m.val->>'mail_id' = q.mail_id
 limit /*limit*/50
