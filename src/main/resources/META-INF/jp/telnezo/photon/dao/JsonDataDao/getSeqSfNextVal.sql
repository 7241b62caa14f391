SELECT photon_seq_sf_nextval(/*tenantId*/'1', /*tableName*/'a', /*colCd*/'a') AS seq
