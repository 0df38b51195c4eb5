SELECT * FROM jimu_report_ext_data WHERE 1 = 1
<#if (jimuReportExtData.bizType)?has_content> AND biz_type = :jimuReportExtData.bizType</#if>
<#if (jimuReportExtData.name)?has_content> AND name LIKE :jimuReportExtData.name</#if>
<#if (jimuReportExtData.status)??> AND status = :jimuReportExtData.status</#if>
ORDER BY create_time DESC, id DESC
