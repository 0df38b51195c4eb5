SELECT COUNT(1) FROM onl_drag_comp WHERE 1 = 1
<#if checkName> AND comp_name = :onlDragComp.compName</#if>
<#if checkType> AND comp_type = :onlDragComp.compType</#if>
<#if isUpdate> AND id <> :onlDragComp.id</#if>
