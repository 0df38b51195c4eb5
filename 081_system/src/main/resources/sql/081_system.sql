-- 081_system: the record of each WeChat Work sync run
CREATE TABLE IF NOT EXISTS datatb (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  state VARCHAR(2) NULL, -- 0 = every save done, 1 = some failed
  type VARCHAR(32) NULL,
  type_go VARCHAR(32) NULL,
  date DATETIME NULL,
  time VARCHAR(32) NULL -- run time, seconds
);
