SELECT * FROM onl_drag_dataset_item WHERE 1 = 1
<#if (onlDragDatasetItem.headId)?has_content> AND head_id = :onlDragDatasetItem.headId</#if>
<#if (onlDragDatasetItem.fieldName)?has_content> AND field_name = :onlDragDatasetItem.fieldName</#if>
ORDER BY order_num, id
