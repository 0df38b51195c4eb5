SELECT * FROM jimu_report_category WHERE 1 = 1
<#if (category.delFlag)??> AND del_flag = :category.delFlag</#if>
<#if (category.parentId)?has_content> AND parent_id = :category.parentId</#if>
<#if (category.sourceType)?has_content> AND source_type = :category.sourceType</#if>
<#if (category.createBy)?has_content> AND create_by = :category.createBy</#if>
<#if (category.tenantId)?has_content> AND tenant_id = :category.tenantId</#if>
<#if (category.name)?has_content> AND name LIKE :category.name</#if>
ORDER BY sort_no, create_time
