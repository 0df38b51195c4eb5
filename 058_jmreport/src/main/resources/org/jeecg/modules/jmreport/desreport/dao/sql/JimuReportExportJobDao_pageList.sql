SELECT * FROM jimu_report_export_job WHERE 1 = 1
<#if (jimuReportExportJob.name)?has_content> AND name LIKE :jimuReportExportJob.name</#if>
<#if (jimuReportExportJob.tenantId)?has_content> AND tenant_id = :jimuReportExportJob.tenantId</#if>
ORDER BY begin_time DESC, id DESC
