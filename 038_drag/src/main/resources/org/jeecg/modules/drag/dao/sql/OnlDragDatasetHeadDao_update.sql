UPDATE onl_drag_dataset_head SET name = :onlDragDatasetHead.name, code = :onlDragDatasetHead.code,
  parent_id = :onlDragDatasetHead.parentId, db_source = :onlDragDatasetHead.dbSource,
  query_sql = :onlDragDatasetHead.querySql, data_type = :onlDragDatasetHead.dataType,
  iz_agent = :onlDragDatasetHead.izAgent, content = :onlDragDatasetHead.content,
  api_method = :onlDragDatasetHead.apiMethod, update_by = :onlDragDatasetHead.updateBy, update_time = CURRENT_TIMESTAMP
WHERE id = :onlDragDatasetHead.id
