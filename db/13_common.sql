-- the common setting tables that ApiCertifyModule loads into dto "common" (tenant 1).
-- systemsetting {id, note}, mesg {id, format}, aladdinsetting {name, value}: one row per key column value;
-- label: one row whose keys are merged as they are (no key column).
INSERT INTO entity (tenant_id, edit_table_cd, edit_table_name, key_column, sort_no) VALUES
    ('1', 'systemsetting', 'システム設定', 'id', 1),
    ('1', 'mesg', 'メッセージ', 'id', 2),
    ('1', 'aladdinsetting', 'アラジンオフィス設定', 'name', 3),
    ('1', 'label', 'ラベル', NULL, 4)
ON CONFLICT DO NOTHING;

-- authenticationKey.note is the API's shared key (a random one per database; read it with
-- select val->>'note' from entity_data where edit_table_cd = 'systemsetting' and val->>'id' = 'authenticationKey')
INSERT INTO entity_data (tenant_id, edit_table_cd, val) VALUES
    ('1', 'systemsetting', jsonb_build_object('id', 'authenticationKey', 'note', encode(gen_random_bytes(16), 'hex'))),
    ('1', 'systemsetting', '{"id":"stockDispFlg","note":"1"}'),
    ('1', 'systemsetting', '{"id":"noLoginStockDispFlg","note":"0"}');
