/*
 * Serves REST endpoints under /jmreport/form that submit filled-in form data, check that a
 * configured Java submit handler can be built, and check whether a field value is repeated. Each
 * endpoint hands its input to the form service or to JimuFormUtils and wraps the outcome in a
 * Result. Submit and handler validation turn most failures into error Results instead of letting
 * them propagate.
 */
package org.jeecg.modules.jmreport.form.controller;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.common.expetion.JimuAlertException;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.DbExceptionMessages;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.form.util.JimuFormUtils;
import org.jeecg.modules.jmreport.form.service.IJimuFormService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController("jimuReportFormController")
@RequestMapping("/jmreport/form")
public class FormController{
	private static final Logger LOG = LoggerFactory.getLogger(FormController.class);
	
	@Autowired
	IJimuFormService jmReportFormService;
	/** Taken lazily: no route here calls it, and the report service is made on its first use. */
	@Autowired
	@Lazy
	IJimuReportService jmReportDesignService;
	

	
	/**
     * 提交表单填报数据
     * 
     * @param request
     * @param data
     * @return
     */
    @PostMapping("/submit")
    public Result<?> submit(HttpServletRequest request, @RequestBody JSONObject data) {
		// A null or empty body never reaches the service and still yields a success Result with an
		// empty string.
		if(OkConvertUtils.isNotEmpty(data)) {
			try {
				return jmReportFormService.submit(data);
			} catch (JimuReportException | JimuAlertException e) {
				throw e;
			}catch (Exception e) {
				// Any other failure is logged with its stack trace, and DbExceptionMessages turns
				// it into the message the caller sees.
				LOG.error("数据提交失败: {}", e.getMessage(), e);
				String msg = DbExceptionMessages.toUserMessage(e);
				return Result.error(msg);
			}
        }
        return Result.OK("");
    }
    

    
    /**
     * 验证java填报处理器是否可用
     * @param jsonObject
     * @return
     */
    @PostMapping("/validate/java")
    public Result<?> validateJava(@RequestBody JSONObject jsonObject) {
    	LOG.debug("============验证java填报处理器==========");
		// fastjson's getString gives null for a missing key, so both values may reach the handler
		// factory as null.
		String javaType = jsonObject.getString("javaType");
		String javaValue = jsonObject.getString("javaValue");
		try {
			// Only whether creation succeeds matters here, so the returned handler is discarded.
			JimuFormUtils.createSubmitHandler(javaType, javaValue);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			String msg = e.getMessage();
			// A missing Spring bean gives an unclear raw message, so the reply names the handler
			// value that failed to load.
			if(null != e.getCause() && e.getCause() instanceof NoSuchBeanDefinitionException) {
				msg = "无法加载填报处理器:" + javaValue;
			}
			return Result.error(msg);
		}
		return Result.OK("验证成功");
    }

    
    /**
     * 重复校验
     * @param reportId
     * @param field
     * @param value
     * @param dataId
     * @return
     */
    @GetMapping("/repeat/check/{reportId}/{field}/{value}")
	public Result<?> checkRepeat(@PathVariable(name = "reportId") String reportId, @PathVariable(name = "field") String field
			, @PathVariable(name = "value") String value, @RequestParam(name = "dataId", required = false)String dataId) {
		// dataId is optional and passes through as null when absent, and the service's boolean
		// becomes the Result data.
		boolean repeat = jmReportFormService.repeatCheck(reportId, field, value, dataId);
		return Result.OK(repeat);
	}

}
