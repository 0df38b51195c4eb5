INSERT INTO jimu_report_data_source (id, name, db_type, db_driver, db_url, db_username, db_password,
  connect_times, create_by, create_time, tenant_id, type)
VALUES (:onlDragDataSource.id, :onlDragDataSource.name, :onlDragDataSource.dbType, :onlDragDataSource.dbDriver,
  :onlDragDataSource.dbUrl, :onlDragDataSource.dbUsername, :onlDragDataSource.dbPassword,
  :onlDragDataSource.connectTimes, :onlDragDataSource.createBy, CURRENT_TIMESTAMP, :onlDragDataSource.tenantId,
  :onlDragDataSource.type)
