SELECT * FROM chat2bi_domain WHERE 1 = 1
<#if d.name?has_content> AND INSTR(name, :d.name) > 0</#if>
<#if d.status?has_content> AND status = :d.status</#if>
<#if saasMode?? && saasMode?lower_case == 'created'> AND create_by = :createBy
<#elseif saasMode?? && saasMode?lower_case == 'tenant'> AND tenant_id = :d.tenantId
</#if>
ORDER BY sort_no ASC, create_time DESC
