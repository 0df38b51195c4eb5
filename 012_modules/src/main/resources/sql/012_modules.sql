-- 012_modules: the reports read the ERP's tables (data source "multi-three", which falls back to
-- the master database here). The queries are written in the ERP's SQL dialect: len() is its
-- name for the string length.
-- The columns that the ALTER TABLE ... ADD COLUMN IF NOT EXISTS below add stand in the CREATE TABLEs too
-- (SQLite skips those ALTERs and the function); the ALTERs add them to databases made before.
CREATE FUNCTION IF NOT EXISTS len(s TEXT) RETURNS INT DETERMINISTIC RETURN CHAR_LENGTH(s);

CREATE TABLE IF NOT EXISTS SO_SOMain (
  ID BIGINT PRIMARY KEY,
  cSOCode VARCHAR(30),
  dDate DATETIME,
  dPreDateBT DATETIME,
  cDepCode VARCHAR(12),
  cPersonCode VARCHAR(20),
  cCusCode VARCHAR(20),
  cDefine12 VARCHAR(120),
  cBusType VARCHAR(8), cSTCode VARCHAR(2), iExchRate DECIMAL(20,6), cexch_name VARCHAR(60),
  cdefine1 VARCHAR(20), cdefine2 VARCHAR(20), cdefine3 VARCHAR(20), cdefine11 VARCHAR(120),
  cDefine14 VARCHAR(120), cDefine5 INT, fbookratio DECIMAL(20,6), iMoney DECIMAL(20,6), cMemo VARCHAR(255),
  cPayCode VARCHAR(20), iStatus INT, dverifysystime DATETIME
);
CREATE TABLE IF NOT EXISTS SO_SODetails (
  iSOsID BIGINT PRIMARY KEY,
  ID BIGINT,
  cSOCode VARCHAR(30),
  cInvCode VARCHAR(60),
  cFree1 VARCHAR(120),
  cDefine22 VARCHAR(120),
  iQuantity DECIMAL(20,6),
  iTaxUnitPrice DECIMAL(20,6),
  iSum DECIMAL(20,6),
  iNatUnitPrice DECIMAL(20,6),
  iNatSum DECIMAL(20,6),
  fOutQuantity DECIMAL(20,6),
  iKPQuantity DECIMAL(20,6),
  iKPMoney DECIMAL(20,6),
  iCostSum DECIMAL(20,6),
  AutoID BIGINT, dPreDate DATETIME, dPreMoDate DATETIME, cDefine28 VARCHAR(120), cDefine29 VARCHAR(120),
  cDefine32 VARCHAR(120), cDefine35 INT, cFree2 VARCHAR(120), cFree3 VARCHAR(120), cFree4 VARCHAR(120),
  cFree6 VARCHAR(120), iTaxRate DECIMAL(20,6), cMemo VARCHAR(255), cSCloser VARCHAR(20)
);
CREATE TABLE IF NOT EXISTS Department (cDepCode VARCHAR(12) PRIMARY KEY, cDepName VARCHAR(255));
CREATE TABLE IF NOT EXISTS Person (cPersonCode VARCHAR(20) PRIMARY KEY, cPersonName VARCHAR(40),
  cDepCode VARCHAR(12)
);
CREATE TABLE IF NOT EXISTS Customer (cCusCode VARCHAR(20) PRIMARY KEY, cCusName VARCHAR(98),
  cCusAbbName VARCHAR(98)
);
CREATE TABLE IF NOT EXISTS Vendor (cVenCode VARCHAR(20) PRIMARY KEY, cVenName VARCHAR(98), cVCCode VARCHAR(12),
  cVenDefine2 VARCHAR(60), cVenDefine1 VARCHAR(60), cVenAbbName VARCHAR(60), cVenPerson VARCHAR(50),
  cVenBranchPhone VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS Inventory (
  cInvCode VARCHAR(60) PRIMARY KEY,
  cInvName VARCHAR(255),
  cInvCCode VARCHAR(12),
  PictureGUID VARCHAR(60),
  bInvBatch TINYINT(1) DEFAULT 0, cComUnitCode VARCHAR(35), cEnglishName VARCHAR(255), cInvStd VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS AA_Picture (PictureGUID VARCHAR(60) PRIMARY KEY, Picture LONGBLOB);
-- the production plan of a sales order line
CREATE TABLE IF NOT EXISTS mps_plan (PlanCode VARCHAR(30) PRIMARY KEY, iSOsID BIGINT);
CREATE TABLE IF NOT EXISTS PO_Pomain (POID BIGINT PRIMARY KEY, cPOID VARCHAR(30), cVenCode VARCHAR(20),
  cPersonCode VARCHAR(20), cDepCode VARCHAR(12), cexch_name VARCHAR(60), nflat DECIMAL(20,6), cState TINYINT,
  cMaker VARCHAR(40), iTaxRate DECIMAL(20,6), dPODate DATETIME, cMemo VARCHAR(255), cDefine5 INT,
  cDefine11 VARCHAR(120), cDefine12 VARCHAR(120), cDefine13 VARCHAR(120), cDefine14 VARCHAR(120),
  cVenBank VARCHAR(100), cVenAccount VARCHAR(50), cAuditDate DATETIME, cmaketime DATETIME, cAuditTime DATETIME,
  cChangAuditTime DATETIME, iverifystateex INT
);
CREATE TABLE IF NOT EXISTS PO_Podetails (
  ID BIGINT PRIMARY KEY, POID BIGINT, cInvCode VARCHAR(60), PlanCode VARCHAR(30),
  iNatUnitPrice DECIMAL(20,6), iQuantityLrp DECIMAL(20,6), iQuantity DECIMAL(20,6), iReceivedQTY DECIMAL(20,6),
  dArriveDate DATETIME, iUnitPrice DECIMAL(20,6), iTaxPrice DECIMAL(20,6), iMoney DECIMAL(20,6),
  iSum DECIMAL(20,6), iPerTaxRate DECIMAL(20,6), cFree1 VARCHAR(120), iVouchRowNo INT, cFree2 VARCHAR(120),
  cFree3 VARCHAR(120), cFree4 VARCHAR(120), cFree5 VARCHAR(120), cFree6 VARCHAR(120), cFree7 VARCHAR(120),
  cFree8 VARCHAR(120), cFree9 VARCHAR(120), cFree10 VARCHAR(120), cUnitID VARCHAR(35), cDefine37 DATETIME,
  iTax DECIMAL(20,6), cbCloseDate DATETIME, cDefine22 VARCHAR(120), cDefine23 VARCHAR(120),
  cDefine24 VARCHAR(120), cDefine28 VARCHAR(120), cDefine29 VARCHAR(120), cDefine30 VARCHAR(120),
  cDefine32 VARCHAR(120), cbMemo VARCHAR(255), csocode VARCHAR(30)
);
CREATE TABLE IF NOT EXISTS OM_MOMain (MOID BIGINT PRIMARY KEY, cCode VARCHAR(30), cVenCode VARCHAR(20),
  cDepCode VARCHAR(12), cPersonCode VARCHAR(20), cState TINYINT, cMaker VARCHAR(40), cexch_name VARCHAR(60),
  iTaxRate DECIMAL(20,6), dDate DATETIME, cMemo VARCHAR(255), dVerifyDate DATETIME, dCreateTime DATETIME,
  cDefine5 INT, cDefine11 VARCHAR(120), cDefine12 VARCHAR(120), cDefine13 VARCHAR(120), cDefine14 VARCHAR(120),
  cVenBank VARCHAR(100), cVenAccount VARCHAR(50), iVerifyStateNew INT, dVerifyTime DATETIME,
  dChangeVerifyTime DATETIME, nflat DECIMAL(20,6)
);
ALTER TABLE OM_MOMain ADD COLUMN IF NOT EXISTS cDepCode VARCHAR(12), ADD COLUMN IF NOT EXISTS cPersonCode VARCHAR(20);
-- what the order pushes (MOMainController, POPomainController) read of the outsourcing orders
ALTER TABLE OM_MOMain ADD COLUMN IF NOT EXISTS cState TINYINT, ADD COLUMN IF NOT EXISTS cMaker VARCHAR(40), ADD COLUMN IF NOT EXISTS cexch_name VARCHAR(60), ADD COLUMN IF NOT EXISTS iTaxRate DECIMAL(20,6), ADD COLUMN IF NOT EXISTS dDate DATETIME, ADD COLUMN IF NOT EXISTS cMemo VARCHAR(255), ADD COLUMN IF NOT EXISTS dVerifyDate DATETIME, ADD COLUMN IF NOT EXISTS dCreateTime DATETIME, ADD COLUMN IF NOT EXISTS cDefine5 INT, ADD COLUMN IF NOT EXISTS cDefine11 VARCHAR(120), ADD COLUMN IF NOT EXISTS cDefine12 VARCHAR(120), ADD COLUMN IF NOT EXISTS cDefine13 VARCHAR(120), ADD COLUMN IF NOT EXISTS cDefine14 VARCHAR(120), ADD COLUMN IF NOT EXISTS cVenBank VARCHAR(100), ADD COLUMN IF NOT EXISTS cVenAccount VARCHAR(50), ADD COLUMN IF NOT EXISTS iVerifyStateNew INT, ADD COLUMN IF NOT EXISTS dVerifyTime DATETIME, ADD COLUMN IF NOT EXISTS dChangeVerifyTime DATETIME;
CREATE TABLE IF NOT EXISTS OM_MODetails (
  MODetailsID BIGINT PRIMARY KEY, MOID BIGINT, cInvCode VARCHAR(60), cFree1 VARCHAR(120), cFree4 VARCHAR(120),
  PlanCode VARCHAR(30), csocode VARCHAR(30), cPOCode VARCHAR(30),
  iUnitPrice DECIMAL(20,6), iNatUnitPrice DECIMAL(20,6), iQuantityLrp DECIMAL(20,6), iQuantity DECIMAL(20,6),
  iReceivedQTY DECIMAL(20,6), iInvQTY DECIMAL(20,6), iInvMoney DECIMAL(20,6), iMaterialSendQty DECIMAL(20,6),
  iVouchRowNo INT, cDefine37 DATETIME, dArriveDate DATETIME, cFree2 VARCHAR(120), cFree3 VARCHAR(120),
  cFree5 VARCHAR(120), cFree6 VARCHAR(120), cFree7 VARCHAR(120), cFree8 VARCHAR(120), cFree9 VARCHAR(120),
  cFree10 VARCHAR(120), cUnitID VARCHAR(35), iMoney DECIMAL(20,6), cDefine23 VARCHAR(120), iTax DECIMAL(20,6),
  dbCloseDate DATETIME, cDefine24 VARCHAR(120), iTaxPrice DECIMAL(20,6), iPerTaxRate DECIMAL(20,6),
  iSum DECIMAL(20,6), cDefine28 VARCHAR(120), cDefine32 VARCHAR(120), cDefine29 VARCHAR(120),
  cDefine30 VARCHAR(120), cbMemo VARCHAR(255), cDefine22 VARCHAR(120), isosid BIGINT
);
CREATE TABLE IF NOT EXISTS OM_MOMaterials (
  MOMaterialsID BIGINT PRIMARY KEY, MoDetailsID BIGINT, cInvCode VARCHAR(60),
  iQuantity DECIMAL(20,6), iSendQTY DECIMAL(20,6), iCost DECIMAL(20,6),
  iUnitQuantity DECIMAL(20,6), cFree1 VARCHAR(120), cFree2 VARCHAR(120), cFree3 VARCHAR(120),
  cFree4 VARCHAR(120), cFree5 VARCHAR(120), cFree6 VARCHAR(120), cFree7 VARCHAR(120), cFree8 VARCHAR(120),
  cFree9 VARCHAR(120), cFree10 VARCHAR(120), cDefine24 VARCHAR(120), cDefine25 VARCHAR(120),
  cDefine27 VARCHAR(120)
);
ALTER TABLE OM_MODetails ADD COLUMN IF NOT EXISTS iVouchRowNo INT, ADD COLUMN IF NOT EXISTS cDefine37 DATETIME, ADD COLUMN IF NOT EXISTS dArriveDate DATETIME, ADD COLUMN IF NOT EXISTS cFree2 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree3 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree4 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree5 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree6 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree7 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree8 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree9 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree10 VARCHAR(120), ADD COLUMN IF NOT EXISTS cUnitID VARCHAR(35), ADD COLUMN IF NOT EXISTS iMoney DECIMAL(20,6), ADD COLUMN IF NOT EXISTS cDefine23 VARCHAR(120), ADD COLUMN IF NOT EXISTS iTax DECIMAL(20,6), ADD COLUMN IF NOT EXISTS dbCloseDate DATETIME, ADD COLUMN IF NOT EXISTS cDefine24 VARCHAR(120), ADD COLUMN IF NOT EXISTS iTaxPrice DECIMAL(20,6), ADD COLUMN IF NOT EXISTS iPerTaxRate DECIMAL(20,6), ADD COLUMN IF NOT EXISTS iSum DECIMAL(20,6), ADD COLUMN IF NOT EXISTS cDefine28 VARCHAR(120), ADD COLUMN IF NOT EXISTS cDefine32 VARCHAR(120), ADD COLUMN IF NOT EXISTS cDefine29 VARCHAR(120), ADD COLUMN IF NOT EXISTS cDefine30 VARCHAR(120), ADD COLUMN IF NOT EXISTS cbMemo VARCHAR(255), ADD COLUMN IF NOT EXISTS cDefine22 VARCHAR(120);
ALTER TABLE OM_MOMaterials ADD COLUMN IF NOT EXISTS iUnitQuantity DECIMAL(20,6), ADD COLUMN IF NOT EXISTS cFree1 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree2 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree3 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree4 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree5 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree6 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree7 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree8 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree9 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree10 VARCHAR(120), ADD COLUMN IF NOT EXISTS cDefine24 VARCHAR(120), ADD COLUMN IF NOT EXISTS cDefine25 VARCHAR(120), ADD COLUMN IF NOT EXISTS cDefine27 VARCHAR(120);
CREATE TABLE IF NOT EXISTS OM_MOdetails_extradefine (MODetailsID BIGINT PRIMARY KEY, cbdefine2 VARCHAR(120), cbdefine3 VARCHAR(120));
CREATE TABLE IF NOT EXISTS hr_hi_person (cPsn_Num VARCHAR(20) PRIMARY KEY, cPsn_Name VARCHAR(40));
CREATE TABLE IF NOT EXISTS foreigncurrency (cexch_name VARCHAR(60) PRIMARY KEY, cexch_code VARCHAR(8));
ALTER TABLE Vendor ADD COLUMN IF NOT EXISTS cVenDefine2 VARCHAR(60), ADD COLUMN IF NOT EXISTS cVenDefine1 VARCHAR(60), ADD COLUMN IF NOT EXISTS cVenAbbName VARCHAR(60), ADD COLUMN IF NOT EXISTS cVenPerson VARCHAR(50), ADD COLUMN IF NOT EXISTS cVenBranchPhone VARCHAR(100);
ALTER TABLE Inventory ADD COLUMN IF NOT EXISTS bInvBatch TINYINT(1) DEFAULT 0, ADD COLUMN IF NOT EXISTS cComUnitCode VARCHAR(35), ADD COLUMN IF NOT EXISTS cEnglishName VARCHAR(255);

-- trade documents: order data, shipping details (出运明细) and their lines
CREATE TABLE IF NOT EXISTS sy_order_data (
  id VARCHAR(36) PRIMARY KEY,
  order_number VARCHAR(64),
  customer_name VARCHAR(128),
  salesman VARCHAR(64),
  sales_department VARCHAR(128),
  account VARCHAR(32),
  order_date DATETIME,
  del_flag INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS sy_order_data_item (
  id VARCHAR(36) PRIMARY KEY,
  sy_order_data_id VARCHAR(36),
  item_number VARCHAR(128),
  inventory_code VARCHAR(64),
  inventory_name VARCHAR(255),
  pre_delivery_date VARCHAR(32),
  quantity DECIMAL(20,6),
  surplus_num DECIMAL(20,6),
  account VARCHAR(32),
  small_po VARCHAR(64),
  del_flag INT DEFAULT 0
);
-- the columns the shipping details filter the order lines on, for tables made before them
ALTER TABLE sy_order_data ADD COLUMN IF NOT EXISTS order_date DATETIME, ADD COLUMN IF NOT EXISTS del_flag INT DEFAULT 0;
ALTER TABLE sy_order_data_item ADD COLUMN IF NOT EXISTS small_po VARCHAR(64), ADD COLUMN IF NOT EXISTS del_flag INT DEFAULT 0;
CREATE TABLE IF NOT EXISTS sy_shipping_details (
  id VARCHAR(36) PRIMARY KEY,
  document_no VARCHAR(32),
  state VARCHAR(4),
  account VARCHAR(32),
  push_state VARCHAR(4),
  push_message TEXT,
  del_flag VARCHAR(4) DEFAULT '0',
  create_by VARCHAR(64),
  create_time DATETIME
);
CREATE TABLE IF NOT EXISTS sy_shipping_details_item (
  id VARCHAR(36) PRIMARY KEY,
  shipping_details_id VARCHAR(36),
  sy_order_data_item_id VARCHAR(36),
  sort INT,
  account VARCHAR(32),
  ompo_account VARCHAR(32),
  item_number VARCHAR(128),
  inventory_code VARCHAR(64),
  inventory_name VARCHAR(255),
  material_composition VARCHAR(255),
  is_tc VARCHAR(4),
  shipment_quantity DECIMAL(20,6),
  surplus_quantity DECIMAL(20,6),
  elements_id VARCHAR(36),
  submit_status INT DEFAULT 0,
  del_flag INT DEFAULT 0,
  -- read and written by the packing lists (spapl, splfi)
  excess_quantity DECIMAL(20,6),
  is_reference INT,
  group_id VARCHAR(36),
  size VARCHAR(32),
  order_number VARCHAR(64),
  customer_abbreviation VARCHAR(64),
  small_po VARCHAR(64),
  distribution_point VARCHAR(128),
  pur_or_sub_order VARCHAR(64),
  factory_unit_price VARCHAR(32),
  salesman VARCHAR(64),
  sales_department VARCHAR(128),
  ompo_id VARCHAR(36),
  ompo_id_item VARCHAR(36),
  pre_delivery_date DATE
);
-- the packing lists' columns, for a table made before they were
ALTER TABLE sy_shipping_details_item ADD COLUMN IF NOT EXISTS excess_quantity DECIMAL(20,6),
  ADD COLUMN IF NOT EXISTS is_reference INT,
  ADD COLUMN IF NOT EXISTS group_id VARCHAR(36),
  ADD COLUMN IF NOT EXISTS size VARCHAR(32),
  ADD COLUMN IF NOT EXISTS order_number VARCHAR(64),
  ADD COLUMN IF NOT EXISTS customer_abbreviation VARCHAR(64),
  ADD COLUMN IF NOT EXISTS small_po VARCHAR(64),
  ADD COLUMN IF NOT EXISTS distribution_point VARCHAR(128),
  ADD COLUMN IF NOT EXISTS pur_or_sub_order VARCHAR(64),
  ADD COLUMN IF NOT EXISTS factory_unit_price VARCHAR(32),
  ADD COLUMN IF NOT EXISTS salesman VARCHAR(64),
  ADD COLUMN IF NOT EXISTS sales_department VARCHAR(128),
  ADD COLUMN IF NOT EXISTS ompo_id VARCHAR(36),
  ADD COLUMN IF NOT EXISTS ompo_id_item VARCHAR(36),
  ADD COLUMN IF NOT EXISTS pre_delivery_date DATE;

-- packing lists: fabric (splfi)
CREATE TABLE IF NOT EXISTS sy_packing_list_fabric (
  id VARCHAR(36) PRIMARY KEY,
  document_no VARCHAR(32),
  order_number VARCHAR(64),
  container_number VARCHAR(64),
  export_invoice_no VARCHAR(64),
  quantity DECIMAL(20,6),
  remaining_quantity DECIMAL(20,6),
  prepared_by VARCHAR(64),
  prepared_date DATE,
  status VARCHAR(4) DEFAULT '0',
  del_flag VARCHAR(4) DEFAULT '0',
  create_by VARCHAR(64),
  create_time DATETIME DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS sy_packing_list_fabric_item (
  id VARCHAR(36) PRIMARY KEY,
  sy_packing_list_fabric_id VARCHAR(36),
  sy_shipping_details_item_id VARCHAR(36),
  group_id VARCHAR(36),
  item_number VARCHAR(128),
  inventory_name VARCHAR(255),
  inventory_quantity DECIMAL(20,6),
  remaining_quantity DECIMAL(20,6),
  order_number VARCHAR(64),
  small_po VARCHAR(64),
  distribution_point VARCHAR(128),
  pur_or_sub_order VARCHAR(64),
  factory_unit_price VARCHAR(32),
  salesman VARCHAR(64),
  sales_department VARCHAR(128),
  pre_delivery_date DATE,
  del_flag VARCHAR(4) DEFAULT '0'
);

-- packing lists: pre-assembled (spapl), one row a size of a line; the sizes of a line share group_id
CREATE TABLE IF NOT EXISTS sy_pre_assembled_packing_list (
  id VARCHAR(36) PRIMARY KEY,
  document_no VARCHAR(32),
  order_number VARCHAR(64),
  spur_or_sub_order VARCHAR(64),
  item_number VARCHAR(128),
  product_name VARCHAR(255),
  size_range VARCHAR(64),
  customer_abbreviation VARCHAR(64),
  elements_id VARCHAR(36),
  ompo_id VARCHAR(36),
  total_boxes DECIMAL(20,6),
  container_code VARCHAR(64),
  container_number VARCHAR(64),
  depositary_receipt_no VARCHAR(64),
  is_reference INT DEFAULT 0,
  push_status VARCHAR(4) DEFAULT '0',
  status VARCHAR(4) DEFAULT '0',
  del_flag VARCHAR(4) DEFAULT '0',
  create_by VARCHAR(64),
  create_time DATETIME DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS sy_pre_assembled_packing_list_item (
  id VARCHAR(36) PRIMARY KEY,
  sy_pre_assembled_packing_list_id VARCHAR(36),
  sy_declaration_elements_id VARCHAR(36),
  sy_declaration_elements_item_id VARCHAR(36),
  group_id VARCHAR(36),
  size VARCHAR(32),
  sort INT,
  item_number VARCHAR(128),
  colour VARCHAR(64),
  small_po VARCHAR(64),
  distribution_point VARCHAR(128),
  hod VARCHAR(32),
  box_number DECIMAL(20,6),
  pieces_box DECIMAL(20,6),
  total DECIMAL(20,6),
  actual_packing_qty DECIMAL(20,6),
  remaining_quantity DECIMAL(20,6),
  unit_price DECIMAL(20,6),
  total_price DECIMAL(20,6),
  net_weight DECIMAL(20,6),
  gross_weight DECIMAL(20,6),
  total_net_weight DECIMAL(20,6),
  total_gross_weight DECIMAL(20,6),
  outer_box_length DECIMAL(20,6),
  outer_box_width DECIMAL(20,6),
  outer_box_height DECIMAL(20,6),
  total_volume DECIMAL(20,6),
  order_number VARCHAR(64),
  spur_or_sub_order VARCHAR(64),
  ompo_id_item VARCHAR(36),
  sy_order_data_item_id VARCHAR(36),
  salesman VARCHAR(64),
  sales_department VARCHAR(128),
  del_flag VARCHAR(4) DEFAULT '0',
  ac_set_no VARCHAR(32),
  garment_factory VARCHAR(128),
  style_no VARCHAR(128),
  po_no VARCHAR(64),
  item_code VARCHAR(64),
  prepack_sku VARCHAR(64),
  starting_box_number VARCHAR(32),
  end_case_number VARCHAR(32),
  net_weight_too DECIMAL(20,6),
  pk_org VARCHAR(64)
);
-- the size rows a size range (e.g. S-XL) is read against
CREATE TABLE IF NOT EXISTS sy_size_table (
  id VARCHAR(36) PRIMARY KEY,
  size_group VARCHAR(32),
  size VARCHAR(32),
  sort INT
);
INSERT INTO sy_size_table (id, size_group, size, sort) SELECT 'letter-1', 'letter', 'XS', 1 WHERE NOT EXISTS (SELECT 1 FROM sy_size_table WHERE id = 'letter-1');
INSERT INTO sy_size_table (id, size_group, size, sort) SELECT 'letter-2', 'letter', 'S', 2 WHERE NOT EXISTS (SELECT 1 FROM sy_size_table WHERE id = 'letter-2');
INSERT INTO sy_size_table (id, size_group, size, sort) SELECT 'letter-3', 'letter', 'M', 3 WHERE NOT EXISTS (SELECT 1 FROM sy_size_table WHERE id = 'letter-3');
INSERT INTO sy_size_table (id, size_group, size, sort) SELECT 'letter-4', 'letter', 'L', 4 WHERE NOT EXISTS (SELECT 1 FROM sy_size_table WHERE id = 'letter-4');
INSERT INTO sy_size_table (id, size_group, size, sort) SELECT 'letter-5', 'letter', 'XL', 5 WHERE NOT EXISTS (SELECT 1 FROM sy_size_table WHERE id = 'letter-5');
INSERT INTO sy_size_table (id, size_group, size, sort) SELECT 'letter-6', 'letter', 'XXL', 6 WHERE NOT EXISTS (SELECT 1 FROM sy_size_table WHERE id = 'letter-6');
INSERT INTO sy_size_table (id, size_group, size, sort) SELECT 'letter-7', 'letter', 'XXXL', 7 WHERE NOT EXISTS (SELECT 1 FROM sy_size_table WHERE id = 'letter-7');

-- packing lists: tailoring (splt), packed from pre-assembled lists
CREATE TABLE IF NOT EXISTS sy_packing_list_tailoring (
  id VARCHAR(36) PRIMARY KEY,
  document_no VARCHAR(32),
  order_number VARCHAR(64),
  item_number VARCHAR(128),
  product_name VARCHAR(255),
  size_range VARCHAR(64),
  customer VARCHAR(128),
  customer_abbreviation VARCHAR(64),
  total_boxes DECIMAL(20,6),
  container_code VARCHAR(64),
  container_number VARCHAR(64),
  memo TEXT,
  garment_factory VARCHAR(128),
  export_invoice_no VARCHAR(64),
  shipping_order_number VARCHAR(64),
  depositary_receipt_no VARCHAR(64),
  purchase VARCHAR(64),
  order_type VARCHAR(32),
  the_factory_price DECIMAL(20,6),
  sy_pre_assembled_packing_list_id VARCHAR(36),
  elements_id VARCHAR(36),
  push_state VARCHAR(4) DEFAULT '0',
  status VARCHAR(4) DEFAULT '0',
  cause TEXT,
  whether_cloud_factory_push VARCHAR(4),
  accessory VARCHAR(255),
  del_flag VARCHAR(4) DEFAULT '0',
  create_by VARCHAR(64),
  create_time DATETIME DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS sy_packing_list_tailoring_item (
  id VARCHAR(36) PRIMARY KEY,
  sy_packing_list_tailoring_id VARCHAR(36),
  sy_pre_assembled_packing_list_id VARCHAR(36),
  sy_pre_assembled_packing_list_item_id VARCHAR(36),
  elements_id VARCHAR(36),
  group_id VARCHAR(36),
  size VARCHAR(32),
  sort INT,
  with_code VARCHAR(64),
  style_no VARCHAR(128),
  colour VARCHAR(64),
  small_po VARCHAR(64),
  distribution_point VARCHAR(128),
  hod VARCHAR(32),
  order_number VARCHAR(64),
  spur_or_sub_order VARCHAR(64),
  salesman VARCHAR(64),
  sales_department VARCHAR(128),
  box_number DECIMAL(20,6),
  pieces_box DECIMAL(20,6),
  total DECIMAL(20,6),
  actual_packing_qty DECIMAL(20,6),
  plan_quantity DECIMAL(20,6),
  unit_price DECIMAL(20,6),
  total_price DECIMAL(20,6),
  net_weight DECIMAL(20,6),
  gross_weight DECIMAL(20,6),
  total_net_weight DECIMAL(20,6),
  total_gross_weight DECIMAL(20,6),
  outer_box_length DECIMAL(20,6),
  outer_box_width DECIMAL(20,6),
  outer_box_height DECIMAL(20,6),
  total_volume DECIMAL(20,6),
  del_flag VARCHAR(4) DEFAULT '0'
);

-- cost allocations (成本分配) of a plan and their lines
CREATE TABLE IF NOT EXISTS sy_cost_allocation (
  id VARCHAR(36) PRIMARY KEY,
  plan_num VARCHAR(64),
  po_style_num VARCHAR(255),
  export_sales VARCHAR(64),
  garment_contractno VARCHAR(64),
  department VARCHAR(255),
  customer_shortame VARCHAR(255),
  process_unit VARCHAR(1000),
  outdata VARCHAR(32),
  billstatus INT DEFAULT 1,
  del_flag VARCHAR(4) DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS sy_cost_allocation_accident (
  id VARCHAR(36) PRIMARY KEY,
  sy_cost_allocation_id VARCHAR(36),
  del_flag VARCHAR(4) DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS sy_cost_allocation_costpay (
  id VARCHAR(36) PRIMARY KEY,
  sy_cost_allocation_id VARCHAR(36),
  del_flag VARCHAR(4) DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS sy_cost_allocation_fabric (
  id VARCHAR(36) PRIMARY KEY,
  sy_cost_allocation_id VARCHAR(36),
  process_unit VARCHAR(255),
  goods_name VARCHAR(255),
  usage_quantity DECIMAL(20,6),
  plan_quantity DECIMAL(20,6),
  del_flag VARCHAR(4) DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS sy_cost_allocation_ingredient (
  id VARCHAR(36) PRIMARY KEY,
  sy_cost_allocation_id VARCHAR(36),
  process_unit VARCHAR(255),
  goods_name VARCHAR(255),
  usage_quantity DECIMAL(20,6),
  plan_quantity DECIMAL(20,6),
  del_flag VARCHAR(4) DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS sy_cost_allocation_shipdetail (
  id VARCHAR(36) PRIMARY KEY,
  sy_cost_allocation_id VARCHAR(36),
  process_unit VARCHAR(255),
  del_flag VARCHAR(4) DEFAULT '0'
);

-- shipping orders (托书) over packing lists, letters of deposit (预托书) over pre-assembled packing
-- lists, and their RMB/USD charges
CREATE TABLE IF NOT EXISTS sy_shipping_order (
  id VARCHAR(36) PRIMARY KEY,
  shipping_order_number VARCHAR(64),
  export_invoice_no VARCHAR(64),
  the_documents_state VARCHAR(4) DEFAULT '0',
  del_flag VARCHAR(4) DEFAULT '0',
  create_by VARCHAR(32),
  create_time DATETIME
);
CREATE TABLE IF NOT EXISTS sy_shipping_order_item (
  id VARCHAR(36) PRIMARY KEY,
  sy_shipping_order_item_id VARCHAR(36),
  ready_fabric VARCHAR(16),
  tailoring_fabric_id VARCHAR(36),
  tailoring_fabric_item_id TEXT,
  style_number VARCHAR(128),
  number DECIMAL(20,6),
  smail_po VARCHAR(128),
  box_number DECIMAL(20,6),
  gross_weight DECIMAL(20,6),
  net_weight DECIMAL(20,6),
  distribution_point VARCHAR(128),
  volume DECIMAL(20,6),
  pre_shipment_date VARCHAR(32),
  purchase_outsourcing_order_no VARCHAR(64),
  unit_price DECIMAL(20,6),
  del_flag VARCHAR(4) DEFAULT '0'
);
ALTER TABLE sy_shipping_order_item ADD COLUMN IF NOT EXISTS distribution_point VARCHAR(128), ADD COLUMN IF NOT EXISTS volume DECIMAL(20,6),
  ADD COLUMN IF NOT EXISTS pre_shipment_date VARCHAR(32), ADD COLUMN IF NOT EXISTS purchase_outsourcing_order_no VARCHAR(64);
CREATE TABLE IF NOT EXISTS sy_letter_deposit (
  id VARCHAR(36) PRIMARY KEY,
  depositary_receipt_no VARCHAR(64),
  shipping_order_date DATE,
  the_documents_state VARCHAR(4) DEFAULT '0',
  del_flag VARCHAR(4) DEFAULT '0',
  create_by VARCHAR(32),
  create_time DATETIME
);
CREATE TABLE IF NOT EXISTS sy_letter_deposit_item (
  id VARCHAR(36) PRIMARY KEY,
  sy_letter_deposit_id VARCHAR(36),
  letter_groupid VARCHAR(36),
  sy_pre_assembled_packing_list_id VARCHAR(36),
  sy_pre_assembled_packing_list_item_id VARCHAR(36),
  pre_ids TEXT,
  pre_assembled_packing_no VARCHAR(64),
  order_number VARCHAR(64),
  item_number VARCHAR(128),
  ac_set_no VARCHAR(32),
  garment_factory VARCHAR(128),
  hod VARCHAR(32),
  style_no VARCHAR(128),
  po_no VARCHAR(128),
  small_po VARCHAR(128),
  item_code VARCHAR(64),
  distribution_point VARCHAR(128),
  prepack_sku VARCHAR(128),
  size VARCHAR(64),
  starting_box_number VARCHAR(32),
  end_case_number VARCHAR(32),
  colour VARCHAR(64),
  pieces_box VARCHAR(32),
  box_number DECIMAL(20,6),
  total DECIMAL(20,6),
  net_weight DECIMAL(20,6),
  total_net_weight DECIMAL(20,6),
  gross_weight DECIMAL(20,6),
  outer_box_height DECIMAL(20,6),
  outer_box_length DECIMAL(20,6),
  total_volume DECIMAL(20,6),
  net_weight_too DECIMAL(20,6),
  unit_price DECIMAL(20,6),
  pk_org VARCHAR(32),
  groupid VARCHAR(36),
  container_code VARCHAR(64),
  container_number VARCHAR(64),
  del_flag VARCHAR(4) DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS sy_rmb (id VARCHAR(36) PRIMARY KEY, sy_letter_deposit_id VARCHAR(36), del_flag VARCHAR(4) DEFAULT '0');
CREATE TABLE IF NOT EXISTS sy_usd (id VARCHAR(36) PRIMARY KEY, sy_letter_deposit_id VARCHAR(36), del_flag VARCHAR(4) DEFAULT '0');

-- what the purchase receipts (PurchaseWarehousingController) read of the purchase orders, clerks and
-- outsourcing orders; the receipts themselves go to the ERP's API (u8server.url)
ALTER TABLE PO_Pomain ADD COLUMN IF NOT EXISTS cPersonCode VARCHAR(20), ADD COLUMN IF NOT EXISTS cDepCode VARCHAR(12),
  ADD COLUMN IF NOT EXISTS cexch_name VARCHAR(60), ADD COLUMN IF NOT EXISTS nflat DECIMAL(20,6);
ALTER TABLE PO_Podetails ADD COLUMN IF NOT EXISTS dArriveDate DATETIME, ADD COLUMN IF NOT EXISTS iUnitPrice DECIMAL(20,6), ADD COLUMN IF NOT EXISTS iTaxPrice DECIMAL(20,6),
  ADD COLUMN IF NOT EXISTS iMoney DECIMAL(20,6), ADD COLUMN IF NOT EXISTS iSum DECIMAL(20,6), ADD COLUMN IF NOT EXISTS iPerTaxRate DECIMAL(20,6),
  ADD COLUMN IF NOT EXISTS cFree1 VARCHAR(120);
ALTER TABLE OM_MOMain ADD COLUMN IF NOT EXISTS nflat DECIMAL(20,6);
ALTER TABLE Person ADD COLUMN IF NOT EXISTS cDepCode VARCHAR(12);
CREATE TABLE IF NOT EXISTS purchase_warehousing (id VARCHAR(36) PRIMARY KEY);
-- what the purchase order push (POPomainController) reads of the purchase orders
ALTER TABLE PO_Pomain ADD COLUMN IF NOT EXISTS cState TINYINT, ADD COLUMN IF NOT EXISTS cMaker VARCHAR(40), ADD COLUMN IF NOT EXISTS iTaxRate DECIMAL(20,6), ADD COLUMN IF NOT EXISTS dPODate DATETIME, ADD COLUMN IF NOT EXISTS cMemo VARCHAR(255), ADD COLUMN IF NOT EXISTS cDefine5 INT, ADD COLUMN IF NOT EXISTS cDefine11 VARCHAR(120), ADD COLUMN IF NOT EXISTS cDefine12 VARCHAR(120), ADD COLUMN IF NOT EXISTS cDefine13 VARCHAR(120), ADD COLUMN IF NOT EXISTS cDefine14 VARCHAR(120), ADD COLUMN IF NOT EXISTS cVenBank VARCHAR(100), ADD COLUMN IF NOT EXISTS cVenAccount VARCHAR(50), ADD COLUMN IF NOT EXISTS cAuditDate DATETIME, ADD COLUMN IF NOT EXISTS cmaketime DATETIME, ADD COLUMN IF NOT EXISTS cAuditTime DATETIME, ADD COLUMN IF NOT EXISTS cChangAuditTime DATETIME, ADD COLUMN IF NOT EXISTS iverifystateex INT;
ALTER TABLE PO_Podetails ADD COLUMN IF NOT EXISTS iVouchRowNo INT, ADD COLUMN IF NOT EXISTS cFree2 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree3 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree4 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree5 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree6 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree7 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree8 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree9 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree10 VARCHAR(120), ADD COLUMN IF NOT EXISTS cUnitID VARCHAR(35), ADD COLUMN IF NOT EXISTS cDefine37 DATETIME, ADD COLUMN IF NOT EXISTS iTax DECIMAL(20,6), ADD COLUMN IF NOT EXISTS cbCloseDate DATETIME, ADD COLUMN IF NOT EXISTS cDefine22 VARCHAR(120), ADD COLUMN IF NOT EXISTS cDefine23 VARCHAR(120), ADD COLUMN IF NOT EXISTS cDefine24 VARCHAR(120), ADD COLUMN IF NOT EXISTS cDefine28 VARCHAR(120), ADD COLUMN IF NOT EXISTS cDefine29 VARCHAR(120), ADD COLUMN IF NOT EXISTS cDefine30 VARCHAR(120), ADD COLUMN IF NOT EXISTS cDefine32 VARCHAR(120), ADD COLUMN IF NOT EXISTS cbMemo VARCHAR(255);
CREATE TABLE IF NOT EXISTS PO_Podetails_extradefine (ID BIGINT PRIMARY KEY, cbdefine2 VARCHAR(120), cbdefine3 VARCHAR(120));
-- what the sales order pull (SyOrderDataServiceImpl.QuerySyOrder) reads of the sales orders
ALTER TABLE SO_SOMain ADD COLUMN IF NOT EXISTS cBusType VARCHAR(8), ADD COLUMN IF NOT EXISTS cSTCode VARCHAR(2), ADD COLUMN IF NOT EXISTS iExchRate DECIMAL(20,6), ADD COLUMN IF NOT EXISTS cexch_name VARCHAR(60), ADD COLUMN IF NOT EXISTS cdefine1 VARCHAR(20), ADD COLUMN IF NOT EXISTS cdefine2 VARCHAR(20), ADD COLUMN IF NOT EXISTS cdefine3 VARCHAR(20), ADD COLUMN IF NOT EXISTS cdefine11 VARCHAR(120), ADD COLUMN IF NOT EXISTS cDefine14 VARCHAR(120), ADD COLUMN IF NOT EXISTS cDefine5 INT, ADD COLUMN IF NOT EXISTS fbookratio DECIMAL(20,6), ADD COLUMN IF NOT EXISTS iMoney DECIMAL(20,6), ADD COLUMN IF NOT EXISTS cMemo VARCHAR(255), ADD COLUMN IF NOT EXISTS cPayCode VARCHAR(20), ADD COLUMN IF NOT EXISTS iStatus INT, ADD COLUMN IF NOT EXISTS dverifysystime DATETIME;
ALTER TABLE SO_SODetails ADD COLUMN IF NOT EXISTS AutoID BIGINT, ADD COLUMN IF NOT EXISTS dPreDate DATETIME, ADD COLUMN IF NOT EXISTS dPreMoDate DATETIME, ADD COLUMN IF NOT EXISTS cDefine28 VARCHAR(120), ADD COLUMN IF NOT EXISTS cDefine29 VARCHAR(120), ADD COLUMN IF NOT EXISTS cDefine32 VARCHAR(120), ADD COLUMN IF NOT EXISTS cDefine35 INT, ADD COLUMN IF NOT EXISTS cFree2 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree3 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree4 VARCHAR(120), ADD COLUMN IF NOT EXISTS cFree6 VARCHAR(120), ADD COLUMN IF NOT EXISTS iTaxRate DECIMAL(20,6), ADD COLUMN IF NOT EXISTS cMemo VARCHAR(255), ADD COLUMN IF NOT EXISTS cSCloser VARCHAR(20);
ALTER TABLE Customer ADD COLUMN IF NOT EXISTS cCusAbbName VARCHAR(98);
ALTER TABLE Inventory ADD COLUMN IF NOT EXISTS cInvStd VARCHAR(255);
CREATE TABLE IF NOT EXISTS SO_SOMain_extradefine (ID BIGINT PRIMARY KEY, chdefine1 VARCHAR(120), chdefine4 VARCHAR(120));
CREATE TABLE IF NOT EXISTS SO_SODetails_extradefine (iSOsID BIGINT PRIMARY KEY, cbdefine2 VARCHAR(120));
CREATE TABLE IF NOT EXISTS SaleType (cSTCode VARCHAR(2) PRIMARY KEY, cSTName VARCHAR(50));
CREATE TABLE IF NOT EXISTS PayCondition (cPayCode VARCHAR(20) PRIMARY KEY, cPayName VARCHAR(100));
CREATE TABLE IF NOT EXISTS ComputationUnit (cComunitCode VARCHAR(35) PRIMARY KEY, cComUnitName VARCHAR(20));
-- what a letter of deposit copies of a pre-assembled packing list line
ALTER TABLE sy_pre_assembled_packing_list_item ADD COLUMN IF NOT EXISTS ac_set_no VARCHAR(32), ADD COLUMN IF NOT EXISTS garment_factory VARCHAR(128),
  ADD COLUMN IF NOT EXISTS style_no VARCHAR(128), ADD COLUMN IF NOT EXISTS po_no VARCHAR(128), ADD COLUMN IF NOT EXISTS item_code VARCHAR(64),
  ADD COLUMN IF NOT EXISTS prepack_sku VARCHAR(128), ADD COLUMN IF NOT EXISTS starting_box_number VARCHAR(32),
  ADD COLUMN IF NOT EXISTS end_case_number VARCHAR(32), ADD COLUMN IF NOT EXISTS net_weight_too DECIMAL(20,6), ADD COLUMN IF NOT EXISTS pk_org VARCHAR(32);
-- the ERP's material issues (材料出库单) of outsourced work, and the sales order a yarn purchase serves
CREATE TABLE IF NOT EXISTS rdrecord11 (
  ID BIGINT PRIMARY KEY,
  cCode VARCHAR(30),
  cVenCode VARCHAR(20),
  cWhCode VARCHAR(10),
  cMPoCode VARCHAR(30),
  cMaker VARCHAR(40),
  dDate DATETIME,
  csysbarcode VARCHAR(80)
);
CREATE TABLE IF NOT EXISTS rdrecords11 (
  AutoID BIGINT PRIMARY KEY,
  ID BIGINT,
  irowno INT,
  cInvCode VARCHAR(60),
  iQuantity DECIMAL(20,6),
  iPrice DECIMAL(20,6),
  cBatch VARCHAR(60),
  cbatchproperty9 VARCHAR(120),
  cFree1 VARCHAR(120),
  cFree4 VARCHAR(120),
  cFree5 VARCHAR(120),
  cFree6 VARCHAR(120),
  cDefine22 VARCHAR(120),
  csocode VARCHAR(30),
  comcode VARCHAR(30),
  iOMoDID BIGINT
);
ALTER TABLE PO_Podetails ADD COLUMN IF NOT EXISTS csocode VARCHAR(30);
-- the ERP's other receipts (其他入库单), written by the transfers of PurchaseWarehousingMapper
CREATE TABLE IF NOT EXISTS RdRecord08 (
  ID BIGINT PRIMARY KEY, cCode VARCHAR(30), cWhCode VARCHAR(10), cBusCode VARCHAR(30), cPersonCode VARCHAR(20), cDepCode VARCHAR(12),
  bredvouch TINYINT, dDate DATETIME
);
CREATE TABLE IF NOT EXISTS rdrecords08 (
  AutoID BIGINT PRIMARY KEY, ID BIGINT, irowno INT, cInvCode VARCHAR(60), cBatch VARCHAR(60), iQuantity DECIMAL(20,6), iNQuantity DECIMAL(20,6),
  cbMemo VARCHAR(255), iTrIds BIGINT, cBatchProperty1 VARCHAR(120), cBatchProperty2 VARCHAR(120), cBatchProperty9 VARCHAR(120),
  cDefine22 VARCHAR(120), cDefine23 VARCHAR(120), cDefine24 VARCHAR(120), cDefine25 VARCHAR(120), cDefine26 VARCHAR(120), cDefine27 VARCHAR(120),
  cDefine28 VARCHAR(120), cDefine29 VARCHAR(120), cDefine30 VARCHAR(120), cDefine31 VARCHAR(120), cDefine32 VARCHAR(120), cDefine33 VARCHAR(120),
  cDefine34 VARCHAR(120), cDefine35 VARCHAR(120), cDefine36 VARCHAR(120), cDefine37 VARCHAR(120),
  cFree1 VARCHAR(120), cFree2 VARCHAR(120), cFree3 VARCHAR(120), cFree4 VARCHAR(120), cFree5 VARCHAR(120), cFree6 VARCHAR(120),
  cFree7 VARCHAR(120), cFree8 VARCHAR(120), cFree9 VARCHAR(120), cFree10 VARCHAR(120)
);
ALTER TABLE OM_MODetails ADD COLUMN IF NOT EXISTS isosid BIGINT;
-- the ERP's transfers (调拨单): a purchase receipt for a receiving vendor numbers its transfer after them
CREATE TABLE IF NOT EXISTS TransVouch (
  ID BIGINT PRIMARY KEY, cTVCode VARCHAR(30), dTVDate DATETIME, cOWhCode VARCHAR(10), cIWhCode VARCHAR(10), cODepCode VARCHAR(12),
  cIDepCode VARCHAR(12), cPersonCode VARCHAR(20), cMPoCode VARCHAR(30), cDefine13 VARCHAR(120), dnmaketime DATETIME
);
