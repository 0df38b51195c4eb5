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
  PRIMARY KEY (id),
  KEY idx_jimu_report_i18n_key (i18n_key)
);
