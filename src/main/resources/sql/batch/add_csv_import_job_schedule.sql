insert into job_schedule (tenant_id, job_id, setting_id, job_params)
values (/*tenantId*/'1', /*jobId*/'job', /*settingId*/'1',
        jsonb_build_object('file_dir', cast(/*fileDir*/'' as text), 'file_path', cast(/*filePath*/'' as text)))
