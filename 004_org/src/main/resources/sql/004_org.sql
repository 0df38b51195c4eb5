-- 004_org: the process module's tables that this part holds

-- process expressions (ExtActExpression)
CREATE TABLE IF NOT EXISTS ext_act_expression (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  name VARCHAR(200) NULL,
  expression VARCHAR(1000) NULL,
  create_by VARCHAR(100) NULL,
  create_time DATETIME NULL,
  update_by VARCHAR(100) NULL,
  update_time DATETIME NULL
);
