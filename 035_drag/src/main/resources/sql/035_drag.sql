-- 035_drag: the dashboards' aggregation tables (OnlDragTableRelation)
CREATE TABLE IF NOT EXISTS onl_drag_table_relation (
  id varchar(64) NOT NULL,
  aggregation_name varchar(100) DEFAULT NULL,
  aggregation_desc varchar(500) DEFAULT NULL,
  relation_forms text,
  filter_condition text,
  header_fields text,
  calculate_fields text,
  validate_info text,
  del_flag int DEFAULT 0,
  low_app_id varchar(64) DEFAULT NULL,
  tenant_id int DEFAULT NULL,
  create_by varchar(50) DEFAULT NULL,
  create_time datetime DEFAULT NULL,
  update_by varchar(50) DEFAULT NULL,
  update_time datetime DEFAULT NULL,
  PRIMARY KEY (id)
);
