CREATE TABLE IF NOT EXISTS jimu_report_export_job (
  id varchar(32) NOT NULL,
  name varchar(100) DEFAULT NULL,
  report_conf text,
  exec_interval varchar(100) DEFAULT NULL,
  status int DEFAULT 0,
  receiver_email varchar(500) DEFAULT NULL,
  file_sync_path varchar(500) DEFAULT NULL,
  tenant_id varchar(32) DEFAULT NULL,
  begin_time datetime DEFAULT NULL,
  end_time datetime DEFAULT NULL,
  last_run_time datetime DEFAULT NULL,
  PRIMARY KEY (id)
);
