UPDATE onl_drag_page_comp SET page_id = :onlDragPageComp.pageId, component = :onlDragPageComp.component,
  config = :onlDragPageComp.config, update_by = :onlDragPageComp.updateBy, update_time = CURRENT_TIMESTAMP
WHERE id = :onlDragPageComp.id
