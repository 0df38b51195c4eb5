-- 023_modules: the operation log (SysCommonFlow)
CREATE TABLE IF NOT EXISTS sys_common_flow (
  s_id VARCHAR(32) NOT NULL PRIMARY KEY,
  work_place_id VARCHAR(64) NULL,
  work_place_name VARCHAR(200) NULL,
  work_unit_id VARCHAR(64) NULL,
  work_unit_name VARCHAR(200) NULL,
  ip VARCHAR(64) NULL,
  operate_type VARCHAR(50) NULL,
  log_content VARCHAR(2000) NULL,
  log_source VARCHAR(50) NULL,
  unit_module VARCHAR(100) NULL,
  unit_menu VARCHAR(200) NULL,
  remarks VARCHAR(1000) NULL,
  create_user_id VARCHAR(100) NULL,
  create_user_name VARCHAR(100) NULL,
  create_time DATETIME NULL
);
CREATE INDEX IF NOT EXISTS idx_sys_common_flow_time ON sys_common_flow (create_time);

-- rectification cases (TabZfjdZgdbProc): the current task of each, kept by ZgdbTaskListener
CREATE TABLE IF NOT EXISTS tab_zfjd_zgdb_proc (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  tzsj DATETIME NULL,
  dbsj DATETIME NULL,
  hcfksj DATETIME NULL,
  zgfksj DATETIME NULL,
  fksj DATETIME NULL,
  cur_task_id VARCHAR(64) NULL,
  cur_task_name VARCHAR(200) NULL,
  cur_task_state VARCHAR(50) NULL,
  cur_task_assignee VARCHAR(100) NULL
);
ALTER TABLE tab_zfjd_zgdb_proc ADD COLUMN IF NOT EXISTS asjbh VARCHAR(64) NULL;
ALTER TABLE tab_zfjd_zgdb_proc ADD COLUMN IF NOT EXISTS asjlx VARCHAR(64) NULL;
ALTER TABLE tab_zfjd_zgdb_proc ADD COLUMN IF NOT EXISTS asjnr VARCHAR(2000) NULL;
ALTER TABLE tab_zfjd_zgdb_proc ADD COLUMN IF NOT EXISTS dblx VARCHAR(32) NULL;
ALTER TABLE tab_zfjd_zgdb_proc ADD COLUMN IF NOT EXISTS wtbh VARCHAR(64) NULL;
ALTER TABLE tab_zfjd_zgdb_proc ADD COLUMN IF NOT EXISTS wtmc VARCHAR(200) NULL;
ALTER TABLE tab_zfjd_zgdb_proc ADD COLUMN IF NOT EXISTS wtms VARCHAR(2000) NULL;
ALTER TABLE tab_zfjd_zgdb_proc ADD COLUMN IF NOT EXISTS wgyj VARCHAR(2000) NULL;
ALTER TABLE tab_zfjd_zgdb_proc ADD COLUMN IF NOT EXISTS color VARCHAR(32) NULL;
ALTER TABLE tab_zfjd_zgdb_proc ADD COLUMN IF NOT EXISTS xflx VARCHAR(32) NULL;
ALTER TABLE tab_zfjd_zgdb_proc ADD COLUMN IF NOT EXISTS zrdwbh VARCHAR(64) NULL;
ALTER TABLE tab_zfjd_zgdb_proc ADD COLUMN IF NOT EXISTS zrdwmc VARCHAR(200) NULL;
ALTER TABLE tab_zfjd_zgdb_proc ADD COLUMN IF NOT EXISTS zrdwcj INT NULL;
ALTER TABLE tab_zfjd_zgdb_proc ADD COLUMN IF NOT EXISTS xfdwbh VARCHAR(64) NULL;
ALTER TABLE tab_zfjd_zgdb_proc ADD COLUMN IF NOT EXISTS xfdwmc VARCHAR(200) NULL;
ALTER TABLE tab_zfjd_zgdb_proc ADD COLUMN IF NOT EXISTS xfdwcj INT NULL;
ALTER TABLE tab_zfjd_zgdb_proc ADD COLUMN IF NOT EXISTS shdwbh VARCHAR(64) NULL;
ALTER TABLE tab_zfjd_zgdb_proc ADD COLUMN IF NOT EXISTS shdwmc VARCHAR(200) NULL;
ALTER TABLE tab_zfjd_zgdb_proc ADD COLUMN IF NOT EXISTS shdwcj INT NULL;
ALTER TABLE tab_zfjd_zgdb_proc ADD COLUMN IF NOT EXISTS dbdbh VARCHAR(100) NULL;
ALTER TABLE tab_zfjd_zgdb_proc ADD COLUMN IF NOT EXISTS tzsbh VARCHAR(100) NULL;
ALTER TABLE tab_zfjd_zgdb_proc ADD COLUMN IF NOT EXISTS fkqx INT NULL;
ALTER TABLE tab_zfjd_zgdb_proc ADD COLUMN IF NOT EXISTS zgqx INT NULL;
ALTER TABLE tab_zfjd_zgdb_proc ADD COLUMN IF NOT EXISTS fkqxsj DATETIME NULL;
ALTER TABLE tab_zfjd_zgdb_proc ADD COLUMN IF NOT EXISTS sffqzg INT NULL;
ALTER TABLE tab_zfjd_zgdb_proc ADD COLUMN IF NOT EXISTS xfsj DATETIME NULL;
ALTER TABLE tab_zfjd_zgdb_proc ADD COLUMN IF NOT EXISTS process_inst_id VARCHAR(64) NULL;
ALTER TABLE tab_zfjd_zgdb_proc ADD COLUMN IF NOT EXISTS create_by VARCHAR(100) NULL;
-- the case's responsible persons (TabZfjdZgdbZrr), rows of one case by proc_id
CREATE TABLE IF NOT EXISTS tab_zfjd_zgdb_zrr (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  proc_id VARCHAR(32) NULL
);

-- file requests (TabAgxtSqlcProc): their approval status and current task (AgxtTaskListener)
CREATE TABLE IF NOT EXISTS tab_agxt_djlc (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  process_inst_id VARCHAR(64) NULL,
  bpm_type VARCHAR(10) NULL,
  sq_bpm_status VARCHAR(10) NULL,
  gllc VARCHAR(64) NULL,
  sqrbh VARCHAR(100) NULL,
  cur_task_id VARCHAR(64) NULL,
  cur_task_name VARCHAR(200) NULL,
  cur_task_state VARCHAR(50) NULL,
  cur_task_assignee VARCHAR(100) NULL,
  update_by VARCHAR(100) NULL,
  update_time DATETIME NULL
);
CREATE INDEX IF NOT EXISTS idx_tab_agxt_djlc_proc ON tab_agxt_djlc (process_inst_id);
ALTER TABLE tab_agxt_djlc ADD COLUMN IF NOT EXISTS sqrmc VARCHAR(100) NULL;
ALTER TABLE tab_agxt_djlc ADD COLUMN IF NOT EXISTS sq_role VARCHAR(100) NULL;
ALTER TABLE tab_agxt_djlc ADD COLUMN IF NOT EXISTS sqdwbh VARCHAR(64) NULL;
ALTER TABLE tab_agxt_djlc ADD COLUMN IF NOT EXISTS sqdwmc VARCHAR(200) NULL;
ALTER TABLE tab_agxt_djlc ADD COLUMN IF NOT EXISTS sqdwcj INT NULL;
ALTER TABLE tab_agxt_djlc ADD COLUMN IF NOT EXISTS shdwbh VARCHAR(64) NULL;
ALTER TABLE tab_agxt_djlc ADD COLUMN IF NOT EXISTS shdwmc VARCHAR(200) NULL;
ALTER TABLE tab_agxt_djlc ADD COLUMN IF NOT EXISTS shdwcj INT NULL;
ALTER TABLE tab_agxt_djlc ADD COLUMN IF NOT EXISTS shrjs VARCHAR(100) NULL;

-- case files registered for a request (their GLLC names the request's process)
CREATE TABLE IF NOT EXISTS tab_agxt_anjuandj (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  djh VARCHAR(64) NULL,
  gllc VARCHAR(64) NULL
);

-- supervision documents (DdglDdlc): their approval status, reviewer role and current task (DdzhProcListener, DdzhTaskListener)
CREATE TABLE IF NOT EXISTS tab_szpt_ddgl_ddlc (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  process_inst_id VARCHAR(64) NULL,
  sq_bpm_status VARCHAR(10) NULL,
  sqrbh VARCHAR(64) NULL,
  sqrmc VARCHAR(100) NULL,
  sqdwmc VARCHAR(200) NULL,
  bpm_type VARCHAR(10) NULL,
  glyw VARCHAR(64) NULL,
  shrjs VARCHAR(50) NULL,
  wjsj DATETIME NULL,
  gllc VARCHAR(64) NULL,
  cur_task_id VARCHAR(64) NULL,
  cur_task_name VARCHAR(200) NULL,
  cur_task_state VARCHAR(50) NULL,
  cur_task_assignee VARCHAR(100) NULL,
  update_by VARCHAR(100) NULL,
  update_time DATETIME NULL
);
CREATE INDEX IF NOT EXISTS idx_tab_szpt_ddgl_ddlc_proc ON tab_szpt_ddgl_ddlc (process_inst_id);

CREATE TABLE IF NOT EXISTS tab_szpt_notification (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  proc_id VARCHAR(64) NULL,
  jsh VARCHAR(100) NULL,
  jqh VARCHAR(100) NULL,
  xyrbh VARCHAR(100) NULL,
  xm VARCHAR(100) NULL,
  conent VARCHAR(500) NULL,
  cs_id VARCHAR(64) NULL,
  user_id VARCHAR(32) NULL,
  is_transact VARCHAR(2) NULL,
  send_time DATETIME NULL,
  create_time DATETIME NULL
);
