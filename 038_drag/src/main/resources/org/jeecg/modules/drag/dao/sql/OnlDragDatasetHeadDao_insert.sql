INSERT INTO onl_drag_dataset_head (id, name, code, parent_id, db_source, query_sql, data_type, iz_agent, content,
  api_method, tenant_id, create_by, create_time)
VALUES (:onlDragDatasetHead.id, :onlDragDatasetHead.name, :onlDragDatasetHead.code, :onlDragDatasetHead.parentId,
  :onlDragDatasetHead.dbSource, :onlDragDatasetHead.querySql, :onlDragDatasetHead.dataType, :onlDragDatasetHead.izAgent,
  :onlDragDatasetHead.content, :onlDragDatasetHead.apiMethod, :onlDragDatasetHead.tenantId, :onlDragDatasetHead.createBy,
  CURRENT_TIMESTAMP)
