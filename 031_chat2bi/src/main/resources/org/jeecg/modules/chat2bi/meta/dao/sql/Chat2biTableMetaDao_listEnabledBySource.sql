SELECT * FROM chat2bi_table_meta WHERE db_source_id = :dbSourceId AND is_enabled = 1
<#if excludeTables?has_content> AND table_name NOT IN (${excludeTables})</#if>
ORDER BY table_name ASC
