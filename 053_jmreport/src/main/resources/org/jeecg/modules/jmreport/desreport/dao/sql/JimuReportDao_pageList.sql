SELECT * FROM jimu_report WHERE 1 = 1
<#if (jimuReport.name)?has_content> AND name LIKE :jimuReport.name</#if>
<#if (jimuReport.delFlag)??> AND del_flag = :jimuReport.delFlag</#if>
<#if (jimuReport.template)??> AND template = :jimuReport.template</#if>
<#if (jimuReport.createBy)?has_content> AND create_by = :jimuReport.createBy</#if>
<#if (jimuReport.tenantId)?has_content> AND tenant_id = :jimuReport.tenantId</#if>
<#if (jimuReport.type)?has_content> AND type = :jimuReport.type</#if>
<#if typeList?has_content> AND type IN (:typeList)</#if>
<#if (sortBy!'') == 'name'>ORDER BY name, id<#elseif (sortBy!'') == 'updateTime'>ORDER BY update_time DESC, id DESC<#elseif (sortBy!'') == 'viewCount'>ORDER BY view_count DESC, id DESC<#else>ORDER BY create_time DESC, id DESC</#if>
