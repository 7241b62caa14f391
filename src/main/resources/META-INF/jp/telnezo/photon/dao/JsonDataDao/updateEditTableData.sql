SELECT photon_update_row(/*tenantId*/'1', /*tableName*/'a', /*userName*/'u', CAST(/*columnValueJson*/'{}' AS jsonb)) AS ret
