/*
 * Exposes endpoints to save, delete and query report link settings, each handing its input
 * straight to the link service and wrapping the service's return value in a Result. Only
 * queryByIds carries JimuNoLoginRequired. None of the endpoints catches exceptions, so service
 * failures propagate out of the controller.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import java.util.List;

import org.jeecg.modules.jmreport.common.annotation.JimuNoLoginRequired;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportLink;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportLinkService;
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
 * 报表链接调用接口
 */
@RestController("jimuReportLinkController")
@RequestMapping("/jmreport/link")
public class ReportLinkController {
    private static final Logger logger = LoggerFactory.getLogger(ReportLinkController.class);

    @Autowired
    private IJimuReportLinkService reportLinkService;

    /**
     * 保存链接设置
     *
     * @param report 报表链接实体
     */
    @PostMapping("/saveAndEdit")
    public Result<String> saveAndEdit(@RequestBody JimuReportLink report) {
        Result<String> result = new Result<>();
        // The service returns the id of the saved link, which becomes the Result payload for the
        // caller to use in later requests.
        String id = reportLinkService.saveAndEdit(report);
        result.setSuccess(true);
        result.setResult(id);
        return result;
    }
    /**
     * 删除链接
     *
     * @param jimuReport
     */
    @PostMapping("/delete")
    public Result<?> deleteLink(@RequestBody JimuReportLink jimuReport) {
        // Only the id from the request body is used; every other field of the posted link is
        // ignored.
        reportLinkService.removeById(jimuReport.getId());
        return Result.OK("删除成功!");
    }
    /**
     * 根据IDs查询
     *
     * @param ids
     */
    @JimuNoLoginRequired
    @GetMapping("/queryByIds")
    public Result<?> queryByIds(@RequestParam(name = "ids",required = true) String ids) {
        // The ids string is passed through unsplit, leaving its parsing to the service.
        List<JimuReportLink> list = reportLinkService.queryByIds(ids);
        return Result.OK(list);
    }
    /**
     * 查询报表对应链接
     *
     * @param linkType,reportId
     */
    @GetMapping("/getLinkData")
    public Result<?> getLinkData(@RequestParam(name = "linkType") String linkType,
                          @RequestParam(name = "reportId") String reportId) {
        // Links are selected by the combination of linkType and reportId, and the list is returned
        // as is, possibly empty.
        List<JimuReportLink> akinks = reportLinkService.getLinkData(linkType, reportId);
        return Result.OK(akinks);
    }
}
