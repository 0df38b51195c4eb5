UPDATE jimu_report_data_source SET name = :onlDragDataSource.name, db_type = :onlDragDataSource.dbType,
  db_driver = :onlDragDataSource.dbDriver, db_url = :onlDragDataSource.dbUrl, db_username = :onlDragDataSource.dbUsername,
<#if (onlDragDataSource.dbPassword)?has_content>  db_password = :onlDragDataSource.dbPassword,
</#if>  update_time = CURRENT_TIMESTAMP
WHERE id = :onlDragDataSource.id
