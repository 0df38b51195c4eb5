-- 031_chat2bi: the question domains' terms, topics and registered tables.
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
