INSERT INTO onl_drag_dataset_item (id, head_id, field_name, field_txt, field_type, order_num, dict_code, dict_table, dict_text,
  create_by, create_time)
VALUES (:onlDragDatasetItem.id, :onlDragDatasetItem.headId, :onlDragDatasetItem.fieldName, :onlDragDatasetItem.fieldTxt,
  :onlDragDatasetItem.fieldType, :onlDragDatasetItem.orderNum, :onlDragDatasetItem.dictCode, :onlDragDatasetItem.dictTable,
  :onlDragDatasetItem.dictText, :onlDragDatasetItem.createBy, CURRENT_TIMESTAMP)
