INSERT INTO onl_drag_page_comp (id, page_id, component, config, create_by, create_time, update_by, update_time)
VALUES (:onlDragPageComp.id, :onlDragPageComp.pageId, :onlDragPageComp.component, :onlDragPageComp.config,
  :onlDragPageComp.createBy, CURRENT_TIMESTAMP, :onlDragPageComp.updateBy, :onlDragPageComp.updateTime)
