delete from publishing
 where tenant_id = /*tenantId*/'1'
   and proc_div = /*procDiv*/'banner'
   and id = cast(/*bannerId*/'1' as integer)
