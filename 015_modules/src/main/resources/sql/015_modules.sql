CREATE TABLE IF NOT EXISTS erp_addr_manager (id VARCHAR(32) NOT NULL PRIMARY KEY, user_id VARCHAR(32), receiver VARCHAR(64), phone VARCHAR(32), address VARCHAR(255), create_by VARCHAR(32), create_time DATETIME);
CREATE TABLE IF NOT EXISTS erp_bbs (id VARCHAR(32) NOT NULL PRIMARY KEY, title VARCHAR(255), content TEXT, create_by VARCHAR(32), create_time DATETIME);
CREATE TABLE IF NOT EXISTS erp_goods (id VARCHAR(32) NOT NULL PRIMARY KEY, category_id VARCHAR(32), name VARCHAR(128), price DECIMAL(12,2), stock INT, create_by VARCHAR(32), create_time DATETIME);
CREATE TABLE IF NOT EXISTS erp_goods_category (id VARCHAR(32) NOT NULL PRIMARY KEY, pid VARCHAR(32), name VARCHAR(128), create_by VARCHAR(32), create_time DATETIME);
CREATE TABLE IF NOT EXISTS erp_order (id VARCHAR(32) NOT NULL PRIMARY KEY, order_code VARCHAR(64), user_id VARCHAR(32), amount DECIMAL(12,2), status VARCHAR(16), create_by VARCHAR(32), create_time DATETIME);
CREATE TABLE IF NOT EXISTS erp_order_detail (id VARCHAR(32) NOT NULL PRIMARY KEY, order_id VARCHAR(32), goods_id VARCHAR(32), quantity INT, price DECIMAL(12,2), create_by VARCHAR(32), create_time DATETIME);
CREATE TABLE IF NOT EXISTS erp_shopping_cart (id VARCHAR(32) NOT NULL PRIMARY KEY, user_id VARCHAR(32), goods_id VARCHAR(32), quantity INT, create_by VARCHAR(32), create_time DATETIME);
