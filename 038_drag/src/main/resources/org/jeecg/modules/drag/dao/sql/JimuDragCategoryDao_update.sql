UPDATE jimu_report_category SET name = :category.name, parent_id = :category.parentId, iz_leaf = :category.izLeaf,
  source_type = :category.sourceType, update_by = :category.updateBy, update_time = CURRENT_TIMESTAMP,
  tenant_id = :category.tenantId, del_flag = :category.delFlag, sort_no = :category.sortNo
WHERE id = :category.id
