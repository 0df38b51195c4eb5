SELECT * FROM jimu_report_data_source WHERE 1 = 1
<#if (ds.createBy)?has_content> AND create_by = :ds.createBy</#if>
<#if (ds.type)?has_content> AND type = :ds.type</#if>
<#if (ds.withoutDbType)?has_content> AND (db_type IS NULL OR db_type <> :ds.withoutDbType)</#if>
<#if (ds.name)?has_content> AND name LIKE :ds.name</#if>
<#if (ds.keyword)?has_content> AND (name LIKE :ds.keyword OR code LIKE :ds.keyword)</#if>
<#if (ds.tenantId)?has_content> AND tenant_id = :ds.tenantId</#if>
ORDER BY create_time DESC, id DESC
