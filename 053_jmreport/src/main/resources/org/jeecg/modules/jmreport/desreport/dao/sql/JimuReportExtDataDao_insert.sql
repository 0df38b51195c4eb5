INSERT INTO jimu_report_ext_data (id, biz_type, name, data_value, status, create_by, create_time)
VALUES (:jimuReportExtData.id, :jimuReportExtData.bizType, :jimuReportExtData.name, :jimuReportExtData.dataValue,
  :jimuReportExtData.status, :jimuReportExtData.createBy, :jimuReportExtData.createTime)
