-- 075_modules: low-code apps
CREATE TABLE IF NOT EXISTS sys_tenant_cover (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  file_name VARCHAR(200) NULL,
  url VARCHAR(500) NULL,
  create_by VARCHAR(100) NULL,
  create_time DATETIME NULL,
  update_by VARCHAR(100) NULL,
  update_time DATETIME NULL,
  tenant_id INT NULL
);
CREATE TABLE IF NOT EXISTS low_app (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  app_name VARCHAR(100) NULL,
  app_cover_img VARCHAR(500) NULL,
  app_label VARCHAR(100) NULL,
  icon_type VARCHAR(100) NULL,
  icon_back_color VARCHAR(32) NULL,
  order_num INT NULL,
  create_time DATETIME NULL,
  create_by VARCHAR(100) NULL,
  update_time DATETIME NULL,
  update_by VARCHAR(100) NULL,
  tenant_id INT NULL,
  app_note VARCHAR(500) NULL,
  star_status INT NULL,
  star_order_num INT NULL,
  owner_id VARCHAR(32) NULL,
  maint_status INT NULL,
  maint_note VARCHAR(500) NULL,
  open_status INT NULL,
  del_flag INT NULL DEFAULT 0,
  delete_by VARCHAR(100) NULL,
  delete_time DATETIME NULL
);
CREATE TABLE IF NOT EXISTS low_app_menu (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  menu_name VARCHAR(100) NULL,
  menu_url VARCHAR(500) NULL,
  app_id VARCHAR(64) NULL,
  type VARCHAR(32) NULL,
  parent_id VARCHAR(64) NULL,
  icon_type VARCHAR(100) NULL,
  order_num INT NULL,
  desform_code VARCHAR(100) NULL,
  del_flag INT NULL DEFAULT 0,
  create_time DATETIME NULL,
  create_by VARCHAR(100) NULL,
  update_time DATETIME NULL,
  update_by VARCHAR(100) NULL,
  hide_flag INT NULL,
  add_button_label VARCHAR(100) NULL,
  menu_note VARCHAR(500) NULL
);
CREATE TABLE IF NOT EXISTS low_app_template (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  title VARCHAR(200) NULL,
  sub_title VARCHAR(200) NULL,
  category VARCHAR(64) NULL,
  industry VARCHAR(64) NULL,
  tag VARCHAR(200) NULL,
  cover_url VARCHAR(500) NULL,
  introduce TEXT NULL,
  rotation_pics VARCHAR(2000) NULL,
  video_url VARCHAR(500) NULL,
  iz_publish INT NULL,
  publish_time DATETIME NULL,
  reject_cause VARCHAR(500) NULL,
  status INT NULL,
  bind_low_app_id VARCHAR(32) NULL,
  app_id VARCHAR(32) NULL,
  download_num INT NULL,
  like_num INT NULL,
  rate_num INT NULL,
  rate INT NULL,
  del_flag INT NULL DEFAULT 0,
  tenant_id INT NULL,
  create_by VARCHAR(100) NULL,
  create_time DATETIME NULL,
  update_by VARCHAR(100) NULL,
  update_time DATETIME NULL
);
-- the same table as 077_modules' app templates: a table that one of them made first gets the other's columns
ALTER TABLE low_app_template ADD COLUMN IF NOT EXISTS app_id VARCHAR(32) NULL, ADD COLUMN IF NOT EXISTS category VARCHAR(64) NULL,
  ADD COLUMN IF NOT EXISTS industry VARCHAR(64) NULL, ADD COLUMN IF NOT EXISTS cover_url VARCHAR(500) NULL,
  ADD COLUMN IF NOT EXISTS introduce TEXT NULL, ADD COLUMN IF NOT EXISTS rotation_pics VARCHAR(2000) NULL,
  ADD COLUMN IF NOT EXISTS video_url VARCHAR(500) NULL, ADD COLUMN IF NOT EXISTS iz_publish INT NULL,
  ADD COLUMN IF NOT EXISTS publish_time DATETIME NULL, ADD COLUMN IF NOT EXISTS reject_cause VARCHAR(500) NULL,
  ADD COLUMN IF NOT EXISTS bind_low_app_id VARCHAR(32) NULL, ADD COLUMN IF NOT EXISTS download_num INT NULL,
  ADD COLUMN IF NOT EXISTS tenant_id INT NULL;
CREATE TABLE IF NOT EXISTS low_app_group (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  group_name VARCHAR(100) NULL,
  order_num INT NULL,
  icon_type VARCHAR(100) NULL,
  use_scope VARCHAR(32) NULL,
  star_status INT NULL,
  star_order_num INT NULL,
  create_by VARCHAR(100) NULL,
  create_time DATETIME NULL,
  tenant_id INT NULL
);
CREATE TABLE IF NOT EXISTS low_app_group_relation (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  group_id VARCHAR(64) NULL,
  app_id VARCHAR(64) NULL,
  order_num INT NULL
);
CREATE TABLE IF NOT EXISTS low_app_backup (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  app_name VARCHAR(100) NULL,
  app_cover_img VARCHAR(500) NULL,
  app_label VARCHAR(100) NULL,
  icon_type VARCHAR(100) NULL,
  icon_back_color VARCHAR(32) NULL,
  order_num INT NULL,
  create_time DATETIME NULL,
  create_by VARCHAR(100) NULL,
  update_time DATETIME NULL,
  update_by VARCHAR(100) NULL,
  tenant_id INT NULL,
  app_note VARCHAR(500) NULL,
  star_status INT NULL,
  star_order_num INT NULL,
  maint_status INT NULL,
  maint_note VARCHAR(500) NULL,
  open_status INT NULL,
  del_flag INT NULL DEFAULT 0,
  origin_app_id VARCHAR(32) NULL,
  backup_time DATETIME NULL,
  backup_by VARCHAR(100) NULL,
  backup_note VARCHAR(500) NULL,
  backup_key VARCHAR(32) NULL
);
CREATE TABLE IF NOT EXISTS low_app_auth_role (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  name VARCHAR(100) NULL,
  description VARCHAR(500) NULL,
  auth_mode VARCHAR(32) NULL,
  app_id VARCHAR(64) NULL,
  code VARCHAR(64) NULL,
  order_num INT NULL,
  tenant_id INT NULL,
  create_by VARCHAR(100) NULL,
  create_time DATETIME NULL,
  update_by VARCHAR(100) NULL,
  update_time DATETIME NULL
);
CREATE TABLE IF NOT EXISTS low_app_auth_role_user (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  auth_role_id VARCHAR(64) NULL,
  type VARCHAR(32) NULL,
  relation_id VARCHAR(64) NULL,
  app_id VARCHAR(64) NULL,
  create_by VARCHAR(100) NULL,
  create_time DATETIME NULL
);
CREATE TABLE IF NOT EXISTS low_app_auth_record (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  app_role_id VARCHAR(64) NULL,
  design_form_code VARCHAR(100) NULL,
  auth_mode VARCHAR(32) NULL,
  scope_type VARCHAR(32) NULL,
  scope_key VARCHAR(100) NULL,
  subordinate INT NULL,
  create_by VARCHAR(100) NULL,
  create_time DATETIME NULL
);
CREATE TABLE IF NOT EXISTS low_app_auth_operation (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  app_role_id VARCHAR(64) NULL,
  design_form_code VARCHAR(100) NULL,
  op_key VARCHAR(100) NULL,
  op_type VARCHAR(32) NULL,
  op_status INT NULL,
  create_by VARCHAR(100) NULL,
  create_time DATETIME NULL
);
CREATE TABLE IF NOT EXISTS low_app_auth_form (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  app_role_id VARCHAR(64) NULL,
  design_form_code VARCHAR(100) NULL,
  view_id VARCHAR(64) NULL,
  auth_type VARCHAR(32) NULL,
  auth_create INT NULL,
  auth_read INT NULL,
  auth_update INT NULL,
  auth_delete INT NULL,
  create_by VARCHAR(100) NULL,
  create_time DATETIME NULL
);
CREATE TABLE IF NOT EXISTS low_app_auth_field (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  app_role_id VARCHAR(64) NULL,
  design_form_code VARCHAR(100) NULL,
  field_key VARCHAR(100) NULL,
  auth_create INT NULL,
  auth_read INT NULL,
  auth_update INT NULL,
  create_by VARCHAR(100) NULL,
  create_time DATETIME NULL
);
-- a tenant's packs of rights (pack_code superAdmin: the tenant's administrators) and their users
CREATE TABLE IF NOT EXISTS sys_tenant_pack (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  tenant_id INT NULL,
  pack_name VARCHAR(100) NULL,
  pack_code VARCHAR(64) NULL,
  status VARCHAR(1) NULL
);
CREATE TABLE IF NOT EXISTS sys_tenant_pack_user (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  tenant_id INT NULL,
  pack_id VARCHAR(32) NULL,
  user_id VARCHAR(32) NULL,
  status INT NULL
);
-- a process design's node rights on forms (the process module's; the app export reads them by process)
CREATE TABLE IF NOT EXISTS ext_act_process_node_auth (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  process_id VARCHAR(32) NULL,
  form_biz_code VARCHAR(100) NULL,
  create_time DATETIME NULL
);
