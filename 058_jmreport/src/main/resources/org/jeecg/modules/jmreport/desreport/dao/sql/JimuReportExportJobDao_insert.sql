INSERT INTO jimu_report_export_job (id, name, report_conf, exec_interval, status, receiver_email, file_sync_path,
  tenant_id, begin_time, end_time, last_run_time)
VALUES (:jimuReportExportJob.id, :jimuReportExportJob.name, :jimuReportExportJob.reportConf,
  :jimuReportExportJob.execInterval, :jimuReportExportJob.status, :jimuReportExportJob.receiverEmail,
  :jimuReportExportJob.fileSyncPath, :jimuReportExportJob.tenantId, :jimuReportExportJob.beginTime,
  :jimuReportExportJob.endTime, :jimuReportExportJob.lastRunTime)
