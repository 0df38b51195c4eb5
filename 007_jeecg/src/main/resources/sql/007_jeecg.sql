-- 007_jeecg: app versions to upgrade to, and import templates
CREATE TABLE IF NOT EXISTS tab_app_upgrade (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  platform VARCHAR(32) NULL,
  product VARCHAR(100) NULL,
  app_type VARCHAR(32) NULL,
  app_name VARCHAR(100) NULL,
  app_version VARCHAR(32) NULL,
  apk_url VARCHAR(500) NULL,
  force_upgrade VARCHAR(1) NULL,
  create_time DATETIME NULL
);
CREATE TABLE IF NOT EXISTS tab_sys_template (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  template_type VARCHAR(64) NOT NULL,
  template_url VARCHAR(500) NULL
);
CREATE TABLE IF NOT EXISTS sys_settings (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  content TEXT NULL,
  update_by VARCHAR(100) NULL,
  update_time DATETIME NULL
);

-- the face and fingerprint libraries of the terminals, and the system settings
CREATE TABLE IF NOT EXISTS face_database (
  ID VARCHAR(64) NOT NULL PRIMARY KEY,
  DZ VARCHAR(500) NULL, -- 照片地址
  FEATURE_VALUE TEXT NULL, -- 特征值
  UPDATE_USER VARCHAR(100) NULL,
  UPDATE_TIME DATETIME NULL,
  CREATE_USER VARCHAR(100) NULL,
  CREATE_TIME DATETIME NULL
);

CREATE TABLE IF NOT EXISTS finger_database (
  ID VARCHAR(64) NOT NULL PRIMARY KEY,
  FEATURE_VALUE TEXT NULL, -- 特征值
  FINGER_NUM INT NULL, -- 手指编号 1-10
  VERSION BIGINT NULL,
  IS_DELETE INT NULL,
  UPDATE_USER VARCHAR(100) NULL,
  UPDATE_TIME DATETIME NULL,
  CREATE_USER VARCHAR(100) NULL,
  CREATE_TIME DATETIME NULL
);

CREATE TABLE IF NOT EXISTS sys_config (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  param_code VARCHAR(100) NOT NULL UNIQUE,
  param_value VARCHAR(2000) NULL
);

-- users' terminal log-ins (face 1, fingerprint 2, IC card 3) and the feature ids they are bound to
CREATE TABLE IF NOT EXISTS terminal_login (
  S_ID VARCHAR(64) NOT NULL PRIMARY KEY,
  USER_NAME VARCHAR(100) NULL,
  LOGIN_TYPE VARCHAR(2) NULL,
  FEATURE_ID VARCHAR(64) NULL,
  S_CREATE_USER VARCHAR(100) NULL,
  S_UPDATE_USER VARCHAR(100) NULL,
  DT_CREATE_TIME DATETIME NULL,
  DT_UPDATE_TIME DATETIME NULL
);
CREATE INDEX IF NOT EXISTS idx_terminal_login_feature ON terminal_login (FEATURE_ID);

-- the behaviour records that /sys/test/permission reads under the user's data rule (department by
-- SYS_ORG_CODE), the objects and their cases' handlers that the rule's object scope reads
CREATE TABLE IF NOT EXISTS tab_xkzd_xwjl (
  ID VARCHAR(32) NOT NULL PRIMARY KEY,
  DXBH VARCHAR(64) NULL, -- 对象编号
  SYS_ORG_CODE VARCHAR(64) NULL,
  CREATE_USER VARCHAR(100) NULL
);
CREATE TABLE IF NOT EXISTS tab_xkzd_dxxx (
  ID VARCHAR(32) NOT NULL PRIMARY KEY,
  DXBH VARCHAR(64) NULL, -- 对象编号
  AJID VARCHAR(32) NULL -- 案件
);
CREATE TABLE IF NOT EXISTS tab_zhlz_tyyw_ajry (
  ID VARCHAR(32) NOT NULL PRIMARY KEY,
  AJID VARCHAR(32) NULL,
  BARYBH VARCHAR(100) NULL -- 办案人员 (user name)
);

-- the objects' requests run through processes (xkzd/zhkh process listeners)
ALTER TABLE tab_xkzd_dxxx ADD COLUMN IF NOT EXISTS FJID VARCHAR(32) NULL;
CREATE TABLE IF NOT EXISTS tab_xkzd_zdsbxx (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  sbbh VARCHAR(64) NULL
);
CREATE TABLE IF NOT EXISTS tab_xkzd_wcjysq (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  biz_status VARCHAR(10) NULL
);
CREATE TABLE IF NOT EXISTS tab_xkzd_flw (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  biz_id VARCHAR(32) NULL,
  biz_type VARCHAR(10) NULL,
  biz_status VARCHAR(10) NULL,
  flow_code VARCHAR(100) NULL,
  process_inst_id VARCHAR(64) NULL,
  sqrbh VARCHAR(100) NULL,
  sqrmc VARCHAR(100) NULL,
  shjs VARCHAR(100) NULL,
  dt_update_time DATETIME NULL,
  cur_task_id VARCHAR(64) NULL,
  cur_task_name VARCHAR(200) NULL,
  cur_task_state VARCHAR(50) NULL,
  cur_task_assignee VARCHAR(100) NULL
);
CREATE TABLE IF NOT EXISTS tab_zhkh_xqpz (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  xqlx VARCHAR(32) NULL
);
CREATE TABLE IF NOT EXISTS tab_zhkh_dxxq (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  xqpzid VARCHAR(32) NULL,
  shdw VARCHAR(64) NULL,
  flow_code VARCHAR(100) NULL,
  process_inst_id VARCHAR(64) NULL,
  bpm_status VARCHAR(10) NULL,
  shzt VARCHAR(10) NULL,
  shsj DATETIME NULL,
  cur_role_code VARCHAR(100) NULL,
  update_time DATETIME NULL,
  cur_task_id VARCHAR(64) NULL,
  cur_task_name VARCHAR(200) NULL,
  cur_task_state VARCHAR(50) NULL,
  cur_task_assignee VARCHAR(100) NULL
);
