-- 048_htvideo: site groups, channels and their domains, jump domains, Cloudflare accounts,
-- certificates, push servers, domain monitoring, ad JS files, images, recommend operators
CREATE TABLE IF NOT EXISTS host_ssl_replace_record (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  create_time DATETIME NULL, update_time DATETIME NULL,
  host VARCHAR(255) NULL, cf_api_key VARCHAR(255) NULL, cf_token VARCHAR(255) NULL,
  cf_account_id VARCHAR(255) NULL, zerossl_api VARCHAR(255) NULL,
  nameserver_1 VARCHAR(255) NULL, nameserver_2 VARCHAR(255) NULL, nameserver_check INT NULL,
  ssl_cert TEXT NULL, ssl_chain TEXT NULL, ssl_fullchain TEXT NULL,
  cname_record VARCHAR(500) NULL, checked_cname_record VARCHAR(500) NULL,
  push_servers VARCHAR(1000) NULL, checked_push_servers VARCHAR(1000) NULL, private_key TEXT NULL
);
CREATE TABLE IF NOT EXISTS ht_img_res (
  id INT AUTO_INCREMENT PRIMARY KEY,
  img_size VARCHAR(64) NULL, img_type VARCHAR(64) NULL, img_md5 VARCHAR(64) NULL,
  img_ori_name VARCHAR(255) NULL, img_created_at DATETIME NULL
);
CREATE TABLE IF NOT EXISTS ht_site_channel (
  cid INT AUTO_INCREMENT PRIMARY KEY,
  site_name VARCHAR(255) NULL, domain VARCHAR(255) NULL, status INT NULL,
  statistics_script TEXT NULL, statistics_code TEXT NULL, statistics_code2 TEXT NULL,
  share_domain VARCHAR(255) NULL, remark VARCHAR(500) NULL, create_time DATETIME NULL
);
CREATE TABLE IF NOT EXISTS ht_site_channel_domain (
  id INT AUTO_INCREMENT PRIMARY KEY,
  cid INT NULL, child_domain VARCHAR(255) NULL, remark VARCHAR(500) NULL,
  status INT NULL, monitor_flag INT NULL DEFAULT 0, create_time DATETIME NULL
);
CREATE TABLE IF NOT EXISTS ht_site_group (
  id INT AUTO_INCREMENT PRIMARY KEY,
  channel_name VARCHAR(255) NULL, site_name VARCHAR(255) NULL, domain_name TEXT NULL,
  jump_domains TEXT NULL, cloud_flare INT NULL, statistics_code TEXT NULL, statistics_script TEXT NULL,
  status INT NULL, create_by VARCHAR(64) NULL, create_time DATETIME NULL,
  update_by VARCHAR(64) NULL, update_time DATETIME NULL
);
CREATE TABLE IF NOT EXISTS ht_jump_domains (
  id INT AUTO_INCREMENT PRIMARY KEY,
  domain VARCHAR(255) NULL, port INT NULL, channel_id VARCHAR(32) NULL, usefull INT NULL DEFAULT 1
);
CREATE TABLE IF NOT EXISTS ht_cloud_flare_record (
  id INT AUTO_INCREMENT PRIMARY KEY,
  cf_account_id VARCHAR(255) NULL, cf_api_key VARCHAR(255) NULL, cf_token VARCHAR(255) NULL,
  zerossl_api VARCHAR(255) NULL
);
CREATE TABLE IF NOT EXISTS ht_push_servers (
  id INT AUTO_INCREMENT PRIMARY KEY,
  host VARCHAR(255) NULL, checked INT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS ht_monitor_group (
  id INT AUTO_INCREMENT PRIMARY KEY,
  group_name VARCHAR(255) NULL
);
CREATE TABLE IF NOT EXISTS ht_monitor_record (
  id INT AUTO_INCREMENT PRIMARY KEY,
  url VARCHAR(500) NULL, gid VARCHAR(255) NULL, remark VARCHAR(500) NULL,
  telegram_group_id VARCHAR(255) NULL, httpStatus VARCHAR(32) NULL, delay_ms INT NULL,
  node_count INT NULL, node_available_count INT NULL, node_availability VARCHAR(32) NULL,
  warning_availability VARCHAR(32) NULL, warning_frequency VARCHAR(32) NULL,
  http_status_default VARCHAR(32) NULL, status INT NULL, create_date DATETIME NULL, update_date DATETIME NULL
);
CREATE TABLE IF NOT EXISTS ht_file_directory (
  id VARCHAR(32) PRIMARY KEY,
  name VARCHAR(255) NULL, create_time DATETIME NULL
);
CREATE TABLE IF NOT EXISTS ht_jsfile_info (
  id VARCHAR(32) PRIMARY KEY,
  name VARCHAR(255) NULL, directory_id VARCHAR(32) NULL, file_url VARCHAR(500) NULL,
  size BIGINT NULL, create_time DATETIME NULL
);
CREATE TABLE IF NOT EXISTS video_jx_operator (
  opid INT AUTO_INCREMENT PRIMARY KEY,
  id INT NULL, typeId INT NULL, title VARCHAR(255) NULL, operator VARCHAR(64) NULL,
  create_time DATETIME NULL DEFAULT CURRENT_TIMESTAMP
);
