SELECT id, name, parent_id, create_by, create_time, update_by, update_time, tenant_id, del_flag
FROM jimu_report_category WHERE del_flag = 1
<#if (jimuReport.name)?has_content> AND name LIKE :jimuReport.name</#if>
<#if (jimuReport.createBy)?has_content> AND create_by = :jimuReport.createBy</#if>
<#if (jimuReport.tenantId)?has_content> AND tenant_id = :jimuReport.tenantId</#if>
ORDER BY update_time DESC, id DESC
