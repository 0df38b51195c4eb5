/*
 * Declares form operations: submitting form JSON, reading submitted data into a render spec while
 * a list of problem strings is passed in, initializing form settings, checking a table for
 * repeated values and filling a report's render spec.
 */
package org.jeecg.modules.jmreport.form.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;

public interface IJimuFormService {

    Result<?> submit(JSONObject form);

    void querySubmitData(JSONObject renderSpec, List<String> problems);

    void initFormSetting(JSONObject renderSpec);

    boolean repeatCheck(String tableName, String values, String id, String ids);

    JSONObject fillInRender(JimuReport jimuReport, JSONObject renderSpec);
}
