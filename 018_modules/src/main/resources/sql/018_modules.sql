-- 018_modules: the form data kept in SQL (jeecg.desform.data-factory.active=sql)
-- a form data row's values, one row a field (and a value of a multi-valued field)
CREATE TABLE IF NOT EXISTS design_form_column_data (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  desform_code VARCHAR(100) NULL,
  data_id VARCHAR(32) NULL,
  field_name VARCHAR(100) NULL,
  field_type VARCHAR(50) NULL,
  value_index VARCHAR(20) NULL,
  value TEXT NULL,
  value_long BIGINT NULL,
  value_decimal DECIMAL(30,10) NULL,
  create_by VARCHAR(100) NULL,
  create_time DATETIME NULL,
  update_by VARCHAR(100) NULL,
  update_time DATETIME NULL,
  KEY idx_dfcd_data (data_id),
  KEY idx_dfcd_code_field (desform_code, field_name)
);
-- the designer's collections (list views, super queries, settings, default values) as JSON rows
CREATE TABLE IF NOT EXISTS design_form_mongo_table (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  table_name VARCHAR(100) NULL,
  desform_code VARCHAR(100) NULL,
  json LONGTEXT NULL,
  order_num INT NULL,
  filter_key VARCHAR(200) NULL,
  create_by VARCHAR(100) NULL,
  create_time DATETIME NULL,
  update_by VARCHAR(100) NULL,
  update_time DATETIME NULL,
  KEY idx_dfmt_table_code (table_name, desform_code)
);
