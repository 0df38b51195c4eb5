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
  dVeriDate DATETIME,
  cVouchType VARCHAR(2), cRdCode VARCHAR(5), cPTCode VARCHAR(2), cBusType VARCHAR(12), dDate DATETIME,
  cDepCode VARCHAR(12), cPersonCode VARCHAR(20), cWhCode VARCHAR(10), cOrderCode VARCHAR(30),
  ipurorderid BIGINT, cSysBarCode VARCHAR(80), cSource VARCHAR(50), cMaker VARCHAR(40), cMemo VARCHAR(255),
  iExchRate DECIMAL(20,6), cExch_Name VARCHAR(60), dnmaketime DATETIME
);
CREATE TABLE IF NOT EXISTS rdrecords01 (
  AutoID BIGINT PRIMARY KEY,
  ID BIGINT,
  cInvCode VARCHAR(60),
  iQuantity DECIMAL(20,6),
  cbSysBarCode VARCHAR(80),
  cDefine22 VARCHAR(60),
  irowno INT, cBatch VARCHAR(60), cFree1 VARCHAR(120), iNum DECIMAL(20,6), cAssUnit VARCHAR(35),
  comcode VARCHAR(30), cDefine30 VARCHAR(120), cPOID VARCHAR(30), iPOsID BIGINT, iOMoDID BIGINT,
  cbMemo VARCHAR(255), cFree2 VARCHAR(120), cFree3 VARCHAR(120), cFree4 VARCHAR(120), cFree5 VARCHAR(120),
  cFree6 VARCHAR(120), cFree7 VARCHAR(120), cFree8 VARCHAR(120), cFree9 VARCHAR(120), cFree10 VARCHAR(120)
);
-- the columns below stand in the CREATE TABLEs too (SQLite skips these ALTERs), the ALTERs add them to databases made before
ALTER TABLE RdRecord01 ADD COLUMN IF NOT EXISTS cVouchType VARCHAR(2), ADD COLUMN IF NOT EXISTS cRdCode VARCHAR(5),
  ADD COLUMN IF NOT EXISTS cPTCode VARCHAR(2), ADD COLUMN IF NOT EXISTS cBusType VARCHAR(12), ADD COLUMN IF NOT EXISTS dDate DATETIME,
  ADD COLUMN IF NOT EXISTS cDepCode VARCHAR(12), ADD COLUMN IF NOT EXISTS cPersonCode VARCHAR(20), ADD COLUMN IF NOT EXISTS cWhCode VARCHAR(10),
  ADD COLUMN IF NOT EXISTS cOrderCode VARCHAR(30), ADD COLUMN IF NOT EXISTS ipurorderid BIGINT, ADD COLUMN IF NOT EXISTS cSysBarCode VARCHAR(80),
  ADD COLUMN IF NOT EXISTS cSource VARCHAR(50), ADD COLUMN IF NOT EXISTS cMaker VARCHAR(40), ADD COLUMN IF NOT EXISTS cMemo VARCHAR(255),
  ADD COLUMN IF NOT EXISTS iExchRate DECIMAL(20,6), ADD COLUMN IF NOT EXISTS cExch_Name VARCHAR(60), ADD COLUMN IF NOT EXISTS dnmaketime DATETIME;
ALTER TABLE rdrecords01 ADD COLUMN IF NOT EXISTS irowno INT, ADD COLUMN IF NOT EXISTS cBatch VARCHAR(60),
  ADD COLUMN IF NOT EXISTS cFree1 VARCHAR(120), ADD COLUMN IF NOT EXISTS iNum DECIMAL(20,6), ADD COLUMN IF NOT EXISTS cAssUnit VARCHAR(35),
  ADD COLUMN IF NOT EXISTS comcode VARCHAR(30), ADD COLUMN IF NOT EXISTS cDefine30 VARCHAR(120),
  ADD COLUMN IF NOT EXISTS cPOID VARCHAR(30), ADD COLUMN IF NOT EXISTS iPOsID BIGINT, ADD COLUMN IF NOT EXISTS iOMoDID BIGINT,
  ADD COLUMN IF NOT EXISTS cbMemo VARCHAR(255), ADD COLUMN IF NOT EXISTS cFree2 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree3 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree4 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree5 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree6 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree7 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree8 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree9 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree10 VARCHAR(120);
-- the ERP's queries name the receipts' header in lower case too (the cost allocation of a plan)
CREATE OR REPLACE VIEW rdrecord01 AS SELECT * FROM RdRecord01;
-- the ERP's id and voucher number counters: UA_Identity per account and kind, VoucherHistory per voucher card
CREATE TABLE IF NOT EXISTS UA_Identity (
  cAcc_Id VARCHAR(3),
  cVouchType VARCHAR(50),
  iFatherId INT,
  iChildId INT,
  PRIMARY KEY (cAcc_Id, cVouchType)
);
INSERT INTO UA_Identity (cAcc_Id, cVouchType, iFatherId, iChildId) SELECT '903', 'rd', 0, 0
  WHERE NOT EXISTS (SELECT 1 FROM UA_Identity WHERE cAcc_Id = '903' AND cVouchType = 'rd');
CREATE TABLE IF NOT EXISTS VoucherHistory (
  CardNumber VARCHAR(30) PRIMARY KEY,
  cNumber VARCHAR(30)
);
INSERT INTO VoucherHistory (CardNumber, cNumber) SELECT '24', '0' WHERE NOT EXISTS (SELECT 1 FROM VoucherHistory WHERE CardNumber = '24');
