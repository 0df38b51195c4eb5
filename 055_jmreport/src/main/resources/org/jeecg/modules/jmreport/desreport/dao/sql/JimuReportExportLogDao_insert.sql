INSERT INTO jimu_report_export_log (id, batch_no, report_id, export_type, export_from, from_id, export_channel,
  download_path, status, err_msg, tenant_id, create_time)
VALUES (:jimuReportExportLog.id, :jimuReportExportLog.batchNo, :jimuReportExportLog.reportId, :jimuReportExportLog.exportType,
  :jimuReportExportLog.exportFrom, :jimuReportExportLog.fromId, :jimuReportExportLog.exportChannel,
  :jimuReportExportLog.downloadPath, :jimuReportExportLog.status, :jimuReportExportLog.errMsg,
  :jimuReportExportLog.tenantId, :jimuReportExportLog.createTime)
