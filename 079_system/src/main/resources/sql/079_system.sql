-- 079_system: equipment of the sites (装备管理)
CREATE TABLE IF NOT EXISTS sys_zbgl (
  s_id VARCHAR(32) NOT NULL PRIMARY KEY,
  depart_id VARCHAR(32) NULL, -- 场所id
  sbmc VARCHAR(100) NULL, -- 设备名称
  sblb VARCHAR(64) NULL, -- 设备类别
  sbxh VARCHAR(64) NULL, -- 设备型号
  dwqy VARCHAR(100) NULL, -- 定位区域
  zptd VARCHAR(100) NULL, -- 抓拍通道
  sblx VARCHAR(64) NULL, -- 设备类型
  wllx VARCHAR(32) NULL, -- 设备网络类型代码
  ip VARCHAR(64) NULL,
  port VARCHAR(16) NULL,
  spl_port VARCHAR(16) NULL, -- 视频流端口
  sb_id VARCHAR(64) NULL, -- 设备id
  account VARCHAR(100) NULL,
  passwd VARCHAR(100) NULL,
  S_CREATE_USER VARCHAR(100) NULL,
  S_UPDATE_USER VARCHAR(100) NULL,
  DT_CREATE_TIME DATETIME NULL,
  DT_UPDATE_TIME DATETIME NULL,
  remark VARCHAR(500) NULL,
  sub_devices VARCHAR(1000) NULL, -- 关联子设备id，逗号隔开
  mj_zslx VARCHAR(32) NULL, -- 门禁展示类型
  mj_sbwz VARCHAR(32) NULL, -- 门禁设备位置
  mj_open_pwd VARCHAR(64) NULL, -- 门禁开门密码
  parent_dep_id VARCHAR(32) NULL -- 门禁父部门或父单位id
);
CREATE INDEX IF NOT EXISTS idx_sys_zbgl_depart ON sys_zbgl (depart_id);
CREATE INDEX IF NOT EXISTS idx_sys_zbgl_ip ON sys_zbgl (ip);
