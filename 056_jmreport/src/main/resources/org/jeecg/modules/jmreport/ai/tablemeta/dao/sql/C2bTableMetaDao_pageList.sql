SELECT * FROM chat2bi_table_meta WHERE 1 = 1
<#if meta.dbSourceType?has_content> AND db_source_type = :meta.dbSourceType</#if>
<#if meta.dbSourceId?has_content> AND db_source_id = :meta.dbSourceId</#if>
<#if meta.tableName?has_content> AND INSTR(table_name, :meta.tableName) > 0</#if>
<#if meta.isEnabled??> AND is_enabled = :meta.isEnabled</#if>
<#if meta.tenantId??> AND tenant_id = :meta.tenantId</#if>
ORDER BY table_name
