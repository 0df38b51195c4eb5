INSERT INTO onl_drag_page (id, name, path, template, style, design_type, type, iz_template, protection_code,
  visits_num, low_app_id, tenant_id, update_count, create_by, create_time, update_by, update_time)
VALUES (:onlDragPage.id, :onlDragPage.name, :onlDragPage.path, :onlDragPage.template, :onlDragPage.style,
  :onlDragPage.designType, :onlDragPage.type, :onlDragPage.izTemplate, :onlDragPage.protectionCode,
  :onlDragPage.visitsNum, :onlDragPage.lowAppId, :onlDragPage.tenantId, COALESCE(:onlDragPage.updateCount, 1), :onlDragPage.createBy,
  CURRENT_TIMESTAMP, :onlDragPage.updateBy, :onlDragPage.updateTime)
