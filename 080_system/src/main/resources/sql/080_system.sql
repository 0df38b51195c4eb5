-- 080_system: IP addresses allowed to sign in
CREATE TABLE IF NOT EXISTS sys_valid_ip (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  ip VARCHAR(64) NOT NULL,
  username VARCHAR(100) NULL,
  CONSTRAINT uk_sys_valid_ip_ip UNIQUE (ip)
);
