insert into item_file (tenant_id, item_cd, record_no, attached_file,
                       update_user_name, update_datetime, update_div, insert_user_name, insert_datetime, insert_div)
values (
    /*tenantId*/'1',
    /*file.itemCd*/'A1',
    /*file.recordNo*/1,
    /*file.attachedFile*/'a.pdf',
    /*file.updateUserName*/'admin',
    cast(/*file.updateDatetime*/'2020-01-01 00:00:00' as timestamp),
    /*file.updateDiv*/1,
    /*file.insertUserName*/'admin',
    cast(/*file.insertDatetime*/'2020-01-01 00:00:00' as timestamp),
    /*file.insertDiv*/1
)
