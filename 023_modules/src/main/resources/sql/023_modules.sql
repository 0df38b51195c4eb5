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
