SELECT photon_merge_row(/*tenantId*/'1', /*tableName*/'a', /*userName*/'u', CAST(/*columnValueJson*/'{}' AS jsonb),
       string_to_array(replace(/*keyColumns*/'a', ' ', ''), ',')) AS ret
