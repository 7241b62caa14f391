select a.*, p.url_root, p.url_root || a.url_pattern as url_combined
  from action a
  join app p on p.tenant_id = a.tenant_id and p.app_id = a.app_id
 where /* url */'' ~ ('^([a-z]+://[^/]+)?'
       || /*%if is_error */ p.url_root || '(/|$)' /*%else*/ regexp_replace(p.url_root || a.url_pattern, '\{[^}/]+\}', '[^/]+', 'g') || '$' /*%end*/)
 order by length(p.url_root) desc, length(a.url_pattern) desc
 limit 1
