SELECT s.id, s.report_id, r.name AS report_name, s.status, s.preview_url, s.preview_lock, s.preview_lock_status,
       s.last_update_time, s.term_of_validity
FROM jimu_report_share s JOIN jimu_report r ON r.id = s.report_id
WHERE s.status = '0' AND r.del_flag = 0
<#if reportName?has_content> AND r.name LIKE :reportName</#if>
<#if username?has_content> AND r.create_by = :username</#if>
<#if tenantId?has_content> AND r.tenant_id = :tenantId</#if>
ORDER BY s.last_update_time DESC, s.id DESC
