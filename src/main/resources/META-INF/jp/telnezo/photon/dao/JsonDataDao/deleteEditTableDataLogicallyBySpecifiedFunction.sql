SELECT /*# functionName */(/*tenantId*/'1', /*tableName*/'a', /*userName*/'u', photon_key_json(/*queryConditions*/'{}')) AS ret
