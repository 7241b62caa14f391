select val->>'number_of_payment_cd' as number_of_payment_cd, val->>'number_of_payment_name' as number_of_payment_name,
       val->>'sort_no' as sort_no
  from entity_data
 where tenant_id = /*tenantId*/'1'
   and edit_table_cd = 'creditnumberofpayment'
   and is_deleted = 0
 order by val->>'number_of_payment_cd'
