-- 006_jeecg: declaration elements (申报要素) and their lines
CREATE TABLE IF NOT EXISTS sy_declaration_elements (
  id VARCHAR(36) PRIMARY KEY,
  ac_set_no VARCHAR(32),
  item_number VARCHAR(128),
  inventory_code VARCHAR(64),
  inventory_name VARCHAR(255),
  del_flag VARCHAR(4) DEFAULT '0',
  create_time DATETIME
);
CREATE TABLE IF NOT EXISTS sy_declaration_elements_item (
  id VARCHAR(36) PRIMARY KEY,
  sy_declaration_elements_id VARCHAR(36)
);

-- cost allocation summaries (成本分配汇总)
CREATE TABLE IF NOT EXISTS sy_cost_allocation_summary (
  id VARCHAR(36) PRIMARY KEY,
  plan_num VARCHAR(64),
  audit_state VARCHAR(4) DEFAULT '0'
);

-- the ERP's receipts of outsourced goods (入库单): header and lines with their barcodes
CREATE TABLE IF NOT EXISTS RdRecord01 (
  ID BIGINT PRIMARY KEY,
  cCode VARCHAR(30),
  cVenCode VARCHAR(20),
  cHandler VARCHAR(40),
  dVeriDate DATETIME
);
CREATE TABLE IF NOT EXISTS rdrecords01 (
  AutoID BIGINT PRIMARY KEY,
  ID BIGINT,
  cInvCode VARCHAR(60),
  iQuantity DECIMAL(20,6),
  cbSysBarCode VARCHAR(80),
  cDefine22 VARCHAR(60)
);
