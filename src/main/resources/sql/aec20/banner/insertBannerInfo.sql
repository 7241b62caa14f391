insert into banner (tenant_id, banner_id, banner_image, start_date, end_date,
                    update_user_name, update_datetime, update_div, insert_user_name, insert_datetime, insert_div)
values (
    /*tenantId*/'1',
    cast(/*bannerId*/'1' as integer),
    /*bannerImage*/'1.png',
    cast(nullif(trim(/*startDate*/'2020-01-01 00:00'), '') as timestamp),
    cast(nullif(trim(/*endDate*/'2020-12-31 23:59'), '') as timestamp),
    /*updateUserName*/'admin',
    cast(/*updateDatetime*/'2020-01-01 00:00:00' as timestamp),
    cast(/*updateDiv*/'1' as integer),
    /*insertUserName*/'admin',
    cast(/*insertDatetime*/'2020-01-01 00:00:00' as timestamp),
    cast(/*insertDiv*/'1' as integer)
)
