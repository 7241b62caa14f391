insert into error_log (error_type_cd, tenant_id, app_id, action_id, schedule_id, row_no, key_name, mesg, str_error_info)
values (/* logs.errorTypeCd */'0', /* logs.tenantId */'1', /* logs.appId */'a', /* logs.actionId */'a',
        /* logs.scheduleId */'a', /* logs.rowNo */0, /* logs.keyName */'a', /* logs.mesg */'a',
        cast(/* logs.strErrorInfo */'{}' as jsonb))
