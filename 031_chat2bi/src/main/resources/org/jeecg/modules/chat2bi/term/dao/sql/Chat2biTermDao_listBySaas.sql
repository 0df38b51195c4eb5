SELECT * FROM chat2bi_term WHERE domain_id = :domainId
<#if saasMode?? && saasMode?lower_case == 'created'> AND create_by = :createBy
<#elseif saasMode?? && saasMode?lower_case == 'tenant'> AND tenant_id = :tenantId
</#if>
ORDER BY sort_no ASC, create_time DESC
