SELECT * FROM jimu_report_export_log WHERE 1 = 1
<#if (jimuReportExportLog.batchNo)?has_content> AND batch_no LIKE :jimuReportExportLog.batchNo</#if>
<#if (jimuReportExportLog.fromId)?has_content> AND from_id = :jimuReportExportLog.fromId</#if>
<#if (jimuReportExportLog.tenantId)?has_content> AND tenant_id = :jimuReportExportLog.tenantId</#if>
ORDER BY create_time DESC, id DESC
