select banner_id, banner_image, start_date, end_date
  from banner
 where tenant_id = /*tenantId*/'1'
   and banner_id = cast(/*bannerId*/'1' as integer)
