<#-- an edit raises the count; the write that gives a new page (add, copy) its path keeps the count it answers -->
UPDATE onl_drag_page SET update_count = COALESCE(update_count, 0) + CASE WHEN :onlDragPage.path IS NOT NULL AND COALESCE(path, '') <> :onlDragPage.path THEN 0 ELSE 1 END, update_time = CURRENT_TIMESTAMP
<#if (onlDragPage.name)??>, name = :onlDragPage.name</#if>
<#if (onlDragPage.path)??>, path = :onlDragPage.path</#if>
<#if (onlDragPage.template)??>, template = :onlDragPage.template</#if>
<#if (onlDragPage.style)??>, style = :onlDragPage.style</#if>
<#if (onlDragPage.designType)??>, design_type = :onlDragPage.designType</#if>
<#if (onlDragPage.type)??>, type = :onlDragPage.type</#if>
<#if (onlDragPage.izTemplate)??>, iz_template = :onlDragPage.izTemplate</#if>
<#if (onlDragPage.protectionCode)??>, protection_code = :onlDragPage.protectionCode</#if>
<#if (onlDragPage.visitsNum)??>, visits_num = :onlDragPage.visitsNum</#if>
<#if (onlDragPage.lowAppId)??>, low_app_id = :onlDragPage.lowAppId</#if>
<#if (onlDragPage.tenantId)??>, tenant_id = :onlDragPage.tenantId</#if>
<#if (onlDragPage.delFlag)??>, del_flag = :onlDragPage.delFlag</#if>
<#if (onlDragPage.updateBy)??>, update_by = :onlDragPage.updateBy</#if>
WHERE id = :onlDragPage.id
<#if (onlDragPage.updateCount)??> AND update_count = :onlDragPage.updateCount</#if>
