SELECT * FROM chat2bi_report WHERE create_by = :createBy
<#if saasMode?? && saasMode?lower_case == 'tenant'> AND tenant_id = :tenantId
</#if>
ORDER BY update_time DESC, create_time DESC
