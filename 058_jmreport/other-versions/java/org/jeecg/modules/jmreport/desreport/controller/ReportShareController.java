/*
 * Serves the /jmreport/share endpoints for a report's share settings. They read and write those
 * settings, verify a share password, tell whether a request holds valid share access, page through
 * shared reports and cancel shares in bulk. Each method forwards to IJimuReportShareService and
 * wraps the outcome in a Result, handing over the servlet request and response where the service
 * takes them. Only checkAuth is marked JimuNoLoginRequired. addAndEditShare is the one method here
 * that turns exceptions into error results; elsewhere an exception leaves the method.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.annotation.JimuNoLoginRequired;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportShare;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.model.JmReportShareVo;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportShareService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController("jimuReportShareController")
@RequestMapping("/jmreport/share")
public class ReportShareController {
    /**
     * Share service behind every endpoint in this controller.
     */
    @Autowired
    private IJimuReportShareService jurisdictionService;

    /**
     * 通过reportId查询权限
     *
     * @param reportId
     * @return
     */
    @GetMapping("/queryJurisdiction")
    public Result<JimuReportShare> queryJurisdiction(@RequestParam(name = "reportId") String reportId) {
        Result<JimuReportShare> result = new Result<JimuReportShare>();
        // When the report has no share record this may be null, and that null is then returned as
        // the result with success set to true.
        JimuReportShare jurisdiction = jurisdictionService.selectJurisdiction(reportId);
        if (null != jurisdiction) {
            // Runs only for an existing record. The object it returns replaces the loaded one, so
            // the response carries whatever the service adjusts against the current date.
            jurisdiction = jurisdictionService.compareToDate(jurisdiction);
        }
        result.setSuccess(true);
        result.setResult(jurisdiction);
        return result;
    }

    /**
     * 添加权限
     *
     * @return
     */
    @PostMapping("/addAndEdit")
    public Result<?> addAndEditShare(@RequestBody JimuReportShare jurisdiction) {
        try {
            // The service chooses between add and edit, and the record it returns is sent back as
            // the result data.
            JimuReportShare diction = jurisdictionService.addAndEdit(jurisdiction);
            return Result.OK(diction);
        } catch (JimuReportException jm) {
            // A JimuReportException's own message is returned to the caller as is, without
            // logging.
            return Result.error(jm.getMessage());
        } catch (Exception e) {
            // Any other failure is logged with its stack trace, and the caller only sees the
            // generic localized save-failed text.
            log.error(e.getMessage(), e);
            return Result.error(JimuI18nUtils.get("jm.api.saveFail", "保存失败！"));
        }
    }


    /**
     * 密码验证
     *
     * @param reportId
     * @param lock
     * @return
     */
    @GetMapping("/verification")
    public Result<String> verifyPassword(@RequestParam(name = "reportId") String reportId,
                                         @RequestParam(name = "lock", required = false) String lock,
                                         HttpServletRequest request,
                                         HttpServletResponse response) {
        // lock is optional and may be null. The servlet request and response go to the service
        // along with it, and the text it returns becomes the result.
        String text = jurisdictionService.passwordVerification(reportId, lock, request, response);
        return Result.OK(text);
    }

    /**
     * 检查分享权限
     * @param reportId
     * @param request
     * @return
     */
    @JimuNoLoginRequired
    @GetMapping("/checkAuth")
    public Result<Boolean> checkAuth(@RequestParam(name = "reportId") String reportId, HttpServletRequest request) {
        // 检查分享权限
        return Result.OK(jurisdictionService.hasValidShareAuth(reportId, request));
    }

    /**
     * 获取分享页面列表
     * @param reportName
     * @param pageNo
     * @param pageSize
     * @param request
     * @return
     */
    @GetMapping("/getSharePageList")
    public Result<JmPage<JmReportShareVo>> getSharePageList(@RequestParam(name = "reportName", required = false) String reportName,
                                                            @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                            @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                            HttpServletRequest request) {
        Result<JmPage<JmReportShareVo>> result = new Result<>();
        // The argument order differs from the parameter order above: page number and size come
        // first, then the optional name filter. Page and size default to 1 and 10.
        JmPage<JmReportShareVo> pageList = jurisdictionService.getSharePageList(pageNo, pageSize, reportName, request);
        result.setSuccess(true);
        result.setResult(pageList);
        return result;
    }
    /**
     * 批量取消分享
     * @param jsonObject
     * @return
     */
    @PostMapping("/batchCancelShareByIds")
    public Result<String> batchCancelShare(@RequestBody JSONObject jsonObject) {
        Result<String> result = new Result<>();
        // Without an ids key nothing is cancelled, yet the reply below still reports success. The
        // ids value is passed on as a single string.
        if (jsonObject.containsKey("ids")){
            String ids = jsonObject.getString("ids");
            jurisdictionService.batchCancelShareByIds(ids);
        }
        result.setSuccess(true);
        // The localized text goes into the message rather than the result, so the result data
        // stays null.
        result.setMessage(JimuI18nUtils.get("jm.api.batchCancelShareSuccess", "批量取消成功!"));
        return result;
    }
}
