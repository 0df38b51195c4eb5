SELECT * FROM jimu_report_i18n WHERE i18n_key IN (:keyList)
<#if tenantId?has_content> AND tenant_id = :tenantId</#if>
ORDER BY create_time, id
