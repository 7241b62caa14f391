-- marks a queue row sent (1) or failed (9); fields = {queue_id, sended_flg}
update mail_queue
   set sended_flg = /*fields.get("sended_flg")*/'1'
     , processed_at = localtimestamp
 where tenant_id = /*tenantId*/'1'
   and queue_id = /*fields.get("queue_id")*/1
returning queue_id, sended_flg
