/*
 * Handles report sharing: reading and saving a report's share settings, checking a share password,
 * paging through shared reports and cancelling shares in bulk. Each endpoint delegates to the
 * share service. The read path also passes a found record through compareToDate before returning
 * it. Only saveShare catches exceptions: it turns JimuReportException messages into error Results
 * and logs any other failure behind a generic message.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportShare;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.model.JmReportShareVo;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportShareService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 设计器分享接口
 */
@RestController("jimuReportShareController")
@RequestMapping("/jmreport/share")
public class ReportShareController {
    /**
     * Written to only by saveShare, for failures other than JimuReportException.
     */
    private static final Logger logger = LoggerFactory.getLogger(ReportShareController.class);

    /**
     * Despite its name, this field holds the share service used by every endpoint here.
     */
    @Autowired
    private IJimuReportShareService jurisdictionService;

    /**
     * 查看权限
     *
     * @param reportId
     */
    @GetMapping("/queryJurisdiction")
    public Result<JimuReportShare> queryJurisdiction(@RequestParam(name = "reportId") String reportId) {
        Result<JimuReportShare> result = new Result<>();
        JimuReportShare diction = jurisdictionService.selectJurisdiction(reportId);
        // compareToDate runs only on an existing record, so a report with no share settings gets a
        // success Result with a null payload.
        if (null != diction) {
            // The record returned by compareToDate replaces the one read from storage and is what
            // the caller receives.
            diction = jurisdictionService.compareToDate(diction);
        }
        result.setSuccess(true);
        result.setResult(diction);
        return result;
    }

    /**
     * 保存报表权限
     *
     * @param diction 权限
     */
    @PostMapping("/addAndEdit")
    public Result<?> saveShare(@RequestBody JimuReportShare diction) {
        try {
            JimuReportShare share = jurisdictionService.addAndEdit(diction);
            return Result.OK(share);
        } catch (JimuReportException jm) {
            // The exception message is returned to the caller unchanged, without logging.
            return Result.error(jm.getMessage());
        } catch (Exception e) {
            // Unexpected failures are logged with their stack trace, while the caller only sees
            // the fixed failure text.
            logger.error(e.getMessage(), e);
            return Result.error("保存失败！");
        }
    }

    /**
     * 密码校验处理
     *
     * @param reportId
     */
    @GetMapping("/verification")
    public Result<String> verifyPassword(@RequestParam(name = "reportId") String reportId,
            @RequestParam(name = "lock", required = false) String lock,
            HttpServletResponse response) {
        // lock is null when the parameter is omitted; the service also receives the HTTP response,
        // and its returned text becomes the Result payload.
        String text = jurisdictionService.passwordVerification(reportId, lock, response);
        return Result.OK(text);
    }

    /**
     * 查询分享报表分页数据
     *
     * @param reportName
     * @param pageNo
     * @param pageSize
     * @param req
     */
    @GetMapping("/getSharePageList")
    public Result<JmPage<JmReportShareVo>> getSharePageList(@RequestParam(name = "reportName", required = false) String reportName,
            @RequestParam(name = "pageNo", defaultValue="1") Integer pageNo,
            @RequestParam(name = "pageSize",defaultValue="10") Integer pageSize,HttpServletRequest req) {
        Result<JmPage<JmReportShareVo>> result = new Result<>();
        // Note the argument order differs from the request parameters: paging values come first,
        // then the optional reportName, then the request.
        JmPage<JmReportShareVo> pageList = jurisdictionService.getSharePageList(pageNo, pageSize, reportName,req);
        result.setSuccess(true);
        result.setResult(pageList);
        return result;
    }

    /**
     * 批量取消分享报表数据
     *
     * @param json
     */
    @PostMapping("/batchCancelShareByIds")
    public Result<String> batchCancelShare(@RequestBody JSONObject json) {
        Result<String> result = new Result<>();
        // A body without "ids" skips the service call but still reports success, so {} yields the
        // same success message as a real cancellation.
        if (json.containsKey("ids")) {
            // The ids value is handed over as one string, leaving any splitting to the service.
            String ids = json.getString("ids");
            jurisdictionService.batchCancelShareByIds(ids);
        }
        result.setSuccess(true);
        result.setMessage("批量取消成功!");
        return result;
    }
}
