UPDATE jimu_report_export_job SET name = :jimuReportExportJob.name, report_conf = :jimuReportExportJob.reportConf,
  exec_interval = :jimuReportExportJob.execInterval, status = :jimuReportExportJob.status,
  receiver_email = :jimuReportExportJob.receiverEmail, file_sync_path = :jimuReportExportJob.fileSyncPath,
  begin_time = :jimuReportExportJob.beginTime, end_time = :jimuReportExportJob.endTime,
  last_run_time = :jimuReportExportJob.lastRunTime
WHERE id = :jimuReportExportJob.id
