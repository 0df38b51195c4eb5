UPDATE jimu_report_i18n SET i18n_key = :newKey, report_id = :newReportId, update_by = :updateBy, update_time = :updateTime
WHERE i18n_key = :oldKey
<#if oldReportId?has_content> AND report_id = :oldReportId<#else> AND (report_id IS NULL OR report_id = '')</#if>
<#if tenantId?has_content> AND tenant_id = :tenantId</#if>
