SELECT /*# functionName */(/*tenantId*/'1', /*tableName*/'a', photon_key_json(/*queryConditions*/'{}')) AS ret
