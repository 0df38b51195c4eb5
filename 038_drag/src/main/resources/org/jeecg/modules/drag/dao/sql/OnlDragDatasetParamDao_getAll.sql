SELECT * FROM onl_drag_dataset_param WHERE 1 = 1
<#if (onlDragDatasetParam.headId)?has_content> AND head_id = :onlDragDatasetParam.headId</#if>
<#if (onlDragDatasetParam.paramName)?has_content> AND INSTR(param_name, :onlDragDatasetParam.paramName) > 0</#if>
ORDER BY create_time, id
