-- The shared base's tables: the operation log written by @AutoLog and BaseCommonService.
CREATE TABLE IF NOT EXISTS sys_log (
  id varchar(32) NOT NULL,
  log_type int DEFAULT NULL, -- 1 log-in, 2 operation
  log_content varchar(1000) DEFAULT NULL,
  operate_type int DEFAULT NULL, -- 1 query, 2 add, 3 edit, 4 delete, 5 import, 6 export
  userid varchar(32) DEFAULT NULL,
  username varchar(100) DEFAULT NULL,
  ip varchar(100) DEFAULT NULL,
  method varchar(500) DEFAULT NULL,
  request_url varchar(255) DEFAULT NULL,
  request_param longtext DEFAULT NULL,
  request_type varchar(10) DEFAULT NULL,
  cost_time bigint DEFAULT NULL,
  create_by varchar(32) DEFAULT NULL,
  create_time datetime DEFAULT NULL,
  PRIMARY KEY (id)
);
CREATE INDEX IF NOT EXISTS idx_sys_log_type_time ON sys_log (log_type, create_time);
