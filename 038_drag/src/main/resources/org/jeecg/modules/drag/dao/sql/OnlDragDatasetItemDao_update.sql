UPDATE onl_drag_dataset_item SET head_id = :onlDragDatasetItem.headId, field_name = :onlDragDatasetItem.fieldName,
  field_txt = :onlDragDatasetItem.fieldTxt, field_type = :onlDragDatasetItem.fieldType, order_num = :onlDragDatasetItem.orderNum,
  dict_code = :onlDragDatasetItem.dictCode, dict_table = :onlDragDatasetItem.dictTable, dict_text = :onlDragDatasetItem.dictText
WHERE id = :onlDragDatasetItem.id
