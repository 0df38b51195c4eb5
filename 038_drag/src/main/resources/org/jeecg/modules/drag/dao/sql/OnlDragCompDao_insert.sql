INSERT INTO onl_drag_comp (id, parent_id, comp_name, comp_type, comp_config, icon, order_num, status, create_by, create_time)
VALUES (:onlDragComp.id, :onlDragComp.parentId, :onlDragComp.compName, :onlDragComp.compType, :onlDragComp.compConfig,
  :onlDragComp.icon, :onlDragComp.orderNum, :onlDragComp.status, :onlDragComp.createBy, CURRENT_TIMESTAMP)
