select val->>'campaign_cd' as campaign_cd, val->>'discount_rate' as discount_rate,
       val->>'discount_amount_border' as discount_amount_border, val->>'fixed_discount_price' as fixed_discount_price
  from entity_data
 where tenant_id = /*tenantId*/'1'
   and edit_table_cd = 'webcampaign'
   and is_deleted = 0
   and cast(val->>'start_date' as date) <= cast(/*targetDate*/'2020-01-01' as date)
   and cast(coalesce(nullif(val->>'end_date', ''), '9999-12-31') as date) >= cast(/*targetDate*/'2020-01-01' as date)
 order by cast(val->>'start_date' as date) desc
