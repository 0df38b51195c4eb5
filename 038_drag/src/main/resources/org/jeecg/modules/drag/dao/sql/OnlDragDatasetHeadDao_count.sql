SELECT COUNT(*) FROM onl_drag_dataset_head WHERE name = :onlDragDatasetHead.name
<#if isGroup?? && isGroup> AND (parent_id IS NULL OR parent_id = '')</#if>
<#if isUpdate?? && isUpdate> AND id <> :onlDragDatasetHead.id</#if>
