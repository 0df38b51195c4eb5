SELECT * FROM chat2bi_table_meta WHERE db_source_type = :type AND db_source_id = :id
AND (1 = 0<#list patterns as p> OR table_name LIKE ${DaoFormat.getInStrs(p)}</#list>)
ORDER BY table_name
