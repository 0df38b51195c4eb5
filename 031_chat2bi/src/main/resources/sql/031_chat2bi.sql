-- 031_chat2bi: question domains, their terms, topics and registered tables; assistants and their saved conversations; the table metadata of the data sources.
CREATE TABLE IF NOT EXISTS chat2bi_term (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  domain_id VARCHAR(32),
  name VARCHAR(200),
  synonyms_json TEXT,
  description TEXT,
  apply_kind VARCHAR(20),
  apply_time VARCHAR(200),
  apply_clause TEXT,
  sort_no INT,
  create_by VARCHAR(50),
  create_time DATETIME,
  update_by VARCHAR(50),
  update_time DATETIME,
  tenant_id INT
);
CREATE TABLE IF NOT EXISTS chat2bi_topic (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  domain_id VARCHAR(32),
  name VARCHAR(200),
  description TEXT,
  status VARCHAR(20),
  fields_json TEXT,
  sort_no INT,
  create_by VARCHAR(50),
  create_time DATETIME,
  update_by VARCHAR(50),
  update_time DATETIME,
  tenant_id INT
);
CREATE TABLE IF NOT EXISTS chat2bi_table (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  domain_id VARCHAR(32),
  name VARCHAR(200),
  label VARCHAR(200),
  mode VARCHAR(20),
  sql_text TEXT,
  columns_json LONGTEXT,
  sort_no INT,
  create_by VARCHAR(50),
  create_time DATETIME,
  update_by VARCHAR(50),
  update_time DATETIME,
  tenant_id INT
);
CREATE TABLE IF NOT EXISTS chat2bi_domain (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  name VARCHAR(200),
  description TEXT,
  datasource_id VARCHAR(64),
  status VARCHAR(20),
  sort_no INT,
  joins_json LONGTEXT,
  perm_json TEXT,
  aggregate_query_limit INT,
  detail_query_limit INT,
  create_by VARCHAR(50),
  create_time DATETIME,
  update_by VARCHAR(50),
  update_time DATETIME,
  tenant_id INT,
  source VARCHAR(16)
);
CREATE TABLE IF NOT EXISTS chat2bi_assistant (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  name VARCHAR(200),
  avatar VARCHAR(500),
  description TEXT,
  welcome TEXT,
  domain_id VARCHAR(32),
  domain_ids TEXT,
  show_sql VARCHAR(10),
  status VARCHAR(20),
  questions_json TEXT,
  sort_no INT,
  perm_json TEXT,
  create_by VARCHAR(50),
  create_time DATETIME,
  update_by VARCHAR(50),
  update_time DATETIME,
  tenant_id INT,
  source VARCHAR(16)
);
CREATE TABLE IF NOT EXISTS chat2bi_conversation (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  assistant_id VARCHAR(32),
  domain_id VARCHAR(32),
  title VARCHAR(200),
  create_by VARCHAR(50),
  create_time DATETIME,
  update_by VARCHAR(50),
  update_time DATETIME,
  tenant_id INT
);
CREATE TABLE IF NOT EXISTS chat2bi_message (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  conversation_id VARCHAR(32),
  role VARCHAR(20),
  content LONGTEXT,
  msg_json LONGTEXT,
  sort_no INT,
  create_time DATETIME
);
CREATE TABLE IF NOT EXISTS chat2bi_table_meta (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  db_source_type VARCHAR(20),
  db_source_id VARCHAR(64),
  schema_name VARCHAR(100),
  table_name VARCHAR(200),
  source_comment VARCHAR(500),
  table_comment VARCHAR(500),
  columns_json LONGTEXT,
  relations_json LONGTEXT,
  is_enabled INT,
  synced_time DATETIME,
  create_by VARCHAR(50),
  create_time DATETIME,
  update_by VARCHAR(50),
  update_time DATETIME,
  tenant_id INT
);

CREATE TABLE IF NOT EXISTS chat2bi_ds_setting (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  datasource_id VARCHAR(64) NOT NULL,
  exclude_rules TEXT,
  create_by VARCHAR(64),
  create_time DATETIME,
  update_by VARCHAR(64),
  update_time DATETIME,
  tenant_id INT,
  UNIQUE KEY uk_chat2bi_ds_setting (datasource_id)
);

CREATE TABLE IF NOT EXISTS chat2bi_report (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  title VARCHAR(200),
  question TEXT,
  assistant_id VARCHAR(32),
  style VARCHAR(32),
  spec_json LONGTEXT,
  data_time DATETIME,
  share_mode VARCHAR(16),
  share_code VARCHAR(64),
  share_pwd VARCHAR(128),
  share_expire DATETIME,
  view_count INT DEFAULT 0,
  last_view_time DATETIME,
  update_count INT DEFAULT 0,
  create_by VARCHAR(64),
  create_time DATETIME,
  update_by VARCHAR(64),
  update_time DATETIME,
  tenant_id INT,
  KEY idx_chat2bi_report_share (share_code)
);
-- a share password is stored as its PBKDF2 hash (77 characters)
ALTER TABLE chat2bi_report MODIFY share_pwd VARCHAR(128);
CREATE TABLE IF NOT EXISTS chat2bi_upload (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  domain_id VARCHAR(32),
  assistant_id VARCHAR(32),
  tables_json LONGTEXT,
  file_names VARCHAR(1000),
  row_count INT,
  status VARCHAR(20),
  create_by VARCHAR(50),
  create_time DATETIME,
  tenant_id INT
);
