with k as (
    select split_part(key_column, ',', 1) as col
      from entity
     where tenant_id = /*tenantId*/'1'
       and edit_table_cd = /*tableName*/'userdelivery'
), n as (
    select k.col,
           lpad(cast(coalesce(max(cast(d.val->>k.col as bigint)), 0) + 1 as text), /*outputReverseMigrationJson*/7, '0') as v
      from k
      left join entity_data d
        on d.tenant_id = /*tenantId*/'1'
       and d.edit_table_cd = /*tableName*/'userdelivery'
       and d.val->>k.col ~ '^[0-9]+$'
     group by k.col
), ins as (
    insert into entity_data (tenant_id, edit_table_cd, val, created_by, updated_by)
    select /*tenantId*/'1', /*tableName*/'userdelivery',
           cast(/*columnValueJson*/'{}' as jsonb) || jsonb_build_object(n.col, n.v),
           /*userName*/'u', /*userName*/'u'
      from n
    returning val
)
select case when count(*) = 1 then 0 else -1 end as ret,
       (select jsonb_build_object(n.col, n.v) from n) as generated_val
  from ins
