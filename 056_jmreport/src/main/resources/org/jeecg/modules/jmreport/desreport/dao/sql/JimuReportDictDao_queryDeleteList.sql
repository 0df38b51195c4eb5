SELECT * FROM jimu_dict WHERE del_flag = 1
<#if username?has_content> AND create_by = :username</#if>
<#if tenantId?has_content> AND tenant_id = :tenantId</#if>
ORDER BY update_time DESC, id DESC
