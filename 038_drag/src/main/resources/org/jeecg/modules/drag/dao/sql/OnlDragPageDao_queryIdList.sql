SELECT id FROM onl_drag_page WHERE 1 = 1
<#if (onlDragPage.delFlag)??> AND del_flag = :onlDragPage.delFlag</#if>
<#if (onlDragPage.style)?has_content> AND style = :onlDragPage.style</#if>
