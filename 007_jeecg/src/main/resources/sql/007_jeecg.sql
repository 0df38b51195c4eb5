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
