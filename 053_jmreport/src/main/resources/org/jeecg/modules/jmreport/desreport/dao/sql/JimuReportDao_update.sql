UPDATE jimu_report SET code = :jimuReport.code, name = :jimuReport.name, note = :jimuReport.note, status = :jimuReport.status,
  type = :jimuReport.type, json_str = :jimuReport.jsonStr, api_url = :jimuReport.apiUrl, api_method = :jimuReport.apiMethod,
  api_code = :jimuReport.apiCode, thumb = :jimuReport.thumb, template = :jimuReport.template, update_by = :jimuReport.updateBy,
  update_time = :jimuReport.updateTime, del_flag = :jimuReport.delFlag, css_str = :jimuReport.cssStr, js_str = :jimuReport.jsStr,
  py_str = :jimuReport.pyStr, tenant_id = :jimuReport.tenantId, submit_form = :jimuReport.submitForm
WHERE id = :jimuReport.id
