SELECT * FROM chat2bi_table_meta WHERE 1 = 1
<#if dbSourceId?has_content> AND db_source_id = :dbSourceId</#if>
<#if tableName?has_content> AND INSTR(table_name, :tableName) > 0</#if>
<#if excludeTables?has_content> AND INSTR(:excludeTables, CONCAT('''', table_name, '''')) = 0</#if>
ORDER BY table_name ASC
