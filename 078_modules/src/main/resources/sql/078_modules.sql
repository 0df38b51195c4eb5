-- 078_modules: seals, their details and grants, documents to sign, their signers, the signing users.
-- Plain DDL (no comments, key declared as "INTEGER AUTO_INCREMENT PRIMARY KEY") so that the desktop's SQLite takes it too.

CREATE TABLE IF NOT EXISTS seal_sign (
  id INTEGER AUTO_INCREMENT PRIMARY KEY,
  sign_id VARCHAR(32) NOT NULL, sign_name VARCHAR(200), sign_file_path VARCHAR(500),
  sign_sponsor VARCHAR(64), sign_participant VARCHAR(1000), sign_status INT,
  sign_start_time DATETIME, sign_end_time DATETIME, sign_deadline DATETIME,
  create_time DATETIME, update_time DATETIME,
  UNIQUE (sign_id)
);

CREATE TABLE IF NOT EXISTS seal_signer (
  id INTEGER AUTO_INCREMENT PRIMARY KEY,
  signer_id VARCHAR(64), signer_sign_id VARCHAR(32), signer_sign_status INT,
  signer_view_time DATETIME, signer_sign_time DATETIME, signer_anti_fake_seal_id VARCHAR(64),
  signer_sign_page INT, signer_sign_x DOUBLE, signer_sign_y DOUBLE,
  seal_width INT, seal_height INT, content_width INT, content_height INT,
  create_time DATETIME, update_time DATETIME
);

CREATE TABLE IF NOT EXISTS seal_user (
  id INTEGER AUTO_INCREMENT PRIMARY KEY,
  user_id VARCHAR(64) NOT NULL, user_name VARCHAR(100), password VARCHAR(255), email VARCHAR(100),
  create_time DATETIME, update_time DATETIME,
  UNIQUE (user_id)
);

CREATE TABLE IF NOT EXISTS seal_anti_fake (
  id INTEGER AUTO_INCREMENT PRIMARY KEY,
  anti_fake_seal_id VARCHAR(64), anti_fake_template_id VARCHAR(64), anti_fake_path VARCHAR(500),
  anti_fake_user VARCHAR(64), anti_fake_sign_id VARCHAR(32), anti_fake_status INT,
  create_time DATETIME, update_time DATETIME
);

CREATE TABLE IF NOT EXISTS seal_auth (
  id INTEGER AUTO_INCREMENT PRIMARY KEY,
  seal_id VARCHAR(64), auth_user VARCHAR(64), auth_status INT,
  create_time DATETIME, update_time DATETIME
);

CREATE TABLE IF NOT EXISTS seal_con (
  id INTEGER AUTO_INCREMENT PRIMARY KEY,
  seal_id VARCHAR(64), seal_name VARCHAR(200), seal_path VARCHAR(500), seal_creator VARCHAR(64),
  seal_authorize_num INT, seal_use_num INT,
  create_time DATETIME, update_time DATETIME
);

CREATE TABLE IF NOT EXISTS seal_con_detail (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  seal_con_id VARCHAR(64), seal_path VARCHAR(500), seal_name VARCHAR(200), seal_content VARCHAR(500),
  seal_type INT, seal_rule INT, seal_style INT, seal_transverse VARCHAR(100), seal_number VARCHAR(100),
  seal_lower VARCHAR(100), seal_color INT, seal_opacity INT,
  create_time DATETIME, update_time DATETIME
);
