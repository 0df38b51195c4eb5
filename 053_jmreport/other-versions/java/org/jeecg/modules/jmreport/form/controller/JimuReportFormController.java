/*
 * Handles form write paths under /jmreport/form: submitting one table's data through
 * IJimuFormService, test-loading a configured Java submit handler with FormSubmitHelper, and
 * checking whether a field value is already taken. It shares the /jmreport/form prefix with the
 * lookup controller. A new mapping here must not repeat the same method and path mapped there, or
 * Spring fails on the ambiguous mapping at startup.
 */
package org.jeecg.modules.jmreport.form.controller;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.expetion.JimuAlertException;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.SqlErrorMessageUtil;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.form.util.FormSubmitHelper;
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
 * @Description 积木表单相关接口
 */
@Slf4j
@RestController("jimuReportFormController")
@RequestMapping("/jmreport/form")
public class JimuReportFormController {

    @Autowired
    IJimuFormService jmReportFormService;

    @Autowired
    IJimuReportService jmReportDesignService;

    /**
     * 单表数据提交
     */
    @PostMapping("/submit")
    public Result<?> submitData(HttpServletRequest request,@RequestBody JSONObject data) {
        // An empty body skips submission entirely and still answers success with an empty string.
        if (OkConvertUtils.isNotEmpty(data)) {
            try {
                return jmReportFormService.submit(data);
            } catch (JimuReportException | JimuAlertException e) {
             // Report and alert exceptions are rethrown unchanged rather than turned into an error
             // Result, so they leave this method as exceptions.
             throw  e;
            } catch (Exception e) {
                log.error("数据提交失败: {}",e.getMessage(),e);
                // Any other failure is logged with its stack trace. Its message is then rebuilt by
                // SqlErrorMessageUtil and returned as an error Result.
                String msg = SqlErrorMessageUtil.buildErrorMessage(e);
                return Result.error(msg);
            }
        }
        return Result.OK("");
    }

    /**
     * 校验配置的填报处理器
     *
     * @param jsonObject {javaType,javaValue}
     */
    @PostMapping("/validate/java")
    public Result<?> validateJava(@RequestBody JSONObject jsonObject) {
        log.debug("============验证java填报处理器==========");
        String javaType = jsonObject.getString("javaType");
        String javaValue = jsonObject.getString("javaValue");
        try {
            FormSubmitHelper.validate(javaType, javaValue);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            String msg = e.getMessage();
            // When the cause is NoSuchBeanDefinitionException, meaning Spring found no bean for
            // the handler, the raw message is replaced by one naming javaValue. Every other
            // failure returns its own message.
            if (null != e.getCause() && e.getCause() instanceof NoSuchBeanDefinitionException) {
                msg = "无法加载填报处理器:" + javaValue;
            }
            return Result.error(msg);
        }
        return Result.OK("验证成功");
    }

    /**
     * 校验字段值是否重复
     */
    @GetMapping("/repeat/check/{reportId}/{field}/{value}")
    public Result<?> checkRepeat(@PathVariable(name = "reportId") String reportId, @PathVariable(name = "field") String field,
                                 @PathVariable(name = "value") String value, @RequestParam(name = "dataId", required = false) String dataId) {
        // dataId is optional and passed through as null when absent. The boolean from repeatCheck
        // is returned as the result data.
        boolean repeat = jmReportFormService.repeatCheck(reportId, field, value, dataId);
        return Result.OK(repeat);
    }
}
