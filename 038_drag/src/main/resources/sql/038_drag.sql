-- 038_drag: the data sources of the dashboards (OnlDragDataSource); the columns of the report's
-- data sources (JmReportDataSource) share the table.
CREATE TABLE IF NOT EXISTS jimu_report_data_source (
  id varchar(32) NOT NULL,
  name varchar(100) DEFAULT NULL,
  report_id varchar(100) DEFAULT NULL,
  code varchar(100) DEFAULT NULL,
  remark varchar(200) DEFAULT NULL,
  db_type varchar(50) DEFAULT NULL,
  db_driver varchar(100) DEFAULT NULL,
  db_url varchar(500) DEFAULT NULL,
  db_username varchar(100) DEFAULT NULL,
  db_password varchar(100) DEFAULT NULL,
  create_by varchar(50) DEFAULT NULL,
  create_time datetime DEFAULT NULL,
  update_by varchar(50) DEFAULT NULL,
  update_time datetime DEFAULT NULL,
  connect_times int DEFAULT 0,
  tenant_id varchar(32) DEFAULT NULL,
  type varchar(10) DEFAULT NULL,
  PRIMARY KEY (id)
);

-- the dashboard pages and their components' configs (plain form, SQLite takes it too)
CREATE TABLE IF NOT EXISTS onl_drag_page (
  id varchar(64) NOT NULL,
  name varchar(100) DEFAULT NULL,
  path varchar(100) DEFAULT NULL,
  template text,
  style varchar(20) DEFAULT NULL,
  design_type varchar(10) DEFAULT NULL,
  type varchar(64) DEFAULT NULL,
  iz_template varchar(10) DEFAULT NULL,
  protection_code varchar(32) DEFAULT NULL,
  visits_num int DEFAULT 0,
  low_app_id varchar(64) DEFAULT NULL,
  tenant_id int DEFAULT NULL,
  update_count int DEFAULT 1,
  del_flag int DEFAULT 0,
  create_by varchar(50) DEFAULT NULL,
  create_time datetime DEFAULT NULL,
  update_by varchar(50) DEFAULT NULL,
  update_time datetime DEFAULT NULL,
  PRIMARY KEY (id)
);
-- added after the table's first version: the recycle bin's flag; type holds a category id
ALTER TABLE onl_drag_page ADD COLUMN IF NOT EXISTS del_flag int DEFAULT 0;
ALTER TABLE onl_drag_page MODIFY COLUMN type varchar(64) DEFAULT NULL;

CREATE TABLE IF NOT EXISTS onl_drag_page_comp (
  id varchar(64) NOT NULL,
  page_id varchar(64) DEFAULT NULL,
  component varchar(50) DEFAULT NULL,
  config longtext,
  create_by varchar(50) DEFAULT NULL,
  create_time datetime DEFAULT NULL,
  update_by varchar(50) DEFAULT NULL,
  update_time datetime DEFAULT NULL,
  PRIMARY KEY (id)
);

-- the dashboards' categories (JimuDragCategory, source_type 'drag')
CREATE TABLE IF NOT EXISTS jimu_report_category (
  id varchar(64) NOT NULL,
  name varchar(100) DEFAULT NULL,
  parent_id varchar(64) DEFAULT NULL,
  iz_leaf int DEFAULT 1,
  source_type varchar(10) DEFAULT NULL,
  create_by varchar(50) DEFAULT NULL,
  create_time datetime DEFAULT NULL,
  update_by varchar(50) DEFAULT NULL,
  update_time datetime DEFAULT NULL,
  tenant_id int DEFAULT NULL,
  del_flag int DEFAULT 0,
  sort_no int DEFAULT NULL,
  PRIMARY KEY (id)
);

-- the query parameters of the dashboards' data sets
CREATE TABLE IF NOT EXISTS onl_drag_dataset_param (
  id varchar(64) NOT NULL,
  head_id varchar(64) DEFAULT NULL,
  param_name varchar(100) DEFAULT NULL,
  param_value varchar(500) DEFAULT NULL,
  dict_code varchar(255) DEFAULT NULL,
  create_by varchar(50) DEFAULT NULL,
  create_time datetime DEFAULT NULL,
  PRIMARY KEY (id)
);

-- the dashboards' component library (OnlDragComp); parent_id '0' is the root
CREATE TABLE IF NOT EXISTS onl_drag_comp (
  id varchar(64) NOT NULL,
  parent_id varchar(64) DEFAULT NULL,
  comp_name varchar(100) DEFAULT NULL,
  comp_type varchar(100) DEFAULT NULL,
  comp_config longtext,
  icon varchar(100) DEFAULT NULL,
  order_num int DEFAULT NULL,
  status varchar(2) DEFAULT NULL,
  create_by varchar(50) DEFAULT NULL,
  create_time datetime DEFAULT NULL,
  update_by varchar(50) DEFAULT NULL,
  update_time datetime DEFAULT NULL,
  PRIMARY KEY (id)
);

-- the dashboards' data sets and their groups (a head without parent_id is a group)
CREATE TABLE IF NOT EXISTS onl_drag_dataset_head (
  id varchar(64) NOT NULL,
  name varchar(100) DEFAULT NULL,
  code varchar(100) DEFAULT NULL,
  parent_id varchar(64) DEFAULT NULL,
  db_source varchar(64) DEFAULT NULL,
  query_sql longtext,
  data_type varchar(10) DEFAULT NULL,
  iz_agent varchar(10) DEFAULT NULL,
  content longtext,
  api_method varchar(10) DEFAULT NULL,
  tenant_id int DEFAULT NULL,
  create_by varchar(50) DEFAULT NULL,
  create_time datetime DEFAULT NULL,
  update_by varchar(50) DEFAULT NULL,
  update_time datetime DEFAULT NULL,
  PRIMARY KEY (id)
);

-- the fields of the dashboards' data sets
CREATE TABLE IF NOT EXISTS onl_drag_dataset_item (
  id varchar(64) NOT NULL,
  head_id varchar(64) DEFAULT NULL,
  field_name varchar(100) DEFAULT NULL,
  field_txt varchar(100) DEFAULT NULL,
  field_type varchar(20) DEFAULT NULL,
  order_num int DEFAULT NULL,
  dict_code varchar(255) DEFAULT NULL,
  dict_table varchar(100) DEFAULT NULL,
  dict_text varchar(100) DEFAULT NULL,
  create_by varchar(50) DEFAULT NULL,
  create_time datetime DEFAULT NULL,
  PRIMARY KEY (id)
);
-- added after the table's first version: who imported a field, and when
ALTER TABLE onl_drag_dataset_item ADD COLUMN IF NOT EXISTS create_by varchar(50) DEFAULT NULL;
ALTER TABLE onl_drag_dataset_item ADD COLUMN IF NOT EXISTS create_time datetime DEFAULT NULL;
