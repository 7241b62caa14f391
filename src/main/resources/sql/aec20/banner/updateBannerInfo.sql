update banner
   set banner_image = /*bannerImage*/'1.png',
       start_date = cast(nullif(trim(/*startDate*/'2020-01-01 00:00'), '') as timestamp),
       end_date = cast(nullif(trim(/*endDate*/'2020-12-31 23:59'), '') as timestamp),
       update_user_name = /*updateUserName*/'admin',
       update_datetime = cast(/*updateDatetime*/'2020-01-01 00:00:00' as timestamp),
       update_div = cast(/*updateDiv*/'1' as integer)
 where tenant_id = /*tenantId*/'1'
   and banner_id = cast(/*bannerId*/'1' as integer)
