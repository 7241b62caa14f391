select c.item_category_cd, c.item_category_name
  from item_category c
 where c.tenant_id = /*tenantId*/'1'
   and c.item_category_div = /*itemCategoryDiv*/'1'
   and exists (
       select 1
         from entity_data i
        where i.tenant_id = c.tenant_id
          and i.edit_table_cd = 'item'
          and i.is_deleted = 0
          and i.val->>('item_category_cd' || c.item_category_div) = c.item_category_cd
/*%for cd : itemCategories */
  /*%if cd != null && cd != "" */
          and i.val->>('item_category_cd' || cast(/*cd_index + 1*/1 as text)) = /*cd*/'C1'
  /*%end*/
/*%end*/
   )
 order by c.sort_no, c.item_category_cd
