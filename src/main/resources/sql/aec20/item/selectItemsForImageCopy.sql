select val->>'item_cd' as item_cd,
       val->>'item_image1' as item_image1,
       val->>'item_image2' as item_image2,
       val->>'item_image3' as item_image3,
       val->>'item_image4' as item_image4
  from entity_data
 where tenant_id = /*tenantId*/'1'
   and edit_table_cd = 'item'
   and is_deleted = 0
   and val->>'item_cd' like /*@prefix(itemCdPrefix)*/'A%'
 order by val->>'item_cd'
 limit /*limit*/100 offset /*offset*/0
