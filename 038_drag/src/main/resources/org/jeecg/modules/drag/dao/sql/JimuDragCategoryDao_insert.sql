INSERT INTO jimu_report_category (id, name, parent_id, iz_leaf, source_type, create_by, create_time, update_by, update_time,
  tenant_id, del_flag, sort_no)
VALUES (:category.id, :category.name, :category.parentId, :category.izLeaf, :category.sourceType, :category.createBy,
  CURRENT_TIMESTAMP, :category.updateBy, :category.updateTime, :category.tenantId, :category.delFlag, :category.sortNo)
