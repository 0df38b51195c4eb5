-- 009_jeecg: the documents the ERP refused, and the data exchange plans (address, last run)
CREATE TABLE IF NOT EXISTS sy_fail_document (
  id VARCHAR(36) PRIMARY KEY,
  document_type VARCHAR(64),
  document_no VARCHAR(64),
  document_date VARCHAR(32),
  document_status VARCHAR(8),
  reason TEXT,
  accid VARCHAR(32)
);
CREATE TABLE IF NOT EXISTS dxp_data_plan (
  id VARCHAR(36) PRIMARY KEY,
  code VARCHAR(64),
  item_ip VARCHAR(255),
  item_url VARCHAR(255),
  pk_org VARCHAR(64),
  isauto INT DEFAULT 1,
  last_time DATETIME
);
