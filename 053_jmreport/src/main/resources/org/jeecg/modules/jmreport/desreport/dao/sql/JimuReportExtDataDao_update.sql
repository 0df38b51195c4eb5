UPDATE jimu_report_ext_data SET id = :jimuReportExtData.id
<#if (jimuReportExtData.bizType)??>, biz_type = :jimuReportExtData.bizType</#if>
<#if (jimuReportExtData.name)??>, name = :jimuReportExtData.name</#if>
<#if (jimuReportExtData.dataValue)??>, data_value = :jimuReportExtData.dataValue</#if>
<#if (jimuReportExtData.status)??>, status = :jimuReportExtData.status</#if>
<#if (jimuReportExtData.updateBy)??>, update_by = :jimuReportExtData.updateBy</#if>
<#if (jimuReportExtData.updateTime)??>, update_time = :jimuReportExtData.updateTime</#if>
WHERE id = :jimuReportExtData.id
