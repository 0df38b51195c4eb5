SELECT * FROM (
  SELECT id, name, 'category' AS type, create_by, update_time, tenant_id, del_flag FROM jimu_report_category
  WHERE source_type = 'drag'
  UNION ALL
  SELECT id, name, 'page' AS type, create_by, update_time, tenant_id, del_flag FROM onl_drag_page
) recycle WHERE del_flag = :recycleVo.delFlag
<#if (recycleVo.createBy)?has_content> AND create_by = :recycleVo.createBy</#if>
<#if (recycleVo.tenantId)??> AND tenant_id = :recycleVo.tenantId</#if>
ORDER BY update_time DESC, id
