-- 077_modules: app templates and their comments; VIP memberships and payments. Columns follow the entity fields.

-- 应用模版
CREATE TABLE IF NOT EXISTS low_app_template (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  title VARCHAR(100), sub_title VARCHAR(255), tag VARCHAR(100), -- title: 标题; sub_title: 副标题; tag: 标签
  app_id VARCHAR(32), status INT, -- app_id: 应用id; status: 状态：1 审核中 2 通过 -1 未通过
  rate INT DEFAULT 0, rate_num INT DEFAULT 0, like_num INT DEFAULT 0, -- rate: 评分; rate_num: 评分人数; like_num: 点赞数
  del_flag INT DEFAULT 0, create_by VARCHAR(50), create_time DATETIME, update_by VARCHAR(50), update_time DATETIME
);

-- 应用模版评论
CREATE TABLE IF NOT EXISTS low_app_template_comment (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  template_id VARCHAR(32), rate INT, iz_like INT, -- template_id: 模版id; rate: 评分; iz_like: 是否点赞
  content VARCHAR(1000), create_by VARCHAR(50), create_time DATETIME, del_flag INT DEFAULT 0 -- content: 评论内容
);

-- 会员支付记录
CREATE TABLE IF NOT EXISTS sys_vip_payments (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  pay_no VARCHAR(64), pay_status VARCHAR(8), -- pay_no: 订单号; pay_status: 3 已支付 4 支付失败 5 已退款
  pay_type VARCHAR(32), buy_type VARCHAR(32), buy_years INT, -- buy_type: vip / sms / file / userCount; buy_years: 年数或扩展包数量
  pay_time DATETIME, user_id VARCHAR(32), tenant_id INT, return_code VARCHAR(32), return_msg VARCHAR(255),
  trans_no VARCHAR(64), total_amount DECIMAL(12,2), trans_finish_time DATETIME, refund_id VARCHAR(64), -- trans_no: 微信支付单号
  create_by VARCHAR(50), create_time DATETIME
);
CREATE INDEX IF NOT EXISTS idx_sys_vip_payments_no ON sys_vip_payments (pay_no);

-- 租户会员
CREATE TABLE IF NOT EXISTS sys_vip_membership (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  tenant_id INT, user_id VARCHAR(32), member_type VARCHAR(32), -- member_type: default / normal_vip
  start_time DATETIME, end_time DATETIME,
  sms_count_buy INT, upload_size_buy INT, user_count_buy INT, sms_count_year_used INT, sms_count_total_used INT,
  create_by VARCHAR(50), create_time DATETIME
);

-- 发票申请
CREATE TABLE IF NOT EXISTS sys_vip_invoice_apply (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  tenant_id INT, user_id VARCHAR(32), price DECIMAL(12,2), apply_time DATETIME, status VARCHAR(16), -- status: finish 已开票
  create_by VARCHAR(50), create_time DATETIME
);

-- 发票与支付记录
CREATE TABLE IF NOT EXISTS sys_vip_invoice_payments (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  invoice_id VARCHAR(32), payment_id VARCHAR(32)
);
