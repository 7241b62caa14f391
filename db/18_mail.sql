-- mail: templates (edit table "mail"), the mail queue, the SMTP settings, and the batch actions that send mail.

-- mail queue: one row per mail to send; mail_id names a template (entity_data "mail"), params fill its {{tags}}.
-- sended_flg: 0 unsent, 1 sent, 9 failed; processed_at is set when the row is sent or failed
CREATE TABLE mail_queue (
    queue_id serial PRIMARY KEY,
    tenant_id varchar(32) NOT NULL,
    mail_id varchar(64) NOT NULL,
    address_to text[] NOT NULL,
    address_cc text[] NOT NULL DEFAULT '{}',
    address_bcc text[] NOT NULL DEFAULT '{}',
    params jsonb NOT NULL DEFAULT '{}',
    sended_flg varchar(1) NOT NULL DEFAULT '0',
    processed_at timestamp,
    created_at timestamp NOT NULL DEFAULT now()
);
CREATE INDEX mail_queue_unsent ON mail_queue (tenant_id, sended_flg);

-- mail templates: {mail_id, title, text, charset, re_mail (from and reply-to), re_mail_name}
INSERT INTO entity (tenant_id, edit_table_cd, edit_table_name, key_column) VALUES ('1', 'mail', 'メールテンプレート', 'mail_id')
    ON CONFLICT DO NOTHING;
INSERT INTO entity (tenant_id, edit_table_cd, edit_table_name, key_column) VALUES ('1', 'systemsetting', 'システム設定', 'id')
    ON CONFLICT DO NOTHING;
INSERT INTO entity_data (tenant_id, edit_table_cd, val) VALUES
    ('1', 'mail', '{"mail_id":"system_error","title":"[photon] システムエラー {{error_url}}","charset":"UTF-8","re_mail":"photon@localhost","re_mail_name":"photon",
      "text":"システムエラーが発生しました。\nURL: {{error_url}}\nメッセージ: {{error_msg}}\nリモートアドレス: {{remote_address}}\n"}'),
    ('1', 'mail', '{"mail_id":"job_error","title":"[photon] ジョブエラー {{job_id}}","charset":"UTF-8","re_mail":"photon@localhost","re_mail_name":"photon",
      "text":"ジョブがエラー終了しました。\nジョブID: {{job_id}}\nスケジュールID: {{schedule_id}}\nメッセージ: {{error_msg}}\n"}');

-- SMTP server (GreenMail on this machine by default) and the addresses the error mails go to
INSERT INTO entity_data (tenant_id, edit_table_cd, val) VALUES
    ('1', 'systemsetting', '{"id":"smtpHost","note":"127.0.0.1"}'),
    ('1', 'systemsetting', '{"id":"smtpPort","note":"3025"}'),
    ('1', 'systemsetting', '{"id":"smtpUserName","note":""}'),
    ('1', 'systemsetting', '{"id":"smtpPassword","note":""}'),
    ('1', 'systemsetting', '{"id":"systemErrorMailTo","note":"admin@localhost"}'),
    ('1', 'systemsetting', '{"id":"jobErrorMailTo","note":"admin@localhost"}'),
    ('1', 'systemsetting', '{"id":"mailSqlFileDir","note":"src/main/resources/sql"}');

-- batch actions: the settings come from ApiCertifyModule ("common"); without a signature it answers
-- error_authentication, which these actions let through
INSERT INTO action (tenant_id, app_id, action_id, url_pattern, modules) VALUES
('1', 'batch', 'send_mail_queue', '/send_mail_queue', '[
  {"module_id":"ApiCertifyModule","name":"settings","return_prefix":"common","params":{},"after":{"error_authentication":{"result_type":"continue"}}},
  {"module_id":"SmtpSendFromMailQueueModule","name":"send","return_prefix":"mail","after":{},"params":{
    "smtp_host":{"transfer_type":"dto","transfer_val":"common.systemsetting.smtpHost.note"},
    "smtp_port":{"transfer_type":"dto","transfer_val":"common.systemsetting.smtpPort.note"},
    "smtp_user_name":{"transfer_type":"dto","transfer_val":"common.systemsetting.smtpUserName.note"},
    "smtp_password":{"transfer_type":"dto","transfer_val":"common.systemsetting.smtpPassword.note"},
    "search_form":{"transfer_type":"static_json","transfer_val":{"tenantId":{"type":"param","val":"_init.tenant_id"}}},
    "sql_file_dir_path":{"transfer_type":"dto","transfer_val":"common.systemsetting.mailSqlFileDir.note"},
    "sql_file_path":{"transfer_type":"static","transfer_val":"mail/selectUnsentMailQueue.sql"},
    "after_row_sql_file_path":{"transfer_type":"static","transfer_val":"mail/updateMailQueueSended.sql"},
    "additional_mail_params":{"transfer_type":"static_json","transfer_val":{}},
    "query_limit":{"transfer_type":"static","transfer_val":"50"}}}]'),
('1', 'batch', 'send_system_error_mail', '/send_system_error_mail', '[
  {"module_id":"ApiCertifyModule","name":"settings","return_prefix":"common","params":{},"after":{"error_authentication":{"result_type":"continue"}}},
  {"module_id":"SmtpSendFromMailQueueModule","name":"send","return_prefix":"mail","after":{},"params":{
    "smtp_host":{"transfer_type":"dto","transfer_val":"common.systemsetting.smtpHost.note"},
    "smtp_port":{"transfer_type":"dto","transfer_val":"common.systemsetting.smtpPort.note"},
    "smtp_user_name":{"transfer_type":"dto","transfer_val":"common.systemsetting.smtpUserName.note"},
    "smtp_password":{"transfer_type":"dto","transfer_val":"common.systemsetting.smtpPassword.note"},
    "search_form":{"transfer_type":"static_json","transfer_val":{
      "tenantId":{"type":"param","val":"_init.tenant_id"},
      "mailId":{"type":"static","val":"system_error"},
      "mailTo":{"type":"dto","val":"common.systemsetting.systemErrorMailTo.note"},
      "errorUrl":{"type":"param","val":"error_url"},
      "errorMsg":{"type":"param","val":"error_msg"},
      "remoteAddress":{"type":"param","val":"_init.remote_address"}}},
    "sql_file_dir_path":{"transfer_type":"dto","transfer_val":"common.systemsetting.mailSqlFileDir.note"},
    "sql_file_path":{"transfer_type":"static","transfer_val":"mail/insertErrorMailQueue.sql"},
    "after_row_sql_file_path":{"transfer_type":"static","transfer_val":"mail/updateMailQueueSended.sql"},
    "additional_mail_params":{"transfer_type":"static_json","transfer_val":{}},
    "query_limit":{"transfer_type":"static","transfer_val":"50"}}}]'),
('1', 'batch', 'send_job_error_mail', '/send_job_error_mail', '[
  {"module_id":"ApiCertifyModule","name":"settings","return_prefix":"common","params":{},"after":{"error_authentication":{"result_type":"continue"}}},
  {"module_id":"SmtpSendFromMailQueueModule","name":"send","return_prefix":"mail","after":{},"params":{
    "smtp_host":{"transfer_type":"dto","transfer_val":"common.systemsetting.smtpHost.note"},
    "smtp_port":{"transfer_type":"dto","transfer_val":"common.systemsetting.smtpPort.note"},
    "smtp_user_name":{"transfer_type":"dto","transfer_val":"common.systemsetting.smtpUserName.note"},
    "smtp_password":{"transfer_type":"dto","transfer_val":"common.systemsetting.smtpPassword.note"},
    "search_form":{"transfer_type":"static_json","transfer_val":{
      "tenantId":{"type":"param","val":"_init.tenant_id"},
      "mailId":{"type":"static","val":"job_error"},
      "mailTo":{"type":"dto","val":"common.systemsetting.jobErrorMailTo.note"},
      "jobId":{"type":"param","val":"job_id"},
      "scheduleId":{"type":"param","val":"schedule_id"},
      "errorMsg":{"type":"param","val":"error_msg"}}},
    "sql_file_dir_path":{"transfer_type":"dto","transfer_val":"common.systemsetting.mailSqlFileDir.note"},
    "sql_file_path":{"transfer_type":"static","transfer_val":"mail/insertErrorMailQueue.sql"},
    "after_row_sql_file_path":{"transfer_type":"static","transfer_val":"mail/updateMailQueueSended.sql"},
    "additional_mail_params":{"transfer_type":"static_json","transfer_val":{}},
    "query_limit":{"transfer_type":"static","transfer_val":"50"}}}]');
