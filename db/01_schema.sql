-- photon schema: what MetaObjectDao and the framework read.
CREATE EXTENSION IF NOT EXISTS pgcrypto;

-- application of a tenant; url_root is the path its actions live under (e.g. /shop)
CREATE TABLE app (
    tenant_id varchar(32) NOT NULL,
    app_id varchar(32) NOT NULL,
    url_root varchar(256) NOT NULL,
    PRIMARY KEY (tenant_id, app_id)
);

-- action: url_pattern may hold path variables {name}; modules and output_module_params are jsonb
CREATE TABLE action (
    tenant_id varchar(32) NOT NULL,
    app_id varchar(32) NOT NULL,
    action_id varchar(64) NOT NULL,
    url_pattern varchar(256) NOT NULL,
    modules jsonb NOT NULL DEFAULT '[]',
    output_module_id varchar(64) NOT NULL DEFAULT 'NoneOutputModule',
    output_module_params jsonb NOT NULL DEFAULT '{}',
    PRIMARY KEY (tenant_id, app_id, action_id),
    UNIQUE (tenant_id, app_id, url_pattern)
);

-- hook action: modules run before or after every action of the app
CREATE TABLE fook_action (
    tenant_id varchar(32) NOT NULL,
    app_id varchar(32) NOT NULL,
    fook_method varchar(32) NOT NULL CHECK (fook_method IN ('before_process_modules', 'after_process_modules')),
    sort_no int NOT NULL DEFAULT 0,
    modules jsonb NOT NULL DEFAULT '[]',
    PRIMARY KEY (tenant_id, app_id, fook_method, sort_no)
);

-- module registry
CREATE TABLE module (
    module_id varchar(64) PRIMARY KEY,
    module_class varchar(256) NOT NULL
);

-- validation set: {"list":[{module_id, params, message, skip_blank, is_last}]}
CREATE TABLE validation_set (
    tenant_id varchar(32) NOT NULL,
    validation_set_id varchar(64) NOT NULL,
    validations jsonb NOT NULL DEFAULT '{"list":[]}',
    PRIMARY KEY (tenant_id, validation_set_id)
);

-- edit tables and their rows (settings such as systemsetting and mesg are edit tables too)
CREATE TABLE entity (
    tenant_id varchar(32) NOT NULL,
    edit_table_cd varchar(64) NOT NULL,
    edit_table_name varchar(256),
    key_column varchar(64),
    sort_no int NOT NULL DEFAULT 0,
    PRIMARY KEY (tenant_id, edit_table_cd)
);

CREATE TABLE entity_field (
    tenant_id varchar(32) NOT NULL,
    edit_table_cd varchar(64) NOT NULL,
    col_cd varchar(64) NOT NULL,
    sort_no int NOT NULL DEFAULT 0,
    setting jsonb NOT NULL DEFAULT '{}',
    PRIMARY KEY (tenant_id, edit_table_cd, col_cd)
);

CREATE TABLE entity_data (
    tenant_id varchar(32) NOT NULL,
    edit_table_cd varchar(64) NOT NULL,
    guid varchar(64) NOT NULL DEFAULT gen_random_uuid()::text,
    val jsonb NOT NULL DEFAULT '{}',
    is_deleted int NOT NULL DEFAULT 0,
    created_by varchar(64),
    created_at timestamp NOT NULL DEFAULT now(),
    updated_by varchar(64),
    updated_at timestamp NOT NULL DEFAULT now(),
    PRIMARY KEY (guid)
);
CREATE INDEX entity_data_table ON entity_data (tenant_id, edit_table_cd);

CREATE TABLE error_log (
    error_id serial PRIMARY KEY,
    error_type_cd varchar(8),
    tenant_id varchar(32),
    app_id varchar(32),
    action_id varchar(64),
    schedule_id varchar(64),
    row_no int,
    key_name varchar(256),
    mesg text,
    str_error_info jsonb,
    insert_datetime timestamp NOT NULL DEFAULT now()
);
