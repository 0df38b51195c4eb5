-- 068_desform: the form designer's forms
CREATE TABLE IF NOT EXISTS design_form (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  desform_code VARCHAR(100) NULL UNIQUE,
  desform_name VARCHAR(200) NULL,
  desform_icon VARCHAR(200) NULL,
  desform_type INT NULL,
  desform_design_json LONGTEXT NULL,
  auto_number_json TEXT NULL,
  parent_id VARCHAR(32) NULL,
  parent_code VARCHAR(100) NULL,
  cgform_code VARCHAR(100) NULL,
  iz_mobile_view INT NULL,
  update_count INT NULL,
  low_app_id VARCHAR(64) NULL,
  tenant_id INT NULL,
  sys_org_code VARCHAR(64) NULL,
  del_flag INT NULL,
  delete_by VARCHAR(100) NULL,
  delete_time DATETIME NULL,
  create_by VARCHAR(100) NULL,
  create_time DATETIME NULL,
  update_by VARCHAR(100) NULL,
  update_time DATETIME NULL
);
-- the forms' records when they are kept in the database (else in MongoDB)
CREATE TABLE IF NOT EXISTS design_form_data (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  desform_id VARCHAR(32) NULL,
  desform_code VARCHAR(100) NULL,
  desform_name VARCHAR(200) NULL,
  desform_version INT NULL,
  desform_data_json LONGTEXT NULL,
  online_form_code VARCHAR(100) NULL,
  online_form_data_id VARCHAR(32) NULL,
  bpm_status VARCHAR(32) NULL,
  import_data_id VARCHAR(32) NULL,
  sys_org_code VARCHAR(64) NULL,
  del_flag INT NULL,
  delete_by VARCHAR(100) NULL,
  delete_time DATETIME NULL,
  create_by VARCHAR(100) NULL,
  create_time DATETIME NULL,
  update_by VARCHAR(100) NULL,
  update_time DATETIME NULL,
  x_oa_timeout_date DATETIME NULL,
  x_oa_archive_status INT NULL
);
-- the forms' field, button and data permission rules
CREATE TABLE IF NOT EXISTS design_form_auth (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  desform_id VARCHAR(32) NULL,
  desform_code VARCHAR(100) NULL,
  permission_type VARCHAR(32) NULL,
  auth_type VARCHAR(32) NULL,
  auth_title VARCHAR(200) NULL,
  auth_field VARCHAR(200) NULL,
  auth_com_key VARCHAR(200) NULL,
  auth_value VARCHAR(500) NULL,
  auth_value_type VARCHAR(32) NULL,
  auth_scope_is_all VARCHAR(1) NULL,
  auth_scope_roles_val TEXT NULL,
  auth_scope_departs_val TEXT NULL,
  auth_scope_users_val TEXT NULL,
  sub_table TINYINT NULL,
  sub_key VARCHAR(100) NULL,
  sub_title VARCHAR(200) NULL,
  required TINYINT NULL,
  status INT NULL,
  create_by VARCHAR(100) NULL,
  create_time DATETIME NULL,
  update_by VARCHAR(100) NULL,
  update_time DATETIME NULL
);
-- the form templates a new form starts from (/desform/templet)
CREATE TABLE IF NOT EXISTS design_form_templet (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  templet_name VARCHAR(100) NULL,
  templet_code VARCHAR(100) NULL,
  templet_json LONGTEXT NULL
);
-- whether a form's public addresses (add, edit, detail) are open (/desform/url)
CREATE TABLE IF NOT EXISTS design_form_url_auth (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  desform_id VARCHAR(32) NULL,
  desform_code VARCHAR(100) NULL,
  url_type VARCHAR(20) NULL,
  url_status INT NULL
);
CREATE INDEX IF NOT EXISTS idx_dfua_desform_code ON design_form_url_auth (desform_code);
CREATE TABLE IF NOT EXISTS design_form_version (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  desform_id VARCHAR(32) NULL,
  desform_code VARCHAR(100) NULL,
  version INT NULL,
  desform_design_json LONGTEXT NULL,
  remarks VARCHAR(500) NULL,
  create_by VARCHAR(50) NULL,
  create_time DATETIME NULL
);
CREATE INDEX IF NOT EXISTS idx_dfv_desform_code ON design_form_version (desform_code);
CREATE TABLE IF NOT EXISTS design_form_route (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  desform_code VARCHAR(100) NULL,
  route_path VARCHAR(500) NULL,
  create_by VARCHAR(50) NULL,
  create_time DATETIME NULL,
  update_by VARCHAR(50) NULL,
  update_time DATETIME NULL
);
CREATE INDEX IF NOT EXISTS idx_dfr_desform_code ON design_form_route (desform_code);
-- a form's Word print templates (/desform/wordtemplate)
CREATE TABLE IF NOT EXISTS design_form_word_template (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  desform_id VARCHAR(32) NULL,
  desform_code VARCHAR(100) NULL,
  template_url VARCHAR(500) NULL,
  create_by VARCHAR(50) NULL,
  create_time DATETIME NULL,
  update_by VARCHAR(50) NULL,
  update_time DATETIME NULL
);
CREATE INDEX IF NOT EXISTS idx_dfwt_desform_code ON design_form_word_template (desform_code);
