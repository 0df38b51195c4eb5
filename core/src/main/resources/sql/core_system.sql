-- The system tables of the log-in and the system API (ISysBaseAPI), with their seed rows:
-- one admin user in one department and role, and the dictionaries the parts' @Dict fields name.

CREATE TABLE IF NOT EXISTS sys_user (
  id varchar(32) NOT NULL PRIMARY KEY,
  username varchar(100) NOT NULL,
  realname varchar(100) DEFAULT NULL,
  password varchar(255) DEFAULT NULL,
  salt varchar(45) DEFAULT NULL,
  nickname varchar(100) DEFAULT NULL,
  avatar varchar(255) DEFAULT NULL,
  birthday datetime DEFAULT NULL,
  sex int DEFAULT NULL,
  email varchar(100) DEFAULT NULL,
  phone varchar(45) DEFAULT NULL,
  telephone varchar(45) DEFAULT NULL,
  org_code varchar(64) DEFAULT NULL,
  status int DEFAULT 1,
  del_flag int DEFAULT 0,
  activiti_sync varchar(6) DEFAULT NULL,
  user_identity int DEFAULT 1,
  depart_ids varchar(1000) DEFAULT NULL,
  post varchar(100) DEFAULT NULL,
  work_no varchar(100) DEFAULT NULL,
  card_no varchar(100) DEFAULT NULL,
  eg_name varchar(100) DEFAULT NULL,
  rel_tenant_ids varchar(100) DEFAULT NULL,
  client_id varchar(64) DEFAULT NULL,
  main_dep_post_id varchar(100) DEFAULT NULL,
  position_select varchar(10) DEFAULT NULL,
  pinyin varchar(200) DEFAULT NULL,
  pinyin_first varchar(100) DEFAULT NULL,
  pinyin_first_letter varchar(10) DEFAULT NULL,
  work_group varchar(32) DEFAULT NULL,
  type int DEFAULT NULL,
  auth_flag int DEFAULT NULL,
  auth_time datetime DEFAULT NULL,
  money decimal(12,2) DEFAULT NULL,
  companys varchar(1000) DEFAULT NULL,
  create_by varchar(32) DEFAULT NULL,
  create_time datetime DEFAULT NULL,
  update_by varchar(32) DEFAULT NULL,
  update_time datetime DEFAULT NULL,
  CONSTRAINT uk_sys_user_username UNIQUE (username)
);

CREATE TABLE IF NOT EXISTS sys_depart (
  id varchar(32) NOT NULL PRIMARY KEY,
  parent_id varchar(32) DEFAULT NULL,
  depart_name varchar(100) NOT NULL,
  depart_name_en varchar(500) DEFAULT NULL,
  depart_name_abbr varchar(100) DEFAULT NULL,
  depart_code varchar(64) DEFAULT NULL,
  depart_order int DEFAULT 0,
  level int DEFAULT NULL,
  org_category varchar(10) DEFAULT NULL,
  org_type varchar(10) DEFAULT NULL,
  org_code varchar(64) NOT NULL,
  company_identification_bit varchar(32) DEFAULT NULL,
  memo varchar(500) DEFAULT NULL,
  del_flag varchar(1) DEFAULT '0',
  create_time datetime DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS sys_user_depart (
  id varchar(32) NOT NULL PRIMARY KEY,
  user_id varchar(32) NOT NULL,
  dep_id varchar(32) NOT NULL
);

CREATE TABLE IF NOT EXISTS sys_role (
  id varchar(32) NOT NULL PRIMARY KEY,
  role_name varchar(200) DEFAULT NULL,
  role_code varchar(100) NOT NULL,
  description varchar(255) DEFAULT NULL,
  is_edit varchar(1) DEFAULT NULL,
  create_time datetime DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS sys_user_role (
  id varchar(32) NOT NULL PRIMARY KEY,
  user_id varchar(32) NOT NULL,
  role_id varchar(32) NOT NULL
);

CREATE TABLE IF NOT EXISTS sys_permission (
  id varchar(32) NOT NULL PRIMARY KEY,
  parent_id varchar(32) DEFAULT NULL,
  name varchar(100) DEFAULT NULL,
  url varchar(255) DEFAULT NULL,
  perms varchar(1000) DEFAULT NULL,
  menu_type int DEFAULT NULL,
  sort_no int DEFAULT 0
);

CREATE TABLE IF NOT EXISTS sys_role_permission (
  id varchar(32) NOT NULL PRIMARY KEY,
  role_id varchar(32) NOT NULL,
  permission_id varchar(32) NOT NULL
);

CREATE TABLE IF NOT EXISTS sys_position (
  id varchar(32) NOT NULL PRIMARY KEY,
  code varchar(100) DEFAULT NULL,
  name varchar(100) DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS sys_user_dep_post (
  id varchar(32) NOT NULL PRIMARY KEY,
  user_id varchar(32) NOT NULL,
  dep_id varchar(32) DEFAULT NULL,
  position_id varchar(32) NOT NULL
);

CREATE TABLE IF NOT EXISTS sys_dict (
  id varchar(32) NOT NULL PRIMARY KEY,
  dict_name varchar(100) DEFAULT NULL,
  dict_code varchar(100) NOT NULL,
  description varchar(255) DEFAULT NULL,
  del_flag int DEFAULT 0,
  low_app_id varchar(32) DEFAULT NULL,
  tenant_id int DEFAULT 0,
  create_time datetime DEFAULT NULL,
  CONSTRAINT uk_sys_dict_code UNIQUE (dict_code)
);

CREATE TABLE IF NOT EXISTS sys_dict_item (
  id varchar(32) NOT NULL PRIMARY KEY,
  dict_id varchar(32) NOT NULL,
  item_text varchar(100) NOT NULL,
  item_value varchar(100) NOT NULL,
  description varchar(255) DEFAULT NULL,
  sort_order int DEFAULT 0,
  item_color varchar(10) DEFAULT NULL,
  status int DEFAULT 1,
  create_time datetime DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS sys_category (
  id varchar(32) NOT NULL PRIMARY KEY,
  pid varchar(32) DEFAULT NULL,
  name varchar(100) DEFAULT NULL,
  code varchar(100) DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS sys_area (
  code varchar(32) NOT NULL PRIMARY KEY,
  name varchar(100) NOT NULL,
  parent varchar(32) DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS sys_third_account (
  id varchar(32) NOT NULL PRIMARY KEY,
  sys_user_id varchar(32) NOT NULL,
  third_type varchar(50) NOT NULL,
  third_user_id varchar(100) DEFAULT NULL,
  third_user_uuid varchar(100) DEFAULT NULL,
  realname varchar(100) DEFAULT NULL,
  avatar varchar(255) DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS sys_message_template (
  id varchar(32) NOT NULL PRIMARY KEY,
  template_code varchar(100) NOT NULL,
  template_name varchar(100) DEFAULT NULL,
  template_content text,
  template_type varchar(10) DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS sys_announcement (
  id varchar(32) NOT NULL PRIMARY KEY,
  titile varchar(200) DEFAULT NULL,
  msg_content text,
  sender varchar(100) DEFAULT NULL,
  user_ids text,
  msg_category varchar(10) DEFAULT NULL,
  msg_type varchar(10) DEFAULT NULL,
  msg_abstract text,
  bus_type varchar(50) DEFAULT NULL,
  bus_id varchar(50) DEFAULT NULL,
  send_status varchar(10) DEFAULT NULL,
  send_time datetime DEFAULT NULL,
  create_by varchar(32) DEFAULT NULL,
  create_time datetime DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS sys_announcement_send (
  id varchar(32) NOT NULL PRIMARY KEY,
  annt_id varchar(32) NOT NULL,
  user_id varchar(32) NOT NULL,
  read_flag int DEFAULT 0,
  read_time datetime DEFAULT NULL,
  create_time datetime DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS sys_data_log (
  id varchar(32) NOT NULL PRIMARY KEY,
  data_table varchar(64) DEFAULT NULL,
  data_id varchar(32) DEFAULT NULL,
  data_content text,
  data_version int DEFAULT 1,
  type varchar(20) DEFAULT NULL,
  create_by varchar(32) DEFAULT NULL,
  create_name varchar(100) DEFAULT NULL,
  create_time datetime DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS sys_api_log (
  id varchar(32) NOT NULL PRIMARY KEY,
  api_code varchar(100) DEFAULT NULL,
  api_name varchar(100) DEFAULT NULL,
  api_url varchar(500) DEFAULT NULL,
  req_method varchar(10) DEFAULT NULL,
  req_type varchar(50) DEFAULT NULL,
  req_header text,
  req_body text,
  req_time datetime DEFAULT NULL,
  res_code varchar(20) DEFAULT NULL,
  res_body text,
  res_time datetime DEFAULT NULL
);

-- members: follows, likes, collections, favourites, comments, points, money
CREATE TABLE IF NOT EXISTS sys_user_follow (
  id varchar(32) NOT NULL PRIMARY KEY,
  user_id varchar(32) NOT NULL,
  follow_user_id varchar(32) NOT NULL,
  create_time datetime DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS sys_user_like (
  id varchar(32) NOT NULL PRIMARY KEY,
  user_id varchar(32) NOT NULL,
  type varchar(50) NOT NULL,
  object_id varchar(32) NOT NULL,
  create_time datetime DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS sys_user_collect (
  id varchar(32) NOT NULL PRIMARY KEY,
  user_id varchar(32) NOT NULL,
  type varchar(50) NOT NULL,
  object_id varchar(32) NOT NULL,
  create_time datetime DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS sys_favorite (
  id varchar(32) NOT NULL PRIMARY KEY,
  user_id varchar(32) NOT NULL,
  object_type varchar(50) DEFAULT NULL,
  object_id varchar(32) DEFAULT NULL,
  title varchar(200) DEFAULT NULL,
  image varchar(500) DEFAULT NULL,
  create_time datetime DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS sys_comment (
  id varchar(32) NOT NULL PRIMARY KEY,
  table_name varchar(100) NOT NULL,
  table_data_id varchar(32) NOT NULL,
  from_user_id varchar(32) DEFAULT NULL,
  comment_content text,
  create_time datetime DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS sys_user_point (
  id varchar(32) NOT NULL PRIMARY KEY,
  user_id varchar(32) NOT NULL,
  points int DEFAULT 0,
  flag int DEFAULT NULL,
  type int DEFAULT NULL,
  remark varchar(255) DEFAULT NULL,
  create_time datetime DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS sys_fee_record (
  id varchar(32) NOT NULL PRIMARY KEY,
  user_id varchar(32) NOT NULL,
  money decimal(12,2) DEFAULT NULL,
  real_money decimal(12,2) DEFAULT NULL,
  flag int DEFAULT NULL,
  type int DEFAULT NULL,
  remark varchar(255) DEFAULT NULL,
  happen_time datetime DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS sys_finance_item (
  id varchar(32) NOT NULL PRIMARY KEY,
  company_id varchar(32) DEFAULT NULL,
  item_code varchar(32) DEFAULT NULL,
  flag int DEFAULT NULL,
  money decimal(12,2) DEFAULT NULL,
  remark varchar(255) DEFAULT NULL,
  happen_time datetime DEFAULT NULL
);

-- columns added after the tables' first version (databases made before keep working)
ALTER TABLE sys_user ADD COLUMN IF NOT EXISTS card_no varchar(100) DEFAULT NULL, ADD COLUMN IF NOT EXISTS eg_name varchar(100) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS companys varchar(1000) DEFAULT NULL;
ALTER TABLE sys_depart ADD COLUMN IF NOT EXISTS depart_name_en varchar(500) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS company_identification_bit varchar(32) DEFAULT NULL, ADD COLUMN IF NOT EXISTS memo varchar(500) DEFAULT NULL;
ALTER TABLE sys_role ADD COLUMN IF NOT EXISTS is_edit varchar(1) DEFAULT NULL;
ALTER TABLE sys_dict_item ADD COLUMN IF NOT EXISTS item_color varchar(10) DEFAULT NULL;
ALTER TABLE sys_dict ADD COLUMN IF NOT EXISTS type int DEFAULT 0;

-- seed: the admin in the head office, with the admin role
INSERT INTO sys_depart (id, parent_id, depart_name, depart_code, depart_order, level, org_category, org_type, org_code, del_flag, create_time) SELECT 'a94efddb04f298e118aedfec2d0f6d7e', NULL, '总公司', 'A01', 0, 1, '1', '1', 'A01', '0', CURRENT_TIMESTAMP WHERE NOT EXISTS (SELECT 1 FROM sys_depart WHERE id = 'a94efddb04f298e118aedfec2d0f6d7e');
INSERT INTO sys_user (id, username, realname, password, salt, sex, email, phone, org_code, status, del_flag, activiti_sync, user_identity, depart_ids, rel_tenant_ids, create_by, create_time) SELECT 'e7c735f7039c22495ee101b1f4784407', 'admin', '管理员', 'cd2b6a68aa9475547c90bae8ea85948e', '297e7713', 1, 'admin@localhost', NULL, 'A01', 1, 0, '1', 2, 'a94efddb04f298e118aedfec2d0f6d7e', '1000', 'admin', CURRENT_TIMESTAMP WHERE NOT EXISTS (SELECT 1 FROM sys_user WHERE id = 'e7c735f7039c22495ee101b1f4784407');
INSERT INTO sys_user_depart (id, user_id, dep_id) SELECT 'd381301c80bdf9d2d57f2ee8261d0c35', 'e7c735f7039c22495ee101b1f4784407', 'a94efddb04f298e118aedfec2d0f6d7e' WHERE NOT EXISTS (SELECT 1 FROM sys_user_depart WHERE id = 'd381301c80bdf9d2d57f2ee8261d0c35');
INSERT INTO sys_role (id, role_name, role_code, description, create_time) SELECT 'aed2b9e5471419ddc82501a199ce4172', '管理员', 'admin', '管理员', CURRENT_TIMESTAMP WHERE NOT EXISTS (SELECT 1 FROM sys_role WHERE id = 'aed2b9e5471419ddc82501a199ce4172');
INSERT INTO sys_user_role (id, user_id, role_id) SELECT '79c49e760193d7783bfaa5e9fbac2e14', 'e7c735f7039c22495ee101b1f4784407', 'aed2b9e5471419ddc82501a199ce4172' WHERE NOT EXISTS (SELECT 1 FROM sys_user_role WHERE id = '79c49e760193d7783bfaa5e9fbac2e14');
-- the admin role holds every permission (Shiro's wildcard)
INSERT INTO sys_permission (id, name, perms, menu_type) SELECT 'f49dfb42c7a9dfc7d3cbf40d6a33526c', '全部权限', '*', 2 WHERE NOT EXISTS (SELECT 1 FROM sys_permission WHERE id = 'f49dfb42c7a9dfc7d3cbf40d6a33526c');
INSERT INTO sys_role_permission (id, role_id, permission_id) SELECT '5b0f3c1e8d2a4f6b9c7e1a3d5f7b9c2e', 'aed2b9e5471419ddc82501a199ce4172', 'f49dfb42c7a9dfc7d3cbf40d6a33526c' WHERE NOT EXISTS (SELECT 1 FROM sys_role_permission WHERE id = '5b0f3c1e8d2a4f6b9c7e1a3d5f7b9c2e');
-- seed: the dictionaries the parts' @Dict(dicCode = ...) fields name
INSERT INTO sys_dict (id, dict_name, dict_code, description, create_time) SELECT 'd0000000000000000000000000000001', '是否', 'yn', '是否', CURRENT_TIMESTAMP WHERE NOT EXISTS (SELECT 1 FROM sys_dict WHERE id = 'd0000000000000000000000000000001');
INSERT INTO sys_dict (id, dict_name, dict_code, description, create_time) SELECT 'd0000000000000000000000000000002', '信息上报状态', 'xxsbzt', '是否上报', CURRENT_TIMESTAMP WHERE NOT EXISTS (SELECT 1 FROM sys_dict WHERE id = 'd0000000000000000000000000000002');
INSERT INTO sys_dict (id, dict_name, dict_code, description, create_time) SELECT 'd0000000000000000000000000000003', '证书类型', 'zslx', '证书类型', CURRENT_TIMESTAMP WHERE NOT EXISTS (SELECT 1 FROM sys_dict WHERE id = 'd0000000000000000000000000000003');
INSERT INTO sys_dict (id, dict_name, dict_code, description, create_time) SELECT 'd0000000000000000000000000000004', '模版行业', 'template_industry', '行业', CURRENT_TIMESTAMP WHERE NOT EXISTS (SELECT 1 FROM sys_dict WHERE id = 'd0000000000000000000000000000004');
INSERT INTO sys_dict (id, dict_name, dict_code, description, create_time) SELECT 'd0000000000000000000000000000005', '模版类别', 'template_category', '类别', CURRENT_TIMESTAMP WHERE NOT EXISTS (SELECT 1 FROM sys_dict WHERE id = 'd0000000000000000000000000000005');
INSERT INTO sys_dict (id, dict_name, dict_code, description, create_time) SELECT 'd0000000000000000000000000000006', '土地使用现状', 'tdsyxz', '土地使用现状', CURRENT_TIMESTAMP WHERE NOT EXISTS (SELECT 1 FROM sys_dict WHERE id = 'd0000000000000000000000000000006');
INSERT INTO sys_dict (id, dict_name, dict_code, description, create_time) SELECT 'd0000000000000000000000000000007', '取得方式', 'syqsyfs', '取得方式', CURRENT_TIMESTAMP WHERE NOT EXISTS (SELECT 1 FROM sys_dict WHERE id = 'd0000000000000000000000000000007');
INSERT INTO sys_dict (id, dict_name, dict_code, description, create_time) SELECT 'd0000000000000000000000000000008', '权益受损情况', 'qyssqk', '权益受损情况', CURRENT_TIMESTAMP WHERE NOT EXISTS (SELECT 1 FROM sys_dict WHERE id = 'd0000000000000000000000000000008');
INSERT INTO sys_dict (id, dict_name, dict_code, description, create_time) SELECT 'd0000000000000000000000000000009', '权属期限', 'qsqx', '权属期限', CURRENT_TIMESTAMP WHERE NOT EXISTS (SELECT 1 FROM sys_dict WHERE id = 'd0000000000000000000000000000009');
INSERT INTO sys_dict (id, dict_name, dict_code, description, create_time) SELECT 'd0000000000000000000000000000010', '门禁设备展示类型', 'mjxt_sbzslx', '门禁展示类型', CURRENT_TIMESTAMP WHERE NOT EXISTS (SELECT 1 FROM sys_dict WHERE id = 'd0000000000000000000000000000010');
INSERT INTO sys_dict (id, dict_name, dict_code, description, create_time) SELECT 'd0000000000000000000000000000011', '门禁设备位置', 'mjxt_sbwz', '门禁设备位置', CURRENT_TIMESTAMP WHERE NOT EXISTS (SELECT 1 FROM sys_dict WHERE id = 'd0000000000000000000000000000011');
INSERT INTO sys_dict (id, dict_name, dict_code, description, create_time) SELECT 'd0000000000000000000000000000012', '担保、抵押、查封情况', 'dbdycfqk', '担保、抵押、查封情况', CURRENT_TIMESTAMP WHERE NOT EXISTS (SELECT 1 FROM sys_dict WHERE id = 'd0000000000000000000000000000012');
INSERT INTO sys_dict (id, dict_name, dict_code, description, create_time) SELECT 'd0000000000000000000000000000013', '出租出借情况', 'czcjqk', '出租出借情况', CURRENT_TIMESTAMP WHERE NOT EXISTS (SELECT 1 FROM sys_dict WHERE id = 'd0000000000000000000000000000013');
INSERT INTO sys_dict (id, dict_name, dict_code, description, create_time) SELECT 'd0000000000000000000000000000014', '设备网络类型', 'baq_wllx', '设备网络类型代码', CURRENT_TIMESTAMP WHERE NOT EXISTS (SELECT 1 FROM sys_dict WHERE id = 'd0000000000000000000000000000014');
INSERT INTO sys_dict_item (id, dict_id, item_text, item_value, sort_order, status, create_time) SELECT 'i0000000000000000000000000000001', 'd0000000000000000000000000000001', '是', '1', 1, 1, CURRENT_TIMESTAMP WHERE NOT EXISTS (SELECT 1 FROM sys_dict_item WHERE id = 'i0000000000000000000000000000001');
INSERT INTO sys_dict_item (id, dict_id, item_text, item_value, sort_order, status, create_time) SELECT 'i0000000000000000000000000000002', 'd0000000000000000000000000000001', '否', '0', 2, 1, CURRENT_TIMESTAMP WHERE NOT EXISTS (SELECT 1 FROM sys_dict_item WHERE id = 'i0000000000000000000000000000002');
INSERT INTO sys_dict_item (id, dict_id, item_text, item_value, sort_order, status, create_time) SELECT 'i0000000000000000000000000000003', 'd0000000000000000000000000000002', '未上报', '0', 1, 1, CURRENT_TIMESTAMP WHERE NOT EXISTS (SELECT 1 FROM sys_dict_item WHERE id = 'i0000000000000000000000000000003');
INSERT INTO sys_dict_item (id, dict_id, item_text, item_value, sort_order, status, create_time) SELECT 'i0000000000000000000000000000004', 'd0000000000000000000000000000002', '已上报', '1', 2, 1, CURRENT_TIMESTAMP WHERE NOT EXISTS (SELECT 1 FROM sys_dict_item WHERE id = 'i0000000000000000000000000000004');
INSERT INTO sys_dict_item (id, dict_id, item_text, item_value, sort_order, status, create_time) SELECT 'i0000000000000000000000000000005', 'd0000000000000000000000000000012', '无', '0', 1, 1, CURRENT_TIMESTAMP WHERE NOT EXISTS (SELECT 1 FROM sys_dict_item WHERE id = 'i0000000000000000000000000000005');
INSERT INTO sys_dict_item (id, dict_id, item_text, item_value, sort_order, status, create_time) SELECT 'i0000000000000000000000000000006', 'd0000000000000000000000000000012', '有', '1', 2, 1, CURRENT_TIMESTAMP WHERE NOT EXISTS (SELECT 1 FROM sys_dict_item WHERE id = 'i0000000000000000000000000000006');
INSERT INTO sys_dict_item (id, dict_id, item_text, item_value, sort_order, status, create_time) SELECT 'i0000000000000000000000000000007', 'd0000000000000000000000000000013', '无', '0', 1, 1, CURRENT_TIMESTAMP WHERE NOT EXISTS (SELECT 1 FROM sys_dict_item WHERE id = 'i0000000000000000000000000000007');
INSERT INTO sys_dict_item (id, dict_id, item_text, item_value, sort_order, status, create_time) SELECT 'i0000000000000000000000000000008', 'd0000000000000000000000000000013', '有', '1', 2, 1, CURRENT_TIMESTAMP WHERE NOT EXISTS (SELECT 1 FROM sys_dict_item WHERE id = 'i0000000000000000000000000000008');
INSERT INTO sys_dict_item (id, dict_id, item_text, item_value, sort_order, status, create_time) SELECT 'i0000000000000000000000000000009', 'd0000000000000000000000000000008', '无', '0', 1, 1, CURRENT_TIMESTAMP WHERE NOT EXISTS (SELECT 1 FROM sys_dict_item WHERE id = 'i0000000000000000000000000000009');
INSERT INTO sys_dict_item (id, dict_id, item_text, item_value, sort_order, status, create_time) SELECT 'i0000000000000000000000000000010', 'd0000000000000000000000000000008', '有', '1', 2, 1, CURRENT_TIMESTAMP WHERE NOT EXISTS (SELECT 1 FROM sys_dict_item WHERE id = 'i0000000000000000000000000000010');