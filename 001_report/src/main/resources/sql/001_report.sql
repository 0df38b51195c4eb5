CREATE TABLE IF NOT EXISTS center_report (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  platform_type VARCHAR(8),
  business_type INT,
  content TEXT,
  create_time DATETIME,
  delete_flag INT DEFAULT 0
);
