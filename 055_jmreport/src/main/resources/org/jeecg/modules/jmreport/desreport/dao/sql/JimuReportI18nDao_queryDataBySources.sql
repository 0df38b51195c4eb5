SELECT * FROM jimu_report_i18n WHERE biz_type = 'data' AND source_text IN (:sourceList)
<#if tenantId?has_content> AND tenant_id = :tenantId</#if>
ORDER BY create_time, id
