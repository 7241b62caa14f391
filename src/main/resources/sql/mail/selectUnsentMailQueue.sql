-- unsent mail of the tenant, a page at a time (SmtpSendFromMailQueueModule adds limit/offset).
-- Rows this run has already sent or failed (processed_at = the transaction's time) stay in the list,
-- so that the offset of the next page still points past them.
select m.guid
     , m.val as mail
     , jsonb_build_object('queue_id', q.queue_id) as queue
     , q.address_to
     , q.address_cc
     , q.address_bcc
     , q.params
  from mail_queue q
  left join entity_data m
    on m.tenant_id = q.tenant_id
   and m.edit_table_cd = 'mail'
   and m.is_deleted = 0
   and m.val->>'mail_id' = q.mail_id
 where q.tenant_id = /*tenantId*/'1'
   and (q.sended_flg = '0' or q.processed_at = localtimestamp)
 order by q.queue_id
 limit /*limit*/50 offset /*offset*/0
