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
