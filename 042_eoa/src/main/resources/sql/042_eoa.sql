-- 042_eoa: chat (im), files and file management, plans
CREATE TABLE IF NOT EXISTS eoa_chat_user (
  id VARCHAR(32) PRIMARY KEY,
  account_id VARCHAR(32) NULL, username VARCHAR(100) NULL, avatar VARCHAR(255) NULL, sign VARCHAR(255) NULL,
  status VARCHAR(16) NULL, del_flag INT NULL DEFAULT 0, birthday DATETIME NULL, sex INT NULL,
  email VARCHAR(100) NULL, phone VARCHAR(45) NULL, post VARCHAR(100) NULL, telephone VARCHAR(45) NULL,
  init_skin VARCHAR(255) NULL
);
CREATE TABLE IF NOT EXISTS eoa_chat_group (
  id VARCHAR(32) PRIMARY KEY,
  group_name VARCHAR(255) NULL, user_id VARCHAR(32) NULL, type VARCHAR(16) NULL, avatar VARCHAR(255) NULL,
  group_introduce VARCHAR(500) NULL, is_verify VARCHAR(2) NULL, iz_invitation VARCHAR(2) NULL,
  create_time DATETIME NULL, tenant_id INT NULL
);
CREATE TABLE IF NOT EXISTS eoa_chat_user_group (
  id VARCHAR(32) PRIMARY KEY,
  group_id VARCHAR(32) NULL, user_id VARCHAR(32) NULL, iz_disturb VARCHAR(2) NULL DEFAULT '0',
  group_level VARCHAR(16) NULL, create_time DATETIME NULL
);
CREATE INDEX IF NOT EXISTS idx_eoa_chat_user_group ON eoa_chat_user_group (group_id, user_id);
CREATE TABLE IF NOT EXISTS eoa_chat_session (
  id VARCHAR(32) PRIMARY KEY,
  msg_from VARCHAR(32) NULL, msg_to VARCHAR(32) NULL, type VARCHAR(16) NULL, send_time DATETIME NULL, iz_top INT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS idx_eoa_chat_session ON eoa_chat_session (msg_from, msg_to);
CREATE TABLE IF NOT EXISTS eoa_chat_on_message (
  id VARCHAR(32) PRIMARY KEY,
  msg_from VARCHAR(32) NULL, msg_to VARCHAR(32) NULL, msg_data TEXT NULL, readed VARCHAR(2) NULL,
  type VARCHAR(16) NULL, group_id VARCHAR(32) NULL, send_time DATETIME NULL, msg_type VARCHAR(32) NULL,
  reference_msg_id VARCHAR(32) NULL, filed_id VARCHAR(32) NULL
);
CREATE INDEX IF NOT EXISTS idx_eoa_chat_on_message ON eoa_chat_on_message (msg_to, send_time);
CREATE TABLE IF NOT EXISTS eoa_chat_on_message_his (
  id VARCHAR(32) PRIMARY KEY,
  msg_from VARCHAR(32) NULL, msg_to VARCHAR(32) NULL, msg_data TEXT NULL, readed VARBINARY(2) NULL,
  type VARCHAR(16) NULL, group_id VARCHAR(32) NULL, send_time DATETIME NULL, msg_type VARCHAR(32) NULL,
  reference_msg_id VARCHAR(32) NULL, filed_id VARCHAR(32) NULL
);
CREATE TABLE IF NOT EXISTS eoa_chat_off_message (
  id VARCHAR(32) PRIMARY KEY,
  msg_from VARCHAR(32) NULL, msg_to VARCHAR(32) NULL, msg_data TEXT NULL, type VARCHAR(16) NULL,
  send_time DATETIME NULL, msg_type VARCHAR(32) NULL, group_id VARCHAR(32) NULL, send_msg TEXT NULL
);
CREATE INDEX IF NOT EXISTS idx_eoa_chat_off_message ON eoa_chat_off_message (msg_to);
CREATE TABLE IF NOT EXISTS eoa_plan (
  id VARCHAR(32) PRIMARY KEY,
  title VARCHAR(255) NULL, start_time DATETIME NULL, end_time DATETIME NULL,
  remind VARCHAR(16) NULL, reminders VARCHAR(16) NULL, remind_type VARCHAR(64) NULL, reminder_time DATETIME NULL,
  join_person VARCHAR(1000) NULL, status VARCHAR(2) NULL, remark TEXT NULL,
  create_by VARCHAR(64) NULL, create_time DATETIME NULL, update_by VARCHAR(64) NULL, update_time DATETIME NULL
);
CREATE TABLE IF NOT EXISTS sys_files (
  id VARCHAR(32) PRIMARY KEY,
  file_name VARCHAR(255) NULL, url VARCHAR(1000) NULL, file_type VARCHAR(32) NULL, parent_id VARCHAR(32) NULL,
  iz_folder VARCHAR(2) NULL, iz_root_folder VARCHAR(2) NULL, file_size DOUBLE NULL, down_count INT NULL DEFAULT 0,
  read_count INT NULL DEFAULT 0, share_perms VARCHAR(8) NULL, enable_down VARCHAR(2) NULL, enable_updat VARCHAR(2) NULL,
  del_flag VARCHAR(2) NULL DEFAULT '0', tenant_id INT NULL, create_by VARCHAR(64) NULL, create_time DATETIME NULL,
  update_by VARCHAR(64) NULL, update_time DATETIME NULL
);
CREATE INDEX IF NOT EXISTS idx_sys_files_parent ON sys_files (parent_id);
CREATE TABLE IF NOT EXISTS sys_files_auth (
  id VARCHAR(32) PRIMARY KEY,
  file_id VARCHAR(32) NULL, user_id VARCHAR(32) NULL, authority VARCHAR(16) NULL, create_time DATETIME NULL
);
CREATE INDEX IF NOT EXISTS idx_sys_files_auth ON sys_files_auth (file_id, user_id);
CREATE TABLE IF NOT EXISTS sys_files_operate (
  id VARCHAR(32) PRIMARY KEY,
  file_id VARCHAR(32) NULL, user_id VARCHAR(32) NULL, operate_type VARCHAR(16) NULL, iz_star VARCHAR(2) NULL,
  create_time DATETIME NULL
);
CREATE INDEX IF NOT EXISTS idx_sys_files_operate ON sys_files_operate (file_id, user_id);
CREATE TABLE IF NOT EXISTS eoa_file (
  id VARCHAR(32) PRIMARY KEY,
  title VARCHAR(255) NULL, parent_id VARCHAR(32) NULL, is_folder VARCHAR(2) NULL, doc_type VARCHAR(32) NULL,
  doc_size BIGINT NULL, doc_extension VARCHAR(32) NULL, doc_url VARCHAR(1000) NULL, post_code VARCHAR(255) NULL,
  auth_user_ids TEXT NULL, auth_role_ids TEXT NULL, auth_depart_ids TEXT NULL, down_count INT NULL, read_count INT NULL,
  create_by VARCHAR(64) NULL, create_time DATETIME NULL, update_by VARCHAR(64) NULL, update_time DATETIME NULL
);
CREATE INDEX IF NOT EXISTS idx_eoa_file_parent ON eoa_file (parent_id);
CREATE TABLE IF NOT EXISTS eoa_file_log (
  id VARCHAR(32) PRIMARY KEY,
  doc_id VARCHAR(32) NULL, user_id VARCHAR(32) NULL, operate_type VARCHAR(2) NULL, user_ip VARCHAR(64) NULL,
  operate_time DATETIME NULL
);
CREATE INDEX IF NOT EXISTS idx_eoa_file_log ON eoa_file_log (doc_id);
