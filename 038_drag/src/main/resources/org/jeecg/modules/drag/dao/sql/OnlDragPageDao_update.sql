UPDATE onl_drag_page SET name = :onlDragPage.name, path = :onlDragPage.path, template = :onlDragPage.template,
  style = :onlDragPage.style, design_type = :onlDragPage.designType, type = :onlDragPage.type,
  iz_template = :onlDragPage.izTemplate, protection_code = :onlDragPage.protectionCode,
  visits_num = :onlDragPage.visitsNum, low_app_id = :onlDragPage.lowAppId, tenant_id = :onlDragPage.tenantId,
  update_count = COALESCE(update_count, 0) + 1, update_by = :onlDragPage.updateBy, update_time = CURRENT_TIMESTAMP
WHERE id = :onlDragPage.id
<#if (onlDragPage.updateCount)??> AND update_count = :onlDragPage.updateCount</#if>
