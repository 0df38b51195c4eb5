-- Tables of 011_jeecg's mahjong (org.jeecg.modules.mahjong) and mall (org.jeecg.modules.mall) packages.
-- Columns follow the entity fields. A new desk is idle, a new booking waits, a new game is going.

CREATE TABLE IF NOT EXISTS mahjong_desk (
  id varchar(32) NOT NULL PRIMARY KEY,
  status int DEFAULT 10,
  start_time datetime NULL,
  end_time datetime NULL
);

CREATE TABLE IF NOT EXISTS mahjong_desk_record (
  id varchar(32) NOT NULL PRIMARY KEY,
  desk_id varchar(32) NULL,
  start_time datetime NULL,
  end_time datetime NULL,
  status int NULL,
  money decimal(10,2) NULL,
  minutes int NULL,
  price decimal(10,2) NULL,
  money_day decimal(10,2) NULL,
  minutes_day int NULL,
  price_day decimal(10,2) NULL,
  money_night decimal(10,2) NULL,
  minutes_night int NULL,
  price_night decimal(10,2) NULL,
  week_flag int NULL,
  person_count int NULL,
  pay_type varchar(255) NULL,
  pay_money varchar(255) NULL,
  pay_user_id varchar(1000) NULL,
  happen_year int NULL,
  happen_month int NULL,
  create_time datetime DEFAULT CURRENT_TIMESTAMP
);
CREATE INDEX IF NOT EXISTS idx_mahjong_desk_record_desk ON mahjong_desk_record (desk_id);

CREATE TABLE IF NOT EXISTS mahjong_desk_record_bill (
  id varchar(32) NOT NULL PRIMARY KEY,
  desk_id varchar(32) NULL,
  desk_record_id varchar(32) NULL,
  end_time datetime NULL,
  minutes int NULL,
  money decimal(10,2) NULL,
  pay_type varchar(255) NULL,
  pay_money varchar(255) NULL,
  pay_user_id varchar(32) NULL,
  happen_year int NULL,
  happen_month int NULL
);
CREATE INDEX IF NOT EXISTS idx_mahjong_bill_record ON mahjong_desk_record_bill (desk_record_id);

CREATE TABLE IF NOT EXISTS mahjong_price (
  id varchar(32) NOT NULL PRIMARY KEY,
  type int NULL,
  begin_hour varchar(8) NULL,
  end_hour varchar(8) NULL,
  price decimal(10,2) NULL
);

CREATE TABLE IF NOT EXISTS mahjong_booking (
  id varchar(32) NOT NULL PRIMARY KEY,
  user_id varchar(32) NULL,
  book_date date NULL,
  come_time datetime NULL,
  leave_time datetime NULL,
  next_day_flag int NULL,
  status int DEFAULT 10,
  reject_reason int NULL,
  process_time datetime NULL,
  process_user_id varchar(32) NULL,
  create_time datetime DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS mahjong_room (
  id varchar(32) NOT NULL PRIMARY KEY,
  no varchar(8) NULL,
  count_player int NULL,
  onlooker_flag int NULL,
  status int NULL,
  point1 int NULL,
  point2 int NULL,
  point3 int NULL,
  point4 int NULL,
  create_time datetime DEFAULT CURRENT_TIMESTAMP
);
CREATE INDEX IF NOT EXISTS idx_mahjong_room_no ON mahjong_room (no);

CREATE TABLE IF NOT EXISTS mahjong_room_player (
  id varchar(32) NOT NULL PRIMARY KEY,
  room_id varchar(32) NULL,
  room_no varchar(8) NULL,
  user_id varchar(32) NULL,
  user_no int NULL,
  status int NULL,
  del_flag int NULL,
  join_time datetime NULL,
  score decimal(10,2) NULL,
  create_time datetime DEFAULT CURRENT_TIMESTAMP
);
CREATE INDEX IF NOT EXISTS idx_mahjong_player_room ON mahjong_room_player (room_id);

CREATE TABLE IF NOT EXISTS mahjong_room_game (
  id varchar(32) NOT NULL PRIMARY KEY,
  room_id varchar(32) NULL,
  room_no varchar(8) NULL,
  no int NULL,
  status int DEFAULT 10
);
CREATE INDEX IF NOT EXISTS idx_mahjong_game_room ON mahjong_room_game (room_id);

CREATE TABLE IF NOT EXISTS mahjong_room_game_point (
  id varchar(32) NOT NULL PRIMARY KEY,
  room_id varchar(32) NULL,
  room_no varchar(8) NULL,
  game_id varchar(32) NULL,
  user_id varchar(32) NULL,
  user_no int NULL,
  user_position varchar(8) NULL,
  point int NULL,
  score decimal(10,2) NULL,
  rank_no int NULL,
  reward decimal(10,2) NULL,
  create_time datetime DEFAULT CURRENT_TIMESTAMP
);
CREATE INDEX IF NOT EXISTS idx_mahjong_point_game ON mahjong_room_game_point (game_id);
CREATE INDEX IF NOT EXISTS idx_mahjong_point_room ON mahjong_room_game_point (room_id);

CREATE TABLE IF NOT EXISTS smartmall_goods (
  id INTEGER NOT NULL PRIMARY KEY,
  goods_sn varchar(63) NULL,
  name varchar(127) NULL,
  category_id int NULL,
  brand_id int NULL,
  gallery varchar(1023) NULL,
  template_id int NULL,
  keywords varchar(255) NULL,
  aftersale_type_str varchar(255) NULL,
  brief varchar(255) NULL,
  is_on_sale int NULL,
  sort_order int NULL,
  pic_url varchar(255) NULL,
  share_url varchar(255) NULL,
  is_new int NULL,
  is_hot int NULL,
  unit varchar(31) NULL,
  detail text NULL,
  detail_images text NULL,
  counter_price decimal(10,2) NULL,
  retail_price decimal(10,2) NULL,
  add_time datetime NULL,
  update_time datetime NULL,
  deleted int DEFAULT 0,
  type int NULL,
  transport_fee_type varchar(31) NULL,
  brand_name varchar(127) NULL,
  tenant_id int NULL,
  price_description text NULL,
  book_description text NULL,
  cancel_description text NULL,
  county varchar(63) NULL,
  city varchar(63) NULL,
  province varchar(63) NULL,
  nation varchar(63) NULL,
  cancel_hour_limit int NULL,
  ladder_flag int NULL
);
-- MariaDB numbers the id itself by this (SQLite does so for an INTEGER PRIMARY KEY and skips it)
ALTER TABLE smartmall_goods MODIFY id INT NOT NULL AUTO_INCREMENT;

CREATE TABLE IF NOT EXISTS smartmall_goods_product (
  id INTEGER NOT NULL PRIMARY KEY,
  goods_id int NULL,
  specifications varchar(1023) NULL,
  price decimal(10,2) NULL,
  number int NULL,
  salary decimal(10,2) NULL,
  deleted int DEFAULT 0
);
CREATE INDEX IF NOT EXISTS idx_smartmall_product_goods ON smartmall_goods_product (goods_id);
-- MariaDB numbers the id itself by this (SQLite does so for an INTEGER PRIMARY KEY and skips it)
ALTER TABLE smartmall_goods_product MODIFY id INT NOT NULL AUTO_INCREMENT;

CREATE TABLE IF NOT EXISTS smartmall_cart (
  id INTEGER NOT NULL PRIMARY KEY,
  user_id int NULL,
  goods_id int NULL,
  product_id int NULL,
  goods_name varchar(127) NULL,
  price decimal(10,2) NULL,
  number int NULL
);
-- MariaDB numbers the id itself by this (SQLite does so for an INTEGER PRIMARY KEY and skips it)
ALTER TABLE smartmall_cart MODIFY id INT NOT NULL AUTO_INCREMENT;

CREATE TABLE IF NOT EXISTS smartmall_order (
  id INTEGER NOT NULL PRIMARY KEY,
  tenant_id int NULL,
  user_id int NULL,
  order_sn varchar(63) NULL,
  order_status int NULL,
  aftersale_status int NULL,
  consignee varchar(63) NULL,
  mobile varchar(63) NULL,
  address varchar(127) NULL,
  goods_type int NULL,
  goods_price decimal(10,2) NULL,
  message varchar(512) NULL,
  freight_price decimal(10,2) NULL,
  coupon_price decimal(10,2) NULL,
  integral_price decimal(10,2) NULL,
  groupon_price decimal(10,2) NULL,
  order_price decimal(10,2) NULL,
  actual_price decimal(10,2) NULL,
  pay_id varchar(63) NULL,
  pay_time datetime NULL,
  ship_sn varchar(63) NULL,
  ship_channel varchar(63) NULL,
  ship_time datetime NULL,
  refund_amount decimal(10,2) NULL,
  refund_type varchar(63) NULL,
  refund_content varchar(127) NULL,
  refund_time datetime NULL,
  confirm_time datetime NULL,
  comment_status int NULL,
  comments int NULL,
  end_time datetime NULL,
  add_time datetime NULL,
  update_time datetime NULL,
  deleted int DEFAULT 0,
  passenger varchar(255) NULL,
  stakeholder varchar(255) NULL,
  group_flag int NULL,
  bill_date date NULL,
  bill_time varchar(63) NULL,
  cancel_hour_limit int NULL,
  saler varchar(63) NULL,
  realname varchar(63) NULL,
  saler_id int NULL
);
-- MariaDB numbers the id itself by this (SQLite does so for an INTEGER PRIMARY KEY and skips it)
ALTER TABLE smartmall_order MODIFY id INT NOT NULL AUTO_INCREMENT;

CREATE TABLE IF NOT EXISTS smartmall_order_goods (
  id INTEGER NOT NULL PRIMARY KEY,
  order_id int NULL,
  goods_id int NULL,
  goods_name varchar(127) NULL,
  product_id int NULL,
  number int NULL,
  price decimal(10,2) NULL,
  salary decimal(10,2) NULL,
  saler_id int NULL,
  add_time datetime DEFAULT CURRENT_TIMESTAMP
);
CREATE INDEX IF NOT EXISTS idx_smartmall_order_goods_order ON smartmall_order_goods (order_id);
CREATE INDEX IF NOT EXISTS idx_smartmall_order_goods_saler ON smartmall_order_goods (saler_id);
-- MariaDB numbers the id itself by this (SQLite does so for an INTEGER PRIMARY KEY and skips it)
ALTER TABLE smartmall_order_goods MODIFY id INT NOT NULL AUTO_INCREMENT;

CREATE TABLE IF NOT EXISTS smartmall_user (
  id INTEGER NOT NULL PRIMARY KEY,
  username varchar(63) NULL,
  nickname varchar(63) NULL,
  mobile varchar(20) NULL,
  weixin_unionid varchar(63) NULL,
  saler_flag int DEFAULT 0
);
-- MariaDB numbers the id itself by this (SQLite does so for an INTEGER PRIMARY KEY and skips it)
ALTER TABLE smartmall_user MODIFY id INT NOT NULL AUTO_INCREMENT;
