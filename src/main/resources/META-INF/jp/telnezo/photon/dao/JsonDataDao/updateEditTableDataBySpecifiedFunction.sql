SELECT /*# functionName */(/*tenantId*/'1', /*tableName*/'a', /*userName*/'u', CAST(/*columnValueJson*/'{}' AS jsonb)) AS ret
