UPDATE jimu_report_export_log SET status = :jimuReportExportLog.status, err_msg = :jimuReportExportLog.errMsg,
  update_time = :jimuReportExportLog.updateTime
WHERE batch_no = :jimuReportExportLog.batchNo
