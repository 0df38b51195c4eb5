SELECT * FROM chat2bi_table_meta WHERE db_source_type = :type AND db_source_id = :id AND table_name IN (:tableNames)
ORDER BY table_name
