SELECT * FROM jimu_report_category WHERE 1 = 1
<#if (category.delFlag)??> AND del_flag = :category.delFlag</#if>
<#if (category.sourceType)?has_content> AND source_type = :category.sourceType</#if>
<#if (category.parentId)?has_content> AND parent_id = :category.parentId</#if>
<#if (category.name)?has_content> AND INSTR(name, :category.name) > 0</#if>
<#if (category.tenantId)??> AND tenant_id = :category.tenantId</#if>
ORDER BY sort_no, create_time
