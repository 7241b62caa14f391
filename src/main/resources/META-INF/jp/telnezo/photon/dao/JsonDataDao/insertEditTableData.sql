SELECT photon_insert_row(/*tenantId*/'1', /*tableName*/'a', /*userName*/'u', CAST(/*columnValueJson*/'{}' AS jsonb)) AS ret
