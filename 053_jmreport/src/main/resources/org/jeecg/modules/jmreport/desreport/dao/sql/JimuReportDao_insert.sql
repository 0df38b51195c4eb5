INSERT INTO jimu_report (id, code, name, note, status, type, json_str, api_url, thumb, create_by, create_time, update_by,
  update_time, del_flag, api_method, api_code, template, view_count, css_str, js_str, py_str, tenant_id, update_count,
  submit_form, is_multi_sheet
) VALUES (:jimuReport.id, :jimuReport.code, :jimuReport.name, :jimuReport.note, :jimuReport.status, :jimuReport.type,
  :jimuReport.jsonStr, :jimuReport.apiUrl, :jimuReport.thumb, :jimuReport.createBy, :jimuReport.createTime, :jimuReport.updateBy,
  :jimuReport.updateTime, :jimuReport.delFlag, :jimuReport.apiMethod, :jimuReport.apiCode, :jimuReport.template,
  :jimuReport.viewCount, :jimuReport.cssStr, :jimuReport.jsStr, :jimuReport.pyStr, :jimuReport.tenantId,
  :jimuReport.updateCount, :jimuReport.submitForm, :jimuReport.isMultiSheet
)
