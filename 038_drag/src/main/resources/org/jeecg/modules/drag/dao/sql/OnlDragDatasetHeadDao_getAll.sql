SELECT * FROM onl_drag_dataset_head WHERE 1 = 1
<#if (onlDragDatasetHead.name)?has_content> AND name LIKE :onlDragDatasetHead.name</#if>
<#if (onlDragDatasetHead.code)?has_content> AND code = :onlDragDatasetHead.code</#if>
<#if (onlDragDatasetHead.parentId)?has_content> AND parent_id = :onlDragDatasetHead.parentId</#if>
<#if (onlDragDatasetHead.dataType)?has_content> AND data_type = :onlDragDatasetHead.dataType</#if>
<#if (onlDragDatasetHead.createBy)?has_content> AND create_by = :onlDragDatasetHead.createBy</#if>
<#if (onlDragDatasetHead.tenantId)?has_content> AND tenant_id = :onlDragDatasetHead.tenantId</#if>
ORDER BY create_time DESC, id DESC
