-- 022_modules: process designs (ExtActProcess); read by the low-code apps (075) and the
-- membership usage counts (077)
CREATE TABLE IF NOT EXISTS ext_act_process (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  start_type VARCHAR(32) NULL,
  process_type VARCHAR(32) NULL,
  process_key VARCHAR(100) NULL,
  process_name VARCHAR(200) NULL,
  process_status INT NULL,
  process_deploy_time DATETIME NULL,
  process_xml_path VARCHAR(500) NULL,
  process_xml LONGBLOB NULL,
  pc_icon VARCHAR(500) NULL,
  app_icon VARCHAR(500) NULL,
  note VARCHAR(500) NULL,
  create_by VARCHAR(100) NULL,
  create_time DATETIME NULL,
  update_time DATETIME NULL,
  update_by VARCHAR(100) NULL,
  urge_status VARCHAR(10) NULL,
  back_status VARCHAR(10) NULL,
  graphic_status VARCHAR(10) NULL,
  auto_submit_status VARCHAR(10) NULL,
  notify_way VARCHAR(100) NULL,
  run_concurrent_mode VARCHAR(10) NULL,
  trigger_other_process VARCHAR(10) NULL,
  error_notice_user_ids VARCHAR(1000) NULL,
  error_notice_repeat VARCHAR(10) NULL,
  process_json LONGTEXT NULL,
  low_app_id VARCHAR(32) NULL,
  tenant_id INT NULL,
  open_status INT NULL,
  iz_supervise INT NULL,
  update_count INT NULL
);

CREATE TABLE IF NOT EXISTS ext_act_process_form (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  process_id VARCHAR(32) NULL,
  relation_code VARCHAR(100) NULL,
  form_table_name VARCHAR(100) NULL,
  form_type VARCHAR(10) NULL,
  title_exp VARCHAR(500) NULL,
  form_deal_style VARCHAR(50) NULL,
  flow_status_col VARCHAR(50) NULL,
  trigger_action VARCHAR(100) NULL,
  start_signal_name VARCHAR(200) NULL,
  low_app_id VARCHAR(32) NULL
);
-- the forms' mapper names the table in upper case; MariaDB here compares table names case-sensitively
CREATE OR REPLACE VIEW EXT_ACT_PROCESS_FORM AS SELECT * FROM ext_act_process_form;

CREATE TABLE IF NOT EXISTS ext_act_process_node (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  process_id VARCHAR(32) NULL,
  process_node_code VARCHAR(100) NULL,
  process_node_name VARCHAR(200) NULL,
  node_config_json LONGTEXT NULL,
  model_and_view VARCHAR(500) NULL,
  model_and_view_mobile VARCHAR(500) NULL,
  form_edit_status VARCHAR(10) NULL,
  transfer_status VARCHAR(10) NULL,
  selnext_user_status VARCHAR(10) NULL,
  reject_status VARCHAR(10) NULL,
  cc_status VARCHAR(10) NULL,
  msg_status VARCHAR(10) NULL,
  add_sign_status VARCHAR(10) NULL,
  allow_counter_sign_add_user VARCHAR(10) NULL,
  node_timeout INT NULL
);

CREATE TABLE IF NOT EXISTS ext_act_process_node_deploy (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  process_id VARCHAR(32) NULL,
  deployment_id VARCHAR(64) NULL,
  process_node_code VARCHAR(100) NULL,
  process_node_name VARCHAR(200) NULL,
  node_config_json LONGTEXT NULL
);

CREATE TABLE IF NOT EXISTS ext_act_process_monitor_user (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  process_id VARCHAR(32) NULL,
  user_id VARCHAR(32) NULL,
  create_by VARCHAR(100) NULL,
  create_time DATETIME NULL,
  update_by VARCHAR(100) NULL,
  update_time DATETIME NULL,
  low_app_id VARCHAR(32) NULL,
  tenant_id INT NULL
);

CREATE TABLE IF NOT EXISTS ext_act_flow_data (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  process_key VARCHAR(100) NULL,
  process_inst_id VARCHAR(64) NULL,
  relation_code VARCHAR(100) NULL,
  form_table_name VARCHAR(100) NULL,
  form_data_id VARCHAR(64) NULL,
  bpm_status_field VARCHAR(50) NULL,
  bpm_status VARCHAR(10) NULL
);

-- approval attachments of a process log entry (ExtActBpmFile)
CREATE TABLE IF NOT EXISTS ext_act_bpm_file (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  bpm_log_id VARCHAR(32) NULL,
  file_name VARCHAR(200) NULL,
  file_path VARCHAR(500) NULL,
  file_size VARCHAR(50) NULL
);
CREATE INDEX IF NOT EXISTS idx_ext_act_bpm_file_log ON ext_act_bpm_file (bpm_log_id);

-- process logs (ExtActBpmLog): who did what on which task of a process instance
CREATE TABLE IF NOT EXISTS ext_act_bpm_log (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  business_key VARCHAR(100) NULL,
  proc_inst_id VARCHAR(64) NULL,
  proc_name VARCHAR(200) NULL,
  task_id VARCHAR(64) NULL,
  task_def_key VARCHAR(100) NULL,
  task_name VARCHAR(200) NULL,
  op_user_id VARCHAR(100) NULL,
  op_user_name VARCHAR(100) NULL,
  op_time DATETIME NULL,
  op_type VARCHAR(50) NULL,
  op_status VARCHAR(50) NULL,
  remarks TEXT NULL,
  private_task_id VARCHAR(100) NULL,
  private_task_users VARCHAR(1000) NULL,
  private_type VARCHAR(50) NULL,
  private_handle_timeout INT NULL
);
CREATE INDEX IF NOT EXISTS idx_ext_act_bpm_log_proc ON ext_act_bpm_log (proc_inst_id);

-- tasks copied to users (ExtActTaskCc)
CREATE TABLE IF NOT EXISTS ext_act_task_cc (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  proc_def_id VARCHAR(100) NULL,
  proc_inst_id VARCHAR(64) NULL,
  execution_id VARCHAR(64) NULL,
  task_def_key VARCHAR(100) NULL,
  task_id VARCHAR(64) NULL,
  task_name VARCHAR(200) NULL,
  from_user_name VARCHAR(100) NULL,
  cc_user_name VARCHAR(100) NULL,
  cc_config_id VARCHAR(32) NULL,
  remarks VARCHAR(1000) NULL,
  read_flag INT NULL,
  iz_agent INT NULL
);
CREATE INDEX IF NOT EXISTS idx_ext_act_task_cc_proc ON ext_act_task_cc (proc_inst_id);

-- a task's copy settings (ExtActCcConfig)
CREATE TABLE IF NOT EXISTS ext_act_cc_config (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  task_id VARCHAR(64) NULL,
  form_data_id VARCHAR(64) NULL,
  process_inst_id VARCHAR(64) NULL,
  process_name VARCHAR(200) NULL,
  node_name VARCHAR(200) NULL,
  form_type VARCHAR(50) NULL,
  form_table_name VARCHAR(100) NULL,
  notify_type VARCHAR(50) NULL,
  notify_person VARCHAR(1000) NULL,
  remarks VARCHAR(1000) NULL,
  status VARCHAR(10) NULL,
  create_by VARCHAR(100) NULL,
  create_time DATETIME NULL,
  update_by VARCHAR(100) NULL,
  update_time DATETIME NULL,
  sys_org_code VARCHAR(64) NULL,
  sys_company_code VARCHAR(64) NULL,
  low_app_id VARCHAR(32) NULL,
  tenant_id INT NULL
);
CREATE INDEX IF NOT EXISTS idx_ext_act_cc_config_task ON ext_act_cc_config (task_id);

-- a process design's node rights on form fields and buttons (ExtActProcessNodePermission); 075's
-- app export reads the same table, so the columns are added where its shorter table came first
CREATE TABLE IF NOT EXISTS ext_act_process_node_auth (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  process_id VARCHAR(32) NULL,
  form_biz_code VARCHAR(100) NULL,
  create_time DATETIME NULL
);
ALTER TABLE ext_act_process_node_auth ADD COLUMN IF NOT EXISTS process_node_code VARCHAR(100) NULL;
ALTER TABLE ext_act_process_node_auth ADD COLUMN IF NOT EXISTS rule_code VARCHAR(100) NULL;
ALTER TABLE ext_act_process_node_auth ADD COLUMN IF NOT EXISTS rule_name VARCHAR(200) NULL;
ALTER TABLE ext_act_process_node_auth ADD COLUMN IF NOT EXISTS rule_type VARCHAR(10) NULL;
ALTER TABLE ext_act_process_node_auth ADD COLUMN IF NOT EXISTS desform_com_key VARCHAR(100) NULL;
ALTER TABLE ext_act_process_node_auth ADD COLUMN IF NOT EXISTS status VARCHAR(10) NULL;
ALTER TABLE ext_act_process_node_auth ADD COLUMN IF NOT EXISTS create_by VARCHAR(100) NULL;
ALTER TABLE ext_act_process_node_auth ADD COLUMN IF NOT EXISTS update_by VARCHAR(100) NULL;
ALTER TABLE ext_act_process_node_auth ADD COLUMN IF NOT EXISTS update_time DATETIME NULL;
CREATE UNIQUE INDEX IF NOT EXISTS uk_eapna_pid_nodecode_rulecode ON ext_act_process_node_auth (process_id, process_node_code, rule_code);

-- form designer records started (or kept as drafts) on a process (ExtActDesignFlowData)
CREATE TABLE IF NOT EXISTS ext_act_design_flow_data (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  flow_code VARCHAR(100) NULL,
  desform_code VARCHAR(100) NULL,
  desform_data_id VARCHAR(64) NULL,
  table_name VARCHAR(100) NULL,
  title_exp VARCHAR(500) NULL,
  bpm_title VARCHAR(500) NULL,
  bpm_status VARCHAR(10) NULL,
  create_by VARCHAR(100) NULL,
  create_time DATETIME NULL,
  update_by VARCHAR(100) NULL,
  update_time DATETIME NULL
);

-- reminders sent to the assignees of a running process's tasks (ExtActTaskNotification)
CREATE TABLE IF NOT EXISTS ext_act_task_notification (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  proc_inst_id VARCHAR(64) NULL,
  proc_name VARCHAR(200) NULL,
  task_id VARCHAR(64) NULL,
  task_name VARCHAR(200) NULL,
  task_assignee VARCHAR(100) NULL,
  notify_type VARCHAR(20) NULL,
  remarks VARCHAR(500) NULL,
  op_time DATETIME NULL,
  create_by VARCHAR(100) NULL,
  create_time DATETIME NULL
);
