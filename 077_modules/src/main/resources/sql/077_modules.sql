-- 077_modules: app templates and their comments; VIP memberships and payments. Columns follow the entity fields.

CREATE TABLE IF NOT EXISTS low_app_template (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  title VARCHAR(100) COMMENT '标题', sub_title VARCHAR(255) COMMENT '副标题', tag VARCHAR(100) COMMENT '标签',
  app_id VARCHAR(32) COMMENT '应用id', status INT COMMENT '状态：1 审核中 2 通过 -1 未通过',
  rate INT DEFAULT 0 COMMENT '评分', rate_num INT DEFAULT 0 COMMENT '评分人数', like_num INT DEFAULT 0 COMMENT '点赞数',
  del_flag INT DEFAULT 0, create_by VARCHAR(50), create_time DATETIME, update_by VARCHAR(50), update_time DATETIME
) COMMENT '应用模版';

CREATE TABLE IF NOT EXISTS low_app_template_comment (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  template_id VARCHAR(32) COMMENT '模版id', rate INT COMMENT '评分', iz_like INT COMMENT '是否点赞',
  content VARCHAR(1000) COMMENT '评论内容', create_by VARCHAR(50), create_time DATETIME
) COMMENT '应用模版评论';
