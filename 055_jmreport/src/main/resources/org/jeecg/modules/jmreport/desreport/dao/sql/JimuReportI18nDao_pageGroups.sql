SELECT i18n_key, report_id, MAX(biz_type) AS biz_type, MAX(remark) AS remark, MAX(source_text) AS source_text
FROM jimu_report_i18n WHERE 1 = 1
<#if keyword?has_content> AND (INSTR(i18n_key, :keyword) > 0 OR INSTR(source_text, :keyword) > 0 OR INSTR(target_text, :keyword) > 0)</#if>
<#if scope?has_content && scope == 'global'> AND (report_id IS NULL OR report_id = '')</#if>
<#if scope?has_content && scope == 'report'> AND report_id IS NOT NULL AND report_id <> ''</#if>
<#if reportId?has_content> AND report_id = :reportId</#if>
<#if bizType?has_content> AND biz_type = :bizType</#if>
<#if tenantId?has_content> AND tenant_id = :tenantId</#if>
GROUP BY i18n_key, report_id
ORDER BY MAX(create_time) DESC, i18n_key
