SELECT * FROM chat2bi_table_meta WHERE db_source_id = :dbSourceId AND is_enabled = 1
<#if excludeTables?has_content> AND INSTR(:excludeTables, CONCAT('''', table_name, '''')) = 0</#if>
ORDER BY table_name ASC
