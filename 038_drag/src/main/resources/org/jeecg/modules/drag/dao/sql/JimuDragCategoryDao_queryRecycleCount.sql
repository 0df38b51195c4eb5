SELECT 1 AS kind, COUNT(1) AS total FROM jimu_report_category WHERE source_type = 'drag' AND del_flag = :recycleVo.delFlag
<#if (recycleVo.createBy)?has_content> AND create_by = :recycleVo.createBy</#if>
<#if (recycleVo.tenantId)??> AND tenant_id = :recycleVo.tenantId</#if>
UNION ALL
SELECT 2 AS kind, COUNT(1) AS total FROM onl_drag_page WHERE del_flag = :recycleVo.delFlag
<#if (recycleVo.createBy)?has_content> AND create_by = :recycleVo.createBy</#if>
<#if (recycleVo.tenantId)??> AND tenant_id = :recycleVo.tenantId</#if>
ORDER BY kind
