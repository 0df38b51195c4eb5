-- 032_drag: the big screens' icon library (JimuReportIconLib; plain form, SQLite takes it too)
CREATE TABLE IF NOT EXISTS jimu_report_icon_lib (
  id varchar(64) NOT NULL,
  name varchar(100) DEFAULT NULL,
  type varchar(32) DEFAULT NULL,
  img_url varchar(1000) DEFAULT NULL,
  create_by varchar(50) DEFAULT NULL,
  create_time datetime DEFAULT NULL,
  tenant_id int DEFAULT NULL,
  PRIMARY KEY (id)
);
