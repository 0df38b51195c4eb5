/*
 * Handles form data submission, validation of a Java fill-in handler and duplicate-value checks
 * under /jmreport/form. Submission delegates to the form service, lets the report and alert
 * exceptions propagate, and turns any other failure into an error Result whose text is built from
 * the exception. Handler validation likewise reports failures as error Results instead of
 * throwing, while the repeat check returns the service's boolean as data.
 */
package org.jeecg.modules.jmreport.form.controller;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresPermissions;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.jeecg.modules.jmreport.common.expetion.JimuAlertException;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.DbErrorMessageUtil;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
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

@Slf4j
@RestController("jimuReportFormController")
@RequestMapping("/jmreport/form")
public class FormController {

	/**
	 * Performs submission and duplicate checks.
	 */
	@Autowired
	IJimuFormService jmReportFormService;
	@Autowired
	IJimuReportService jmReportDesignService;

	/**
	 * 提交
	 */
	@PostMapping(value = "/submit")
	public Result<?> submitData(HttpServletRequest request, @RequestBody JSONObject data) {
		// An empty or null body skips the service entirely and still answers OK with an empty
		// string.
		if(OkConvertUtils.isNotEmpty(data)) {
			try {
				return jmReportFormService.submit(data);
			} catch (JimuReportException | JimuAlertException e) {
				// 业务性异常：直接抛出
				throw e;
			} catch (Exception e) {
				// 其它异常：转换为错误消息返回
				log.error("数据提交失败: {}", e.getMessage(), e);
				// Any other exception is logged with its stack trace and converted into a client
				// message, so the request completes with an error Result rather than an unhandled
				// failure.
				String msg = org.jeecg.modules.jmreport.common.util.DbErrorMessageUtil
						.buildSubmitErrorMessage(e);
				return Result.error(msg);
			}
		}
		return Result.OK("");
	}

	/**
	 * 验证java填报
	 */
	@RequiresRoles(value= {"admin","lowdeveloper","dbadeveloper"}, logical = Logical.OR)
	@RequiresPermissions("jmreport:design:parseField")
	@PostMapping(value = "/validate/java")
	public Result<?> validateJava(@RequestBody JSONObject jsonObject){
		log.debug("============验证java填报处理器==========");
		// Both values are read as strings; a missing key yields null and the validator decides
		// what that means.
		String javaType = jsonObject.getString("javaType");
		String javaValue = jsonObject.getString("javaValue");
		try {
			org.jeecg.modules.jmreport.form.handler.JavaHandlerValidator.validate(javaType, javaValue);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			String msg = e.getMessage();
			// When the failure wraps a missing Spring bean, the raw message is replaced by one
			// naming the configured value, e.g. a javaValue of myHandler gives
			// 无法加载填报处理器:myHandler.
			if (null != e.getCause() && e.getCause() instanceof NoSuchBeanDefinitionException) {
				msg = "无法加载填报处理器:" + javaValue;
			}
			return Result.error(msg);
		}
		// The success text comes from the i18n key, with the Chinese default as fallback.
		return Result.OK(JimuI18nUtils.get("jm.api.validateSuccess", "验证成功"));
	}

	/**
	 * 校验数据重复
	 * @param reportId
	 * @param field
	 * @param value
	 * @param dataId
	 * @return
	 */
	@GetMapping(value = "/repeat/check/{reportId}/{field}/{value}")
	public Result<?> checkRepeat(@PathVariable(name="reportId") String reportId ,@PathVariable(name="field")String field,
								 @PathVariable(name="value")String value, @RequestParam(name="dataId",required=false)String dataId){
		// All three path segments are required and dataId arrives as null when absent; the outcome
		// is the boolean in the Result body, not the HTTP status.
		boolean repeat = jmReportFormService.repeatCheck(reportId ,field, value , dataId);
		return Result.OK(repeat);
	}
}
