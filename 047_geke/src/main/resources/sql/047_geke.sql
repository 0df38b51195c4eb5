-- 047_geke: attendance, salary cards, teams, vacations. Columns follow the entity fields.

CREATE TABLE IF NOT EXISTS geke_attendance (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  user_id VARCHAR(64) COMMENT '用户id',
  checkin_type VARCHAR(50) COMMENT '打卡类型',
  exception_type VARCHAR(100) COMMENT '异常类型',
  location_detail VARCHAR(255) COMMENT '打卡地点',
  notes VARCHAR(255) COMMENT '备注',
  user_date DATETIME COMMENT '打卡时间',
  KEY idx_geke_attendance_user (user_id, user_date)
) COMMENT '考勤打卡记录';

CREATE TABLE IF NOT EXISTS geke_salary_card (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  user_id VARCHAR(64) COMMENT '用户id',
  card VARCHAR(32) COMMENT '卡号'
) COMMENT '工资卡';

CREATE TABLE IF NOT EXISTS geke_salary (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  header_id VARCHAR(32) COMMENT '工资卡id',
  salary_date DATE COMMENT '发放日期',
  amount DECIMAL(12,2) COMMENT '金额'
) COMMENT '工资表体';

CREATE TABLE IF NOT EXISTS geke_teams (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  user_id VARCHAR(64) COMMENT '用户id',
  name VARCHAR(100) COMMENT '团队名称'
) COMMENT '团队';

CREATE TABLE IF NOT EXISTS geke_vacation_head (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  name VARCHAR(100) COMMENT '假期名称',
  userid VARCHAR(64) COMMENT '用户id',
  year_date VARCHAR(20) COMMENT '年度总时长（小时）',
  av_date VARCHAR(20) COMMENT '剩余时长（小时）',
  weixin_id VARCHAR(64) COMMENT '假期类型id'
) COMMENT '假期余额表头';

CREATE TABLE IF NOT EXISTS geke_vacation (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  header_id VARCHAR(32) COMMENT '假期余额表头id',
  user_id VARCHAR(64) COMMENT '用户id',
  state VARCHAR(20) COMMENT '审批状态',
  holiday_type VARCHAR(64) COMMENT '假期类型',
  holiday_count VARCHAR(20) COMMENT '时长（小时）',
  start_date DATETIME COMMENT '开始时间',
  end_date DATETIME COMMENT '结束时间'
) COMMENT '假期表';
