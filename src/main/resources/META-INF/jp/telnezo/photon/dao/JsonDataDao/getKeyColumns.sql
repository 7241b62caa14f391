SELECT array_to_string(k, ',') AS val
  FROM (SELECT photon_key_columns(/*tenantId*/'1', /*tableName*/'a') AS k) x
 WHERE cardinality(k) > 0
