UPDATE onl_drag_dataset_param SET head_id = :onlDragDatasetParam.headId, param_name = :onlDragDatasetParam.paramName,
  param_value = :onlDragDatasetParam.paramValue, dict_code = :onlDragDatasetParam.dictCode
WHERE id = :onlDragDatasetParam.id
