INSERT INTO onl_drag_dataset_param (id, head_id, param_name, param_value, dict_code, create_by, create_time)
VALUES (:onlDragDatasetParam.id, :onlDragDatasetParam.headId, :onlDragDatasetParam.paramName,
  :onlDragDatasetParam.paramValue, :onlDragDatasetParam.dictCode, :onlDragDatasetParam.createBy, CURRENT_TIMESTAMP)
