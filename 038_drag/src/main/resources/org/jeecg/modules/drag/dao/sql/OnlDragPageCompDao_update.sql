UPDATE onl_drag_page_comp SET update_time = CURRENT_TIMESTAMP
<#if (onlDragPageComp.pageId)??>, page_id = :onlDragPageComp.pageId</#if>
<#if (onlDragPageComp.component)??>, component = :onlDragPageComp.component</#if>
<#if (onlDragPageComp.config)??>, config = :onlDragPageComp.config</#if>
<#if (onlDragPageComp.updateBy)??>, update_by = :onlDragPageComp.updateBy</#if>
WHERE id = :onlDragPageComp.id
