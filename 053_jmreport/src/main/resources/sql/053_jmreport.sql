-- 053_jmreport: the reports (JimuReport), their datasets (JmReportDb) and the datasets' parameters
-- (JmReportDbParam) and fields (JmReportDbField), read by JimuReportDbDao, JimuReportDbParamDao
-- and JimuReportDbFieldDao.
CREATE TABLE IF NOT EXISTS jimu_report (
  id varchar(32) NOT NULL,
  code varchar(50) DEFAULT NULL,
  name varchar(50) DEFAULT NULL,
  note varchar(255) DEFAULT NULL,
  status varchar(10) DEFAULT NULL,
  type varchar(32) DEFAULT NULL,
  json_str longtext,
  api_url varchar(255) DEFAULT NULL,
  thumb text,
  create_by varchar(50) DEFAULT NULL,
  create_time datetime DEFAULT NULL,
  update_by varchar(50) DEFAULT NULL,
  update_time datetime DEFAULT NULL,
  del_flag int DEFAULT NULL,
  api_method varchar(255) DEFAULT NULL,
  api_code varchar(255) DEFAULT NULL,
  template int DEFAULT NULL,
  view_count bigint DEFAULT 0,
  css_str text,
  js_str text,
  py_str text,
  tenant_id varchar(10) DEFAULT NULL,
  update_count int DEFAULT 0,
  submit_form int DEFAULT NULL,
  PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS jimu_report_db (
  id varchar(32) NOT NULL,
  jimu_report_id varchar(32) DEFAULT NULL,
  create_by varchar(50) DEFAULT NULL,
  update_by varchar(50) DEFAULT NULL,
  create_time datetime DEFAULT NULL,
  update_time datetime DEFAULT NULL,
  db_code varchar(32) DEFAULT NULL,
  db_ch_name varchar(50) DEFAULT NULL,
  db_type varchar(32) DEFAULT NULL,
  db_table_name varchar(32) DEFAULT NULL,
  db_dyn_sql longtext,
  db_key varchar(32) DEFAULT NULL,
  tb_db_key varchar(32) DEFAULT NULL,
  tb_db_table_name varchar(32) DEFAULT NULL,
  java_type varchar(32) DEFAULT NULL,
  java_value varchar(255) DEFAULT NULL,
  api_url varchar(255) DEFAULT NULL,
  api_method varchar(255) DEFAULT NULL,
  is_list varchar(10) DEFAULT '0',
  is_page varchar(10) DEFAULT NULL,
  db_source varchar(255) DEFAULT NULL,
  db_source_type varchar(50) DEFAULT NULL,
  json_data longtext,
  api_convert varchar(255) DEFAULT NULL,
  iz_shared_source int DEFAULT 0,
  jimu_shared_source_id varchar(32) DEFAULT NULL,
  PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS jimu_report_db_param (
  id varchar(32) NOT NULL,
  jimu_report_head_id varchar(32) NOT NULL,
  param_name varchar(32) NOT NULL,
  param_txt varchar(32) DEFAULT NULL,
  param_value varchar(1000) DEFAULT NULL,
  order_num int DEFAULT NULL,
  search_flag int DEFAULT NULL,
  widget_type varchar(50) DEFAULT NULL,
  search_mode int DEFAULT NULL,
  dict_code varchar(255) DEFAULT NULL,
  search_format varchar(50) DEFAULT NULL,
  ext_json text,
  create_by varchar(50) DEFAULT NULL,
  create_time datetime DEFAULT NULL,
  update_by varchar(50) DEFAULT NULL,
  update_time datetime DEFAULT NULL,
  PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS jimu_report_db_field (
  id varchar(32) NOT NULL,
  jimu_report_db_id varchar(32) DEFAULT NULL,
  field_name varchar(80) DEFAULT NULL,
  field_text varchar(50) DEFAULT NULL,
  widget_type varchar(50) DEFAULT NULL,
  widget_width int DEFAULT NULL,
  order_num int DEFAULT NULL,
  search_flag int DEFAULT NULL,
  search_mode int DEFAULT NULL,
  search_value varchar(100) DEFAULT NULL,
  search_format varchar(50) DEFAULT NULL,
  dict_code varchar(255) DEFAULT NULL,
  create_by varchar(50) DEFAULT NULL,
  create_time datetime DEFAULT NULL,
  update_by varchar(50) DEFAULT NULL,
  update_time datetime DEFAULT NULL,
  ext_json text DEFAULT NULL,
  field_name_physics varchar(80) DEFAULT NULL,
  PRIMARY KEY (id)
);
-- the report dictionaries (JimuReportDict) and their entries (JimuReportDictItem)
CREATE TABLE IF NOT EXISTS jimu_dict (
  id varchar(32) NOT NULL,
  dict_name varchar(100) DEFAULT NULL,
  dict_code varchar(100) DEFAULT NULL,
  description varchar(255) DEFAULT NULL,
  del_flag int DEFAULT NULL,
  type int DEFAULT NULL,
  tenant_id varchar(10) DEFAULT NULL,
  create_by varchar(32) DEFAULT NULL,
  create_time datetime DEFAULT NULL,
  update_by varchar(32) DEFAULT NULL,
  update_time datetime DEFAULT NULL,
  PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS jimu_dict_item (
  id varchar(32) NOT NULL,
  dict_id varchar(32) DEFAULT NULL,
  item_text varchar(100) DEFAULT NULL,
  item_value varchar(100) DEFAULT NULL,
  description varchar(255) DEFAULT NULL,
  sort_order int DEFAULT NULL,
  status int DEFAULT NULL,
  create_by varchar(32) DEFAULT NULL,
  create_time datetime DEFAULT NULL,
  update_by varchar(32) DEFAULT NULL,
  update_time datetime DEFAULT NULL,
  PRIMARY KEY (id)
);
-- the folders of the report list (JimuReportCategory)
CREATE TABLE IF NOT EXISTS jimu_report_category (
  id varchar(32) NOT NULL,
  name varchar(100) DEFAULT NULL,
  parent_id varchar(32) DEFAULT NULL,
  iz_leaf int DEFAULT NULL,
  sort_no int DEFAULT NULL,
  source_type varchar(20) DEFAULT NULL,
  del_flag int DEFAULT NULL,
  tenant_id varchar(10) DEFAULT NULL,
  create_by varchar(50) DEFAULT NULL,
  create_time datetime DEFAULT NULL,
  update_by varchar(50) DEFAULT NULL,
  update_time datetime DEFAULT NULL,
  PRIMARY KEY (id)
);
-- the links of the reports (JimuReportLink); parameter holds the link's settings (JSON)
CREATE TABLE IF NOT EXISTS jimu_report_link (
  id varchar(32) NOT NULL,
  report_id varchar(32) DEFAULT NULL,
  parameter text,
  link_type varchar(2) DEFAULT NULL,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS jimu_report_map (
  id varchar(64) NOT NULL,
  label varchar(125) DEFAULT NULL,
  name varchar(125) DEFAULT NULL,
  data longtext,
  create_by varchar(32) DEFAULT NULL,
  create_time datetime DEFAULT NULL,
  update_by varchar(32) DEFAULT NULL,
  update_time datetime DEFAULT NULL,
  del_flag varchar(1) DEFAULT NULL,
  PRIMARY KEY (id)
);

-- a report's further sheets (JimuReportSheet, JimuReportSheetDao); the report's own design is its
-- default sheet, and is_multi_sheet is 1 while it has others
ALTER TABLE jimu_report ADD COLUMN IF NOT EXISTS is_multi_sheet int DEFAULT NULL;
CREATE TABLE IF NOT EXISTS jimu_report_sheet (
  id varchar(32) NOT NULL,
  report_id varchar(32) DEFAULT NULL,
  sheet_name varchar(100) DEFAULT NULL,
  sheet_order int DEFAULT NULL,
  json_str longtext,
  create_by varchar(50) DEFAULT NULL,
  create_time datetime DEFAULT NULL,
  update_by varchar(50) DEFAULT NULL,
  update_time datetime DEFAULT NULL,
  PRIMARY KEY (id)
);
CREATE INDEX IF NOT EXISTS idx_jimu_report_sheet_report_id ON jimu_report_sheet (report_id);

-- the report's extension records (JimuReportExtData, JimuReportExtDataDao): report groups
-- (biz_type report_group, their reports in data_value as a JSON array); status 1 in use
CREATE TABLE IF NOT EXISTS jimu_report_ext_data (
  id varchar(32) NOT NULL,
  biz_type varchar(50) DEFAULT NULL,
  name varchar(100) DEFAULT NULL,
  data_value longtext,
  status int DEFAULT NULL,
  create_by varchar(50) DEFAULT NULL,
  create_time datetime DEFAULT NULL,
  update_by varchar(50) DEFAULT NULL,
  update_time datetime DEFAULT NULL,
  PRIMARY KEY (id)
);
CREATE INDEX IF NOT EXISTS idx_jimu_report_ext_data_biz_type ON jimu_report_ext_data (biz_type);
