SELECT * FROM onl_drag_comp WHERE 1 = 1
<#if (onlDragComp.parentId)?has_content> AND parent_id = :onlDragComp.parentId</#if>
<#if (onlDragComp.compName)?has_content> AND INSTR(comp_name, :onlDragComp.compName) > 0</#if>
<#if (onlDragComp.compType)?has_content> AND comp_type = :onlDragComp.compType</#if>
<#if (onlDragComp.status)?has_content> AND status = :onlDragComp.status</#if>
<#if (onlDragComp.createBy)?has_content> AND create_by = :onlDragComp.createBy</#if>
ORDER BY order_num, create_time, id
