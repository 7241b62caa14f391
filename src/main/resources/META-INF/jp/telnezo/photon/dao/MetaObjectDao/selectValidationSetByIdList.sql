select validation_set_id, validations
  from validation_set
 where tenant_id = /* tenantId */'1'
   and validation_set_id in /* validationSetIdList */('a')
