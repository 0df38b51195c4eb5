-- 047_geke: attendance, salary cards, teams, vacations. Columns follow the entity fields.

-- 考勤打卡记录
CREATE TABLE IF NOT EXISTS geke_attendance (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  user_id VARCHAR(64), -- 用户id
  checkin_type VARCHAR(50), -- 打卡类型
  exception_type VARCHAR(100), -- 异常类型
  location_detail VARCHAR(255), -- 打卡地点
  notes VARCHAR(255), -- 备注
  user_date DATETIME -- 打卡时间
);
CREATE INDEX IF NOT EXISTS idx_geke_attendance_user ON geke_attendance (user_id, user_date);

-- 工资卡
CREATE TABLE IF NOT EXISTS geke_salary_card (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  user_id VARCHAR(64), -- 用户id
  card VARCHAR(32) -- 卡号
);

-- 工资表体
CREATE TABLE IF NOT EXISTS geke_salary (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  header_id VARCHAR(32), -- 工资卡id
  salary_date DATE, -- 发放日期
  amount DECIMAL(12,2) -- 金额
);

-- 团队
CREATE TABLE IF NOT EXISTS geke_teams (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  user_id VARCHAR(64), -- 用户id
  name VARCHAR(100) -- 团队名称
);

-- 假期余额表头
CREATE TABLE IF NOT EXISTS geke_vacation_head (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  name VARCHAR(100), -- 假期名称
  userid VARCHAR(64), -- 用户id
  year_date VARCHAR(20), -- 年度总时长（小时）
  av_date VARCHAR(20), -- 剩余时长（小时）
  weixin_id VARCHAR(64) -- 假期类型id
);

-- 假期表
CREATE TABLE IF NOT EXISTS geke_vacation (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  header_id VARCHAR(32), -- 假期余额表头id
  user_id VARCHAR(64), -- 用户id
  state VARCHAR(20), -- 审批状态
  holiday_type VARCHAR(64), -- 假期类型
  holiday_count VARCHAR(20), -- 时长（小时）
  start_date DATETIME, -- 开始时间
  end_date DATETIME -- 结束时间
);
