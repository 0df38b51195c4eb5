-- 021_modules: warehouse (wms) tables. Columns follow the entity fields.

CREATE TABLE IF NOT EXISTS wms_stock_loc_sku (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  ware_code VARCHAR(100) COMMENT '仓库编码',
  loc_code VARCHAR(100) COMMENT '库位编码',
  pallet_code VARCHAR(100) COMMENT '托盘码',
  box_code VARCHAR(100) COMMENT '箱码',
  sku VARCHAR(100) COMMENT '货品编码',
  goods_name VARCHAR(100) COMMENT '货品名称',
  batch_no VARCHAR(100) COMMENT '批次号',
  qty INT COMMENT '数量'
) COMMENT '库位货品库存';

CREATE TABLE IF NOT EXISTS wms_pallet (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  pallet_code VARCHAR(100) COMMENT '托盘码',
  loc_code VARCHAR(100) COMMENT '库位编码',
  status VARCHAR(100) COMMENT '状态'
) COMMENT '托盘';

CREATE TABLE IF NOT EXISTS wms_task (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  task_type VARCHAR(100) COMMENT '任务类型',
  task_status VARCHAR(100) COMMENT '任务状态'
) COMMENT '任务';

CREATE TABLE IF NOT EXISTS wms_task_item (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  task_id VARCHAR(100) COMMENT '任务id',
  task_type VARCHAR(100) COMMENT '任务类型',
  container_code VARCHAR(100) COMMENT '容器编码',
  from_loc VARCHAR(100) COMMENT '起点',
  to_loc VARCHAR(100) COMMENT '终点',
  task_status VARCHAR(100) COMMENT '任务状态',
  user_name VARCHAR(100) COMMENT '操作人'
) COMMENT '任务子项';

CREATE TABLE IF NOT EXISTS wms_check_bill (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  order_no VARCHAR(100) COMMENT '单号',
  status VARCHAR(100) COMMENT '状态'
) COMMENT '盘点单';

CREATE TABLE IF NOT EXISTS wms_check_bill_detail (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  check_bill_id VARCHAR(100) COMMENT '盘点单id',
  container_code VARCHAR(100) COMMENT '容器编码',
  sku VARCHAR(100) COMMENT '货品编码',
  qty INT COMMENT '账面数量',
  check_qty INT COMMENT '盘点数量'
) COMMENT '盘点单详情';

CREATE TABLE IF NOT EXISTS wms_check_bill_flow (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  order_no VARCHAR(100) COMMENT '单号',
  status VARCHAR(100) COMMENT '状态',
  remark VARCHAR(100) COMMENT '备注'
) COMMENT '盘点单流水';

CREATE TABLE IF NOT EXISTS wms_check_bill_list (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  order_no VARCHAR(100) COMMENT '单号',
  container_code VARCHAR(100) COMMENT '容器编码',
  status VARCHAR(100) COMMENT '状态'
) COMMENT '盘点单容器';

CREATE TABLE IF NOT EXISTS wms_container (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  container_code VARCHAR(100) COMMENT '容器编码',
  container_type VARCHAR(100) COMMENT '容器类型',
  loc_code VARCHAR(100) COMMENT '库位编码'
) COMMENT '容器';

CREATE TABLE IF NOT EXISTS wms_container_config (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  container_type VARCHAR(100) COMMENT '容器类型',
  layer_count INT COMMENT '层数',
  remark VARCHAR(100) COMMENT '备注'
) COMMENT '容器配置';

CREATE TABLE IF NOT EXISTS wms_container_goods (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  container_id VARCHAR(100) COMMENT '容器id',
  sku VARCHAR(100) COMMENT '货品编码',
  qty INT COMMENT '数量'
) COMMENT '容器货品';

CREATE TABLE IF NOT EXISTS wms_container_log (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  container_code VARCHAR(100) COMMENT '容器编码',
  operation VARCHAR(100) COMMENT '操作',
  remark VARCHAR(100) COMMENT '备注'
) COMMENT '容器日志';

CREATE TABLE IF NOT EXISTS wms_goods (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  sku VARCHAR(100) COMMENT '货品编码',
  goods_name VARCHAR(100) COMMENT '货品名称',
  goods_type VARCHAR(100) COMMENT '货品类型'
) COMMENT '货品';

CREATE TABLE IF NOT EXISTS wms_goods_log (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  sku VARCHAR(100) COMMENT '货品编码',
  operation VARCHAR(100) COMMENT '操作',
  qty INT COMMENT '数量'
) COMMENT '货品日志';

CREATE TABLE IF NOT EXISTS wms_loc (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  loc_code VARCHAR(100) COMMENT '库位编码',
  status VARCHAR(100) COMMENT '状态'
) COMMENT '料格';

CREATE TABLE IF NOT EXISTS wms_station (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  station_code VARCHAR(100) COMMENT '站台编码',
  station_name VARCHAR(100) COMMENT '站台名称',
  loc_code VARCHAR(100) COMMENT '料格编码'
) COMMENT '站台';

CREATE TABLE IF NOT EXISTS wms_station_point (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  station_code VARCHAR(100) COMMENT '站台编码',
  point_code VARCHAR(100) COMMENT '点位编码'
) COMMENT '站台点位';

CREATE TABLE IF NOT EXISTS wms_owner (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  owner_code VARCHAR(100) COMMENT '货主编码',
  owner_name VARCHAR(100) COMMENT '货主名称'
) COMMENT '货主';

CREATE TABLE IF NOT EXISTS wms_ware (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  ware_code VARCHAR(100) COMMENT '仓库编码',
  ware_name VARCHAR(100) COMMENT '仓库名称'
) COMMENT '仓库';

CREATE TABLE IF NOT EXISTS wms_area (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  area_code VARCHAR(100) COMMENT '库区编码',
  area_name VARCHAR(100) COMMENT '库区名称',
  ware_code VARCHAR(100) COMMENT '仓库编码'
) COMMENT '库区';

CREATE TABLE IF NOT EXISTS wms_alarm (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  device_code VARCHAR(100) COMMENT '设备编码',
  alarm_msg VARCHAR(100) COMMENT '告警信息',
  status VARCHAR(100) COMMENT '状态'
) COMMENT '告警';

CREATE TABLE IF NOT EXISTS wms_put_and_out_record (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  record_type VARCHAR(100) COMMENT '类型',
  container_code VARCHAR(100) COMMENT '容器编码',
  sku VARCHAR(100) COMMENT '货品编码',
  qty INT COMMENT '数量'
) COMMENT '出入库记录';

CREATE TABLE IF NOT EXISTS wms_ro (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  order_no VARCHAR(100) COMMENT '单号',
  status VARCHAR(100) COMMENT '状态'
) COMMENT '入库单';

CREATE TABLE IF NOT EXISTS wms_ro_item (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  ro_id VARCHAR(100) COMMENT '入库单id',
  sku VARCHAR(100) COMMENT '货品编码',
  qty INT COMMENT '数量'
) COMMENT '入库单明细';

CREATE TABLE IF NOT EXISTS wms_sku (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  sku VARCHAR(100) COMMENT '物料编码',
  sku_name VARCHAR(100) COMMENT '物料名称',
  spec VARCHAR(100) COMMENT '规格'
) COMMENT '物料';

CREATE TABLE IF NOT EXISTS wms_so (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  order_no VARCHAR(100) COMMENT '单号',
  status VARCHAR(100) COMMENT '状态'
) COMMENT '出库单';

CREATE TABLE IF NOT EXISTS wms_so_item (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  so_id VARCHAR(100) COMMENT '出库单id',
  sku VARCHAR(100) COMMENT '货品编码',
  qty INT COMMENT '数量'
) COMMENT '出库单明细';

CREATE TABLE IF NOT EXISTS xh_goods_push_error (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  sku VARCHAR(100) COMMENT '货品编码',
  error_msg VARCHAR(100) COMMENT '异常信息'
) COMMENT '货品推送异常';

CREATE TABLE IF NOT EXISTS xh_task_push_error (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  task_id VARCHAR(100) COMMENT '任务id',
  error_msg VARCHAR(100) COMMENT '异常信息'
) COMMENT '任务推送异常';

CREATE TABLE IF NOT EXISTS xh_out_order (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  order_no VARCHAR(100) COMMENT '单号',
  status VARCHAR(100) COMMENT '状态'
) COMMENT '出库单';

CREATE TABLE IF NOT EXISTS xh_out_order_item (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  order_id VARCHAR(100) COMMENT '出库单id',
  sku VARCHAR(100) COMMENT '货品编码',
  qty INT COMMENT '数量'
) COMMENT '出库单明细';

CREATE TABLE IF NOT EXISTS xh_out_order_box (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  order_no VARCHAR(100) COMMENT '单号',
  box_code VARCHAR(100) COMMENT '箱码'
) COMMENT '出库单料箱';

CREATE TABLE IF NOT EXISTS xh_out_order_delivery (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  order_no VARCHAR(100) COMMENT '单号',
  status VARCHAR(100) COMMENT '状态'
) COMMENT '出库单下发';

CREATE TABLE IF NOT EXISTS xh_out_order_delivery_item (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  delivery_id VARCHAR(100) COMMENT '下发id',
  sku VARCHAR(100) COMMENT '货品编码',
  qty INT COMMENT '数量'
) COMMENT '出库单下发明细';

CREATE TABLE IF NOT EXISTS xh_out_order_first_pick (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  order_no VARCHAR(100) COMMENT '单号',
  pallet_code VARCHAR(100) COMMENT '托盘码',
  qty INT COMMENT '数量'
) COMMENT '一次下架';

CREATE TABLE IF NOT EXISTS xh_out_order_second_pick (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  order_no VARCHAR(100) COMMENT '单号',
  box_code VARCHAR(100) COMMENT '箱码',
  qty INT COMMENT '数量'
) COMMENT '二次下架';

CREATE TABLE IF NOT EXISTS xh_out_order_pallet (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  order_no VARCHAR(100) COMMENT '单号',
  pallet_code VARCHAR(100) COMMENT '托盘码'
) COMMENT '出库单托盘';

CREATE TABLE IF NOT EXISTS xh_out_order_requirement (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  requirement_no VARCHAR(100) COMMENT '需求单号',
  status VARCHAR(100) COMMENT '状态'
) COMMENT '出库需求单';

CREATE TABLE IF NOT EXISTS xh_out_order_requirement_item (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  order_no VARCHAR(100) COMMENT '需求单id',
  sku VARCHAR(100) COMMENT '货品编码',
  qty INT COMMENT '数量'
) COMMENT '出库需求单明细';

CREATE TABLE IF NOT EXISTS xh_sort_loc (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  loc_code VARCHAR(100) COMMENT '分拣位编码',
  order_no VARCHAR(100) COMMENT '单号'
) COMMENT '分拣位';

CREATE OR REPLACE VIEW view_wms_stock_loc_sku AS SELECT id, ware_code, loc_code, pallet_code, box_code, sku, goods_name, batch_no, qty FROM wms_stock_loc_sku;
