SELECT COUNT(*) FROM jimu_report_data_source WHERE 1 = 1
<#if (onlDragDataSource.name)?has_content> AND name LIKE :onlDragDataSource.name</#if>
<#if (onlDragDataSource.type)?has_content> AND type = :onlDragDataSource.type</#if>
<#if (onlDragDataSource.createBy)?has_content> AND create_by = :onlDragDataSource.createBy</#if>
<#if (onlDragDataSource.tenantId)?has_content> AND tenant_id = :onlDragDataSource.tenantId</#if>
