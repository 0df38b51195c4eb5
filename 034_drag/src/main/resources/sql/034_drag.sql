-- 034_drag: the share links of the dashboard pages (OnlDragShare; plain form, SQLite takes it too)
CREATE TABLE IF NOT EXISTS onl_drag_share (
  id varchar(64) NOT NULL,
  drag_id varchar(64) DEFAULT NULL,
  preview_url varchar(1000) DEFAULT NULL,
  preview_lock varchar(4) DEFAULT NULL,
  last_update_time datetime DEFAULT NULL,
  term_of_validity varchar(10) DEFAULT NULL,
  status varchar(10) DEFAULT NULL,
  preview_lock_status varchar(10) DEFAULT NULL,
  share_token varchar(64) DEFAULT NULL,
  PRIMARY KEY (id)
);
