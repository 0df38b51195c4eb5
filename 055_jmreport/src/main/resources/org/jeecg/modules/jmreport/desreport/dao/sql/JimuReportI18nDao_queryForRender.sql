SELECT * FROM jimu_report_i18n WHERE i18n_key IN (:keyList)
AND (report_id IS NULL OR report_id = ''<#if reportId?has_content> OR report_id = :reportId</#if>)
<#if tenantId?has_content> AND tenant_id = :tenantId</#if>
