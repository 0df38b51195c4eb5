INSERT INTO onl_drag_table_relation (id, aggregation_name, aggregation_desc, relation_forms, filter_condition,
  header_fields, calculate_fields, validate_info, del_flag, low_app_id, tenant_id, create_by, create_time)
VALUES (:onlDragTableRelation.id, :onlDragTableRelation.aggregationName, :onlDragTableRelation.aggregationDesc,
  :onlDragTableRelation.relationForms, :onlDragTableRelation.filterCondition, :onlDragTableRelation.headerFields,
  :onlDragTableRelation.calculateFields, :onlDragTableRelation.validateInfo, :onlDragTableRelation.delFlag,
  :onlDragTableRelation.lowAppId, :onlDragTableRelation.tenantId, :onlDragTableRelation.createBy, CURRENT_TIMESTAMP)
