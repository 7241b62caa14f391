-- batch jobs run by JobService, directories watched by DirectoryWatchService, and the batch actions they dispatch.
-- The actions' SQL files are read from src/main/resources/sql/batch (relative: start the services from the project root).

-- job: the action a schedule runs (app_id + url_pattern) and its default request params
CREATE TABLE job (
    tenant_id varchar(32) NOT NULL,
    job_id varchar(64) NOT NULL,
    job_name varchar(256),
    app_id varchar(32) NOT NULL,
    url_pattern varchar(256) NOT NULL,
    job_params jsonb NOT NULL DEFAULT '{}',
    PRIMARY KEY (tenant_id, job_id)
);

-- job schedule: status 0 waiting, 1 running, 2 ended, 9 failed, 91 ended with row errors
CREATE TABLE job_schedule (
    schedule_id serial PRIMARY KEY,
    tenant_id varchar(32) NOT NULL,
    job_id varchar(64) NOT NULL,
    thread_id int NOT NULL DEFAULT 1,
    job_params jsonb NOT NULL DEFAULT '{}',
    setting_id varchar(64),
    exec_datetime timestamp NOT NULL DEFAULT now(),
    status varchar(2) NOT NULL DEFAULT '0',
    is_end varchar(1) NOT NULL DEFAULT '0',
    progress int NOT NULL DEFAULT 0,
    file_path varchar(1024),
    insert_datetime timestamp NOT NULL DEFAULT now(),
    update_datetime timestamp NOT NULL DEFAULT now()
);

-- watched directory: job_params maps a file path regex to the job_id it schedules
CREATE TABLE watch_setting (
    tenant_id varchar(32) NOT NULL,
    setting_id varchar(64) NOT NULL,
    dir_path varchar(1024) NOT NULL,
    job_params jsonb NOT NULL DEFAULT '{}',
    PRIMARY KEY (tenant_id, setting_id)
);

INSERT INTO action (tenant_id, app_id, action_id, url_pattern, modules, output_module_id) VALUES
('1', 'batch', 'job_schedule_by_thread', '/job_schedule_by_thread', '[{"module_id":"SqlFileSelectModule","name":"schedules of the thread","return_prefix":"job_schedule","after":{},"params":{
  "search_form":{"transfer_type":"static_json","transfer_val":{"tenantId":{"type":"param","val":"_init.tenant_id"},"threadId":{"type":"param","val":"thread_id"}}},
  "sql_file_dir_path":{"transfer_type":"static","transfer_val":"src/main/resources/sql/batch"},
  "sql_file_path":{"transfer_type":"static","transfer_val":"job_schedule_by_thread.sql"}}}]', 'NoneOutputModule'),
('1', 'batch', 'update_job_status', '/update_job_status', '[{"module_id":"SqlFileModifyModule","name":"job status","return_prefix":"job_status","after":{},"params":{
  "param_map":{"transfer_type":"static_json","transfer_val":{"tenantId":{"type":"param","val":"_init.tenant_id"},"scheduleId":{"type":"param","val":"schedule_id"},"jobStat":{"type":"param","val":"job_stat"}}},
  "sql_file_dir_path":{"transfer_type":"static","transfer_val":"src/main/resources/sql/batch"},
  "sql_file_path":{"transfer_type":"static","transfer_val":"update_job_status.sql"},
  "query_type":{"transfer_type":"static","transfer_val":"update"}}}]', 'NoneOutputModule'),
('1', 'batch', 'watch_setting_list', '/watch_setting_list', '[{"module_id":"SqlFileSelectModule","name":"watch settings","return_prefix":"watch_setting","after":{},"params":{
  "search_form":{"transfer_type":"static_json","transfer_val":{"tenantId":{"type":"param","val":"_init.tenant_id"}}},
  "sql_file_dir_path":{"transfer_type":"static","transfer_val":"src/main/resources/sql/batch"},
  "sql_file_path":{"transfer_type":"static","transfer_val":"watch_setting_list.sql"}}}]', 'NoneOutputModule'),
('1', 'batch', 'add_csv_import_job_schedule', '/add_csv_import_job_schedule', '[{"module_id":"SqlFileModifyModule","name":"add schedule","return_prefix":"job_schedule","after":{},"params":{
  "param_map":{"transfer_type":"static_json","transfer_val":{"tenantId":{"type":"param","val":"_init.tenant_id"},"jobId":{"type":"param","val":"job_id"},"settingId":{"type":"param","val":"setting_id"},"fileDir":{"type":"param","val":"file_dir"},"filePath":{"type":"param","val":"file_path"}}},
  "sql_file_dir_path":{"transfer_type":"static","transfer_val":"src/main/resources/sql/batch"},
  "sql_file_path":{"transfer_type":"static","transfer_val":"add_csv_import_job_schedule.sql"},
  "query_type":{"transfer_type":"static","transfer_val":"insert"}}}]', 'NoneOutputModule');
