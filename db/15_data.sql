-- data layer of the edit tables (entity_data) used by the JsonDataDao SQL files.
-- Key columns of an edit table: entity.key_column (comma separated, e.g. 'item_cd' or 'order_cd,record_no'),
-- or, when it is empty, the entity_field rows whose setting key_no is not '0'.
-- The insert/update/delete functions below have the signatures a table's insert_proc / update_proc /
-- delete_proc function must have (JsonDataDao *BySpecifiedFunction): they return 0 when done, 1 when not.

-- functions named by an edit table for its insert / update / delete (JsonDataDao.getTableInfo)
ALTER TABLE entity ADD COLUMN IF NOT EXISTS insert_proc varchar(128);
ALTER TABLE entity ADD COLUMN IF NOT EXISTS update_proc varchar(128);
ALTER TABLE entity ADD COLUMN IF NOT EXISTS delete_proc varchar(128);

-- key column names of an edit table (empty array when it has none)
CREATE OR REPLACE FUNCTION photon_key_columns(p_tenant text, p_table text) RETURNS text[] LANGUAGE sql STABLE AS $$
    SELECT COALESCE(
        (SELECT array_agg(trim(k)) FROM entity e, unnest(string_to_array(e.key_column, ',')) k
          WHERE e.tenant_id = p_tenant AND e.edit_table_cd = p_table AND trim(k) <> ''),
        (SELECT array_agg(col_cd ORDER BY setting->>'key_no', sort_no) FROM entity_field
          WHERE tenant_id = p_tenant AND edit_table_cd = p_table AND COALESCE(setting->>'key_no', '0') NOT IN ('', '0')),
        '{}')
$$;

-- the key part {key column: value} of a row; NULL (matches nothing) when there are no key columns or one is missing
CREATE OR REPLACE FUNCTION photon_key_of(p_keys text[], p_row jsonb) RETURNS jsonb LANGUAGE sql IMMUTABLE AS $$
    SELECT CASE WHEN cardinality(p_keys) > 0 AND p_row ?& p_keys
                THEN (SELECT jsonb_object_agg(k, p_row -> k) FROM unnest(p_keys) k) END
$$;

-- a key JSON given by a caller; NULL for '{}' so that it never matches every row
CREATE OR REPLACE FUNCTION photon_key_json(p_key text) RETURNS jsonb LANGUAGE sql IMMUTABLE AS $$
    SELECT CASE WHEN CAST(p_key AS jsonb) <> '{}' THEN CAST(p_key AS jsonb) END
$$;

CREATE OR REPLACE FUNCTION photon_insert_row(p_tenant text, p_table text, p_user text, p_row jsonb) RETURNS int
LANGUAGE plpgsql AS $$
BEGIN
    INSERT INTO entity_data (tenant_id, edit_table_cd, val, created_by, updated_by)
    VALUES (p_tenant, p_table, p_row, p_user, p_user);
    RETURN 0;
END $$;

-- val = val || row for the live row whose key columns equal the row's
CREATE OR REPLACE FUNCTION photon_update_row(p_tenant text, p_table text, p_user text, p_row jsonb, p_keys text[])
RETURNS int LANGUAGE plpgsql AS $$
DECLARE n int;
BEGIN
    UPDATE entity_data SET val = val || p_row, updated_by = p_user, updated_at = now()
     WHERE tenant_id = p_tenant AND edit_table_cd = p_table AND is_deleted = 0
       AND val @> photon_key_of(p_keys, p_row);
    GET DIAGNOSTICS n = ROW_COUNT;
    RETURN CASE WHEN n > 0 THEN 0 ELSE 1 END;
END $$;

CREATE OR REPLACE FUNCTION photon_update_row(p_tenant text, p_table text, p_user text, p_row jsonb) RETURNS int
LANGUAGE sql AS $$
    SELECT photon_update_row(p_tenant, p_table, p_user, p_row, photon_key_columns(p_tenant, p_table))
$$;

-- inserts the row unless its key is incomplete or a live row has the same key
CREATE OR REPLACE FUNCTION photon_insert_row(p_tenant text, p_table text, p_user text, p_row jsonb, p_keys text[])
RETURNS int LANGUAGE plpgsql AS $$
BEGIN
    IF photon_key_of(p_keys, p_row) IS NULL OR EXISTS (SELECT 1 FROM entity_data
            WHERE tenant_id = p_tenant AND edit_table_cd = p_table AND is_deleted = 0
              AND val @> photon_key_of(p_keys, p_row)) THEN
        RETURN 1;
    END IF;
    RETURN photon_insert_row(p_tenant, p_table, p_user, p_row);
END $$;

-- updates the row with the same key, or inserts it when there is none
CREATE OR REPLACE FUNCTION photon_merge_row(p_tenant text, p_table text, p_user text, p_row jsonb, p_keys text[])
RETURNS int LANGUAGE plpgsql AS $$
BEGIN
    IF photon_update_row(p_tenant, p_table, p_user, p_row, p_keys) = 0 THEN
        RETURN 0;
    END IF;
    RETURN photon_insert_row(p_tenant, p_table, p_user, p_row, p_keys);
END $$;

CREATE OR REPLACE FUNCTION photon_delete_row(p_tenant text, p_table text, p_key jsonb) RETURNS int
LANGUAGE plpgsql AS $$
DECLARE n int;
BEGIN
    DELETE FROM entity_data WHERE tenant_id = p_tenant AND edit_table_cd = p_table AND val @> p_key AND p_key <> '{}';
    GET DIAGNOSTICS n = ROW_COUNT;
    RETURN CASE WHEN n > 0 THEN 0 ELSE 1 END;
END $$;

CREATE OR REPLACE FUNCTION photon_delete_row_logically(p_tenant text, p_table text, p_user text, p_key jsonb)
RETURNS int LANGUAGE plpgsql AS $$
DECLARE n int;
BEGIN
    UPDATE entity_data SET is_deleted = 1, updated_by = p_user, updated_at = now()
     WHERE tenant_id = p_tenant AND edit_table_cd = p_table AND val @> p_key AND p_key <> '{}';
    GET DIAGNOSTICS n = ROW_COUNT;
    RETURN CASE WHEN n > 0 THEN 0 ELSE 1 END;
END $$;

-- next number of an auto-numbered column: one sequence per tenant, table and column, made on first use
CREATE OR REPLACE FUNCTION photon_seq_sf_nextval(p_tenant text, p_table text, p_col text) RETURNS bigint
LANGUAGE plpgsql AS $$
DECLARE s text := left(lower(format('seq_sf_%s_%s_%s', p_tenant, p_table, p_col)), 63);
BEGIN
    EXECUTE format('CREATE SEQUENCE IF NOT EXISTS %I', s);
    RETURN nextval(quote_ident(s));
END $$;
