/*
 * Exposes POST and GET endpoints under /jmreport/form for submitting report form data, checking
 * that a Java fill handler can be loaded, and checking a field value for repeats. Submission and
 * repeat checks go to the injected form service, and handler checks go to
 * ReportFormUtils.loadJavaHandler. Other failures are logged and turned into Result.error
 * messages.
 */
package org.jeecg.modules.jmreport.form.controller;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import java.sql.DataTruncation;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.expetion.JimuAlertException;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.form.util.ReportFormUtils;
import org.jeecg.modules.jmreport.form.service.IJimuFormService;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 表单表单处理
 * 
 */

@Slf4j
@RestController("jimuReportFormController")
@RequestMapping("/jmreport/form")
public class FormSubmitController{

	@Autowired
	IJimuFormService jmReportFormService;

	@Autowired
	IJimuReportService jmReportDesignService;

	/**
	 * 表单提交处理
	 */
	@PostMapping(value = "/submit")
	public Result<?> submitForm(HttpServletRequest request, @RequestBody JSONObject jsonData) {
		// An empty or missing body skips the service and falls through to an OK result carrying an
		// empty string.
		if (OkConvertUtils.isNotEmpty(jsonData)) {
			try {
				/* 提交表单处理*/
				return jmReportFormService.submit(jsonData);
			} catch (JimuReportException | JimuAlertException e) {
				// The report and alert exception types propagate unchanged instead of being
				// replaced by the generic message below.
				throw e;
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				String errorMessage = "数据提交失败，请重试~";
				// Only a direct cause of type DataTruncation, which JDBC raises for over-long
				// values, selects the field-too-long message; deeper causes are not inspected.
				if (null != e.getCause() && e.getCause() instanceof DataTruncation) {
					errorMessage = "数据提交失败，字段超长，详情请查看日志。";
				}
				return Result.error(errorMessage);
			}
		}
		return Result.OK("");
	}

	/**
	 * 验证表单java填报处理器是否有service类
	 */
	@PostMapping(value = "/validate/java")
	public Result<?> validateJava(@RequestBody JSONObject data){
		log.info("============验证java填报处理器==========");
		// Absent keys give null here, and that null is passed on to loadJavaHandler as is.
		String javaType = data.getString("javaType");
		String javaValue = data.getString("javaValue");
		try {
			ReportFormUtils.loadJavaHandler(javaType, javaValue);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			String message = e.getMessage();
			// A NoSuchBeanDefinitionException cause swaps the raw exception text for a message
			// naming javaValue.
			if(null != e.getCause() && e.getCause() instanceof NoSuchBeanDefinitionException){
				message = "无法加载填报处理器:" + javaValue;
			}
			return Result.error(message);
		}
		return Result.OK("验证成功");
	}


	/**
	 * The checked value travels in the URL path, while the optional dataId is forwarded with it to
	 * repeatCheck.
	 */
	@GetMapping(value = "/repeat/check/{reportId}/{field}/{value}")
	public Result<?> checkRepeat(@PathVariable(name = "reportId") String reportId,
								 @PathVariable(name = "field") String field,
								 @PathVariable(name = "value") String value,
								 @RequestParam(name = "dataId", required = false) String dataId){
		return Result.OK(jmReportFormService.repeatCheck(reportId, field, value, dataId));
	}
}
