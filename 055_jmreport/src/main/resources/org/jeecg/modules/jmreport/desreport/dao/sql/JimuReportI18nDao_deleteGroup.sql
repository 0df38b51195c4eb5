DELETE FROM jimu_report_i18n WHERE i18n_key = :i18nKey
<#if reportId?has_content> AND report_id = :reportId<#else> AND (report_id IS NULL OR report_id = '')</#if>
<#if tenantId?has_content> AND tenant_id = :tenantId</#if>
