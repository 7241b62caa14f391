insert into publishing (tenant_id, proc_div, id, user_category_num, user_category_num_ren, user_category_cd, user_cd,
                        update_user_name, update_datetime, update_div, insert_user_name, insert_datetime, insert_div)
values (
    /*tenantId*/'1',
    /*procDiv*/'banner',
    cast(/*id*/'1' as integer),
    cast(/*userCategoryNum*/'1' as integer),
    cast(/*userCategoryNumRen*/'1' as integer),
    nullif(/*userCategoryCd*/'C1', ''),
    nullif(/*userCd*/'U1', ''),
    /*updateUserName*/'admin',
    cast(/*updateDatetime*/'2020-01-01 00:00:00' as timestamp),
    cast(/*updateDiv*/'1' as integer),
    /*insertUserName*/'admin',
    cast(/*insertDatetime*/'2020-01-01 00:00:00' as timestamp),
    cast(/*insertDiv*/'1' as integer)
)
