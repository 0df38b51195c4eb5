-- 021_modules: warehouse (wms) tables. Columns follow the entity fields.

-- 库位货品库存
CREATE TABLE IF NOT EXISTS wms_stock_loc_sku (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  ware_code VARCHAR(100), -- 仓库编码
  loc_code VARCHAR(100), -- 库位编码
  pallet_code VARCHAR(100), -- 托盘码
  box_code VARCHAR(100), -- 箱码
  sku VARCHAR(100), -- 货品编码
  goods_name VARCHAR(100), -- 货品名称
  batch_no VARCHAR(100), -- 批次号
  qty INT -- 数量
);

-- 托盘
CREATE TABLE IF NOT EXISTS wms_pallet (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  pallet_code VARCHAR(100), -- 托盘码
  loc_code VARCHAR(100), -- 库位编码
  status VARCHAR(100) -- 状态
);

-- 任务
CREATE TABLE IF NOT EXISTS wms_task (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  task_type VARCHAR(100), -- 任务类型
  task_status VARCHAR(100) -- 任务状态
);

-- 任务子项
CREATE TABLE IF NOT EXISTS wms_task_item (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  task_id VARCHAR(100), -- 任务id
  task_type VARCHAR(100), -- 任务类型
  container_code VARCHAR(100), -- 容器编码
  from_loc VARCHAR(100), -- 起点
  to_loc VARCHAR(100), -- 终点
  task_status VARCHAR(100), -- 任务状态
  user_name VARCHAR(100) -- 操作人
);

-- 盘点单
CREATE TABLE IF NOT EXISTS wms_check_bill (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  order_no VARCHAR(100), -- 单号
  status VARCHAR(100) -- 状态
);

-- 盘点单详情
CREATE TABLE IF NOT EXISTS wms_check_bill_detail (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  check_bill_id VARCHAR(100), -- 盘点单id
  container_code VARCHAR(100), -- 容器编码
  sku VARCHAR(100), -- 货品编码
  qty INT, -- 账面数量
  check_qty INT -- 盘点数量
);

-- 盘点单流水
CREATE TABLE IF NOT EXISTS wms_check_bill_flow (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  order_no VARCHAR(100), -- 单号
  status VARCHAR(100), -- 状态
  remark VARCHAR(100) -- 备注
);

-- 盘点单容器
CREATE TABLE IF NOT EXISTS wms_check_bill_list (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  order_no VARCHAR(100), -- 单号
  container_code VARCHAR(100), -- 容器编码
  status VARCHAR(100) -- 状态
);

-- 容器
CREATE TABLE IF NOT EXISTS wms_container (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  container_code VARCHAR(100), -- 容器编码
  container_type VARCHAR(100), -- 容器类型
  loc_code VARCHAR(100) -- 库位编码
);

-- 容器配置
CREATE TABLE IF NOT EXISTS wms_container_config (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  container_type VARCHAR(100), -- 容器类型
  layer_count INT, -- 层数
  remark VARCHAR(100) -- 备注
);

-- 容器货品
CREATE TABLE IF NOT EXISTS wms_container_goods (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  container_id VARCHAR(100), -- 容器id
  sku VARCHAR(100), -- 货品编码
  qty INT -- 数量
);

-- 容器日志
CREATE TABLE IF NOT EXISTS wms_container_log (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  container_code VARCHAR(100), -- 容器编码
  operation VARCHAR(100), -- 操作
  remark VARCHAR(100) -- 备注
);

-- 货品
CREATE TABLE IF NOT EXISTS wms_goods (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  sku VARCHAR(100), -- 货品编码
  goods_name VARCHAR(100), -- 货品名称
  goods_type VARCHAR(100) -- 货品类型
);

-- 货品日志
CREATE TABLE IF NOT EXISTS wms_goods_log (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  sku VARCHAR(100), -- 货品编码
  operation VARCHAR(100), -- 操作
  qty INT -- 数量
);

-- 料格
CREATE TABLE IF NOT EXISTS wms_loc (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  loc_code VARCHAR(100), -- 库位编码
  status VARCHAR(100) -- 状态
);

-- 站台
CREATE TABLE IF NOT EXISTS wms_station (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  station_code VARCHAR(100), -- 站台编码
  station_name VARCHAR(100), -- 站台名称
  loc_code VARCHAR(100) -- 料格编码
);

-- 站台点位
CREATE TABLE IF NOT EXISTS wms_station_point (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  station_code VARCHAR(100), -- 站台编码
  point_code VARCHAR(100) -- 点位编码
);

-- 货主
CREATE TABLE IF NOT EXISTS wms_owner (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  owner_code VARCHAR(100), -- 货主编码
  owner_name VARCHAR(100) -- 货主名称
);

-- 仓库
CREATE TABLE IF NOT EXISTS wms_ware (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  ware_code VARCHAR(100), -- 仓库编码
  ware_name VARCHAR(100) -- 仓库名称
);

-- 库区
CREATE TABLE IF NOT EXISTS wms_area (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  area_code VARCHAR(100), -- 库区编码
  area_name VARCHAR(100), -- 库区名称
  ware_code VARCHAR(100) -- 仓库编码
);

-- 告警
CREATE TABLE IF NOT EXISTS wms_alarm (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  device_code VARCHAR(100), -- 设备编码
  alarm_msg VARCHAR(100), -- 告警信息
  status VARCHAR(100) -- 状态
);

-- 出入库记录
CREATE TABLE IF NOT EXISTS wms_put_and_out_record (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  record_type VARCHAR(100), -- 类型
  container_code VARCHAR(100), -- 容器编码
  sku VARCHAR(100), -- 货品编码
  qty INT -- 数量
);

-- 入库单
CREATE TABLE IF NOT EXISTS wms_ro (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  order_no VARCHAR(100), -- 单号
  status VARCHAR(100) -- 状态
);

-- 入库单明细
CREATE TABLE IF NOT EXISTS wms_ro_item (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  ro_id VARCHAR(100), -- 入库单id
  sku VARCHAR(100), -- 货品编码
  qty INT -- 数量
);

-- 物料
CREATE TABLE IF NOT EXISTS wms_sku (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  sku VARCHAR(100), -- 物料编码
  sku_name VARCHAR(100), -- 物料名称
  spec VARCHAR(100) -- 规格
);

-- 出库单
CREATE TABLE IF NOT EXISTS wms_so (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  order_no VARCHAR(100), -- 单号
  status VARCHAR(100) -- 状态
);

-- 出库单明细
CREATE TABLE IF NOT EXISTS wms_so_item (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  so_id VARCHAR(100), -- 出库单id
  sku VARCHAR(100), -- 货品编码
  qty INT -- 数量
);

-- 货品推送异常
CREATE TABLE IF NOT EXISTS xh_goods_push_error (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  sku VARCHAR(100), -- 货品编码
  error_msg VARCHAR(100) -- 异常信息
);

-- 任务推送异常
CREATE TABLE IF NOT EXISTS xh_task_push_error (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  task_id VARCHAR(100), -- 任务id
  error_msg VARCHAR(100) -- 异常信息
);

-- 出库单
CREATE TABLE IF NOT EXISTS xh_out_order (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  order_no VARCHAR(100), -- 单号
  status VARCHAR(100) -- 状态
);

-- 出库单明细
CREATE TABLE IF NOT EXISTS xh_out_order_item (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  order_id VARCHAR(100), -- 出库单id
  sku VARCHAR(100), -- 货品编码
  qty INT -- 数量
);

-- 出库单料箱
CREATE TABLE IF NOT EXISTS xh_out_order_box (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  order_no VARCHAR(100), -- 单号
  box_code VARCHAR(100) -- 箱码
);

-- 出库单下发
CREATE TABLE IF NOT EXISTS xh_out_order_delivery (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  order_no VARCHAR(100), -- 单号
  status VARCHAR(100) -- 状态
);

-- 出库单下发明细
CREATE TABLE IF NOT EXISTS xh_out_order_delivery_item (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  delivery_id VARCHAR(100), -- 下发id
  sku VARCHAR(100), -- 货品编码
  qty INT -- 数量
);

-- 一次下架
CREATE TABLE IF NOT EXISTS xh_out_order_first_pick (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  order_no VARCHAR(100), -- 单号
  pallet_code VARCHAR(100), -- 托盘码
  qty INT -- 数量
);

-- 二次下架
CREATE TABLE IF NOT EXISTS xh_out_order_second_pick (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  order_no VARCHAR(100), -- 单号
  box_code VARCHAR(100), -- 箱码
  qty INT -- 数量
);

-- 出库单托盘
CREATE TABLE IF NOT EXISTS xh_out_order_pallet (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  order_no VARCHAR(100), -- 单号
  pallet_code VARCHAR(100) -- 托盘码
);

-- 出库需求单
CREATE TABLE IF NOT EXISTS xh_out_order_requirement (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  requirement_no VARCHAR(100), -- 需求单号
  status VARCHAR(100) -- 状态
);

-- 出库需求单明细
CREATE TABLE IF NOT EXISTS xh_out_order_requirement_item (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  order_no VARCHAR(100), -- 需求单id
  sku VARCHAR(100), -- 货品编码
  qty INT -- 数量
);

-- 分拣位
CREATE TABLE IF NOT EXISTS xh_sort_loc (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  loc_code VARCHAR(100), -- 分拣位编码
  order_no VARCHAR(100) -- 单号
);

CREATE VIEW IF NOT EXISTS view_wms_stock_loc_sku AS SELECT id, ware_code, loc_code, pallet_code, box_code, sku, goods_name, batch_no, qty FROM wms_stock_loc_sku;
