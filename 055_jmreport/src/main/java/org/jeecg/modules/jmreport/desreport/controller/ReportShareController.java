/*
 * Serves the report sharing endpoints under /jmreport/share. They read and save a report's share
 * settings, verify a share password, check whether a request has already passed that check, page
 * the shared reports and cancel shares in bulk. Every call is delegated to the
 * IJimuReportShareService held in jurisdictionService, and results are wrapped in Result.
 * verifyPassword hands the servlet request and response to the service, and checkAuth hands over
 * the request. Only checkAuth skips the login check.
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

/**
 * @Description: 在线报表设计接口
 */
@RestController("jimuReportShareController")
@RequestMapping("/jmreport/share")
@Slf4j
public class ReportShareController {

    @Autowired
    private IJimuReportShareService jurisdictionService;

    /**
     * 查询share信息
     */
    @GetMapping("/queryJurisdiction")
    public Result<JimuReportShare> queryJurisdiction(@RequestParam(name = "reportId") String reportId) {
        Result<JimuReportShare> result = new Result<JimuReportShare>();
        // When no share record exists, the result is null and success is still true. compareToDate
        // runs only on a record that was found, and its return value replaces that record.
        JimuReportShare jurisdiction = jurisdictionService.selectJurisdiction(reportId);
        if (null != jurisdiction) {
            jurisdiction = jurisdictionService.compareToDate(jurisdiction);
        }
        result.setSuccess(true);
        result.setResult(jurisdiction);
        return result;
    }

    /**
     * 添加或编辑share
     */
    @PostMapping("/addAndEdit")
    public Result<?> addAndEdit(@RequestBody JimuReportShare jurisdiction) {
        // A JimuReportException message goes back to the client unchanged. Any other exception is
        // logged with its stack trace and replaced by a generic localized save-failure message.
        try {
            JimuReportShare diction = jurisdictionService.addAndEdit(jurisdiction);
            return Result.OK(diction);
        } catch (JimuReportException jm) {
            return Result.error(jm.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return Result.error(JimuI18nUtils.get("jm.api.saveFail", "保存失败！"));
        }
    }

    /**
     * 验证密码
     */
    @GetMapping("/verification")
    public Result<String> verifyPassword(@RequestParam(name = "reportId") String reportId, @RequestParam(name = "lock", required = false) String lock,
                                         HttpServletRequest request, HttpServletResponse response) {
        // The optional lock arrives as null when absent. The response object is passed along too,
        // and the text the service returns becomes the payload.
        String text = jurisdictionService.passwordVerification(reportId, lock, request, response);
        return Result.OK(text);
    }

    /**
     * 按 reportId 校验是否已通过密码验证
     */
    @JimuNoLoginRequired
    @GetMapping("/checkAuth")
    public Result<Boolean> checkAuth(@RequestParam(name = "reportId") String reportId, HttpServletRequest request) {
        // Runs without a login check. The boolean the service returns is the whole payload.
        return Result.OK(jurisdictionService.hasValidShareAuth(reportId, request));
    }

    /**
     * 获取分享列表
     */
    @GetMapping("/getSharePageList")
    public Result<JmPage<JmReportShareVo>> getSharePageList(@RequestParam(name = "reportName", required = false) String reportName,
                                                            @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                            @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                            HttpServletRequest request) {
        Result<JmPage<JmReportShareVo>> result = new Result<JmPage<JmReportShareVo>>();
        // The request is passed along with the paging values and the optional name filter. pageNo
        // and pageSize default to 1 and 10.
        JmPage<JmReportShareVo> pageList = jurisdictionService.getSharePageList(pageNo, pageSize, reportName, request);
        result.setSuccess(true);
        result.setResult(pageList);
        return result;
    }

    /**
     * 批量取消分享
     */
    @PostMapping("/batchCancelShareByIds")
    public Result<String> batchCancelShareByIds(@RequestBody JSONObject jsonObject) {
        Result<String> result = new Result<>();
        String ids;
        // A body without an ids key skips the service call but still returns success with the
        // batch-cancel message. When the key is present, its value is read as one string and
        // passed on unsplit.
        if (jsonObject.containsKey("ids")) {
            ids = jsonObject.getString("ids");
            jurisdictionService.batchCancelShareByIds(ids);
        }
        result.setSuccess(true);
        result.setMessage(JimuI18nUtils.get("jm.api.batchCancelShareSuccess", "批量取消成功!"));
        return result;
    }

}
