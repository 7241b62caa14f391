with pub as (
    delete from publishing
     where tenant_id = /*tenantId*/'1'
       and proc_div = 'banner'
       and id = cast(/*bannerId*/'1' as integer)
)
delete from banner
 where tenant_id = /*tenantId*/'1'
   and banner_id = cast(/*bannerId*/'1' as integer)
returning banner_id, banner_image
