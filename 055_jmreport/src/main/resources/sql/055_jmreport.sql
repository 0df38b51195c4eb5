-- 055_jmreport: the translations of the reports' texts (one row a language of a key)
CREATE TABLE IF NOT EXISTS jimu_report_i18n (
  id varchar(32) NOT NULL,
  i18n_key varchar(100) DEFAULT NULL,
  report_id varchar(32) DEFAULT NULL,
  lang varchar(20) DEFAULT NULL,
  source_text text,
  target_text text,
  trans_type varchar(2) DEFAULT NULL,
  biz_type varchar(32) DEFAULT NULL,
  remark varchar(500) DEFAULT NULL,
  tenant_id varchar(32) DEFAULT NULL,
  create_by varchar(32) DEFAULT NULL,
  create_time datetime DEFAULT NULL,
  update_by varchar(32) DEFAULT NULL,
  update_time datetime DEFAULT NULL,
  PRIMARY KEY (id)
);
CREATE INDEX IF NOT EXISTS idx_jimu_report_i18n_key ON jimu_report_i18n (i18n_key);

-- the reports' share settings (JimuReportShare, one row a report): status 0 shared, 1 off or expired;
-- term_of_validity 1 forever, 2 seven days, 3 one day (from last_update_time); preview_lock_status 1
-- asks for the access code preview_lock; share_token, when set, must come with the link
CREATE TABLE IF NOT EXISTS jimu_report_share (
  id varchar(32) NOT NULL,
  report_id varchar(32) DEFAULT NULL,
  preview_url varchar(1000) DEFAULT NULL,
  preview_lock varchar(4) DEFAULT NULL,
  last_update_time datetime DEFAULT NULL,
  term_of_validity varchar(1) DEFAULT NULL,
  status varchar(1) DEFAULT NULL,
  preview_lock_status varchar(1) DEFAULT NULL,
  share_token varchar(50) DEFAULT NULL,
  PRIMARY KEY (id)
);
CREATE INDEX IF NOT EXISTS idx_jmreport_share_report_id ON jimu_report_share (report_id);
CREATE INDEX IF NOT EXISTS idx_jmreport_share_token ON jimu_report_share (share_token);

-- the automatic export's log (JimuReportExportLog, JimuReportExportLogDao), one row a batch:
-- status success or failed; report_id holds the batch's report ids, comma-separated
CREATE TABLE IF NOT EXISTS jimu_report_export_log (
  id varchar(32) NOT NULL,
  batch_no varchar(50) DEFAULT NULL,
  report_id varchar(1000) DEFAULT NULL,
  export_type varchar(50) DEFAULT NULL,
  export_from varchar(50) DEFAULT NULL,
  from_id varchar(50) DEFAULT NULL,
  export_channel varchar(20) DEFAULT NULL,
  download_path varchar(1000) DEFAULT NULL,
  status varchar(20) DEFAULT NULL,
  err_msg text,
  tenant_id varchar(32) DEFAULT NULL,
  create_time datetime DEFAULT NULL,
  update_time datetime DEFAULT NULL,
  PRIMARY KEY (id)
);
CREATE INDEX IF NOT EXISTS idx_jimu_report_export_log_batch_no ON jimu_report_export_log (batch_no);
