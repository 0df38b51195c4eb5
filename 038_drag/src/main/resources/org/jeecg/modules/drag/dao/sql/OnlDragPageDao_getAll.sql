SELECT * FROM onl_drag_page WHERE 1 = 1
<#if (onlDragPage.name)?has_content> AND name LIKE :onlDragPage.name</#if>
<#if (onlDragPage.izTemplate)?has_content> AND iz_template = :onlDragPage.izTemplate</#if>
<#if (onlDragPage.lowAppId)?has_content> AND low_app_id = :onlDragPage.lowAppId</#if>
<#if (onlDragPage.createBy)?has_content> AND create_by = :onlDragPage.createBy</#if>
<#if (onlDragPage.type)?has_content> AND type = :onlDragPage.type</#if>
<#if (onlDragPage.style)?has_content> AND style = :onlDragPage.style</#if>
<#if (onlDragPage.tenantId)??> AND tenant_id = :onlDragPage.tenantId</#if>
<#if (onlDragPage.delFlag)??> AND COALESCE(del_flag, 0) = :onlDragPage.delFlag</#if>
ORDER BY create_time DESC, id DESC
