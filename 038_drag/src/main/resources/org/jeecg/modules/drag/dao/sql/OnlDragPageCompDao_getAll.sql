SELECT * FROM onl_drag_page_comp WHERE 1 = 1
<#if (onlDragPageComp.pageId)?has_content> AND page_id = :onlDragPageComp.pageId</#if>
<#if (onlDragPageComp.component)?has_content> AND component = :onlDragPageComp.component</#if>
ORDER BY create_time DESC, id DESC
