/*
 * Serves the endpoints under /jmreport/link that save, delete and read report link configurations.
 * Each request is passed straight to IJimuReportLinkService, and whatever it returns is wrapped in
 * a Result. The controller holds no state beyond that injected service. Of the four endpoints,
 * only queryByIds is marked to run without a login check.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.annotation.JimuNoLoginRequired;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportLink;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportLinkService;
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
@RestController("jimuReportLinkController")
@RequestMapping("/jmreport/link")
@Slf4j
public class ReportLinkController {

    @Autowired
    private IJimuReportLinkService reportLinkService;

    @PostMapping("/saveAndEdit")
    public Result<String> saveAndEdit(@RequestBody JimuReportLink jimuReportLink) {
        Result<String> result = new Result<String>();
        // The id the service returns becomes the payload of a Result built by hand and marked
        // successful. Exceptions from the service are not caught here.
        String id = reportLinkService.saveAndEdit(jimuReportLink);
        result.setSuccess(true);
        result.setResult(id);
        return result;
    }

    /**
     * 删除联动配置
     *
     * @param jimuReportLink 联动配置信息
     */
    @PostMapping("/delete")
    public Result<?> deleteLink(@RequestBody JimuReportLink jimuReportLink) {
        // Only the id of the posted body is used, and its other fields are ignored. The reply
        // message is looked up by the key jm.api.deleteSuccess, with a Chinese default text passed
        // alongside.
        reportLinkService.removeById(jimuReportLink.getId());
        return Result.OK(JimuI18nUtils.get("jm.api.deleteSuccess", "删除成功!"));
    }

    /**
     * Marked to skip the login check. Because ids is required, Spring rejects a request without it
     * before this method runs.
     */
    @JimuNoLoginRequired
    @GetMapping("/queryByIds")
    public Result<?> queryByIds(@RequestParam(name = "ids", required = true) String ids) {
        // The whole ids string is handed over unparsed, so how it is split is left to the service.
        List<JimuReportLink> linkList = reportLinkService.queryByIds(ids);
        return Result.OK(linkList);
    }

    @GetMapping("/getLinkData")
    public Result<?> getLinkData(@RequestParam(name = "linkType") String linkType,
                                 @RequestParam(name = "reportId") String reportId) {
        // Neither parameter sets required, so Spring treats both as required and both must be
        // present.
        List<JimuReportLink> linkList = reportLinkService.getLinkData(linkType, reportId);
        return Result.OK(linkList);
    }
}
