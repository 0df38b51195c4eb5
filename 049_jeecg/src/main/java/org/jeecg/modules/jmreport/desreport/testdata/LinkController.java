/*
 * Handles report data links under /jmreport/link: saving or editing a link, deleting one by id,
 * loading several by an ids string, and fetching link data by type and report.
 * IJimuReportLinkService does all the work, and each handler wraps its return value in a Result.
 */
package org.jeecg.modules.jmreport.desreport.testdata;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.annotation.JimuNoLoginRequired;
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

@Slf4j
@RestController("jimuReportLinkController")
@RequestMapping("/jmreport/link")
public class LinkController {
    @Autowired
    private IJimuReportLinkService reportLinkService;

    /**
     *  更新积木报表数据链接
     */
    @PostMapping("/saveAndEdit")
    public Result<String> saveAndEditLink(@RequestBody JimuReportLink param) {
        Result<String> rst = new Result<String>();
        // The service returns the id of the saved link, and it becomes the result so that a newly
        // created link's id reaches the client.
        String reportLinkId = reportLinkService.saveAndEdit(param);
        rst.setSuccess(true);
        rst.setResult(reportLinkId);
        return rst;
    }

    /**
     *  删除数据链接
     */
    @PostMapping("/delete")
    public Result<?> deleteLink(@RequestBody JimuReportLink param) {
        // Only the id from the body is used; the outcome of removeById is not checked, and success
        // is reported either way.
        reportLinkService.removeById(param.getId());
        return Result.OK("删除成功!");
    }

    /**
     *  根据ids查询数据链接
     */
    @JimuNoLoginRequired
    @GetMapping("/queryByIds")
    public Result<?> queryLinksByIds(@RequestParam(name="ids", required = true) String ids) {
        // Alone in this controller, this endpoint carries JimuNoLoginRequired; the ids string is
        // passed to the service unparsed.
        List<JimuReportLink> reportLinks = reportLinkService.queryByIds(ids);
        return Result.OK(reportLinks);
    }

    /**
     * 获取excel设计器配置的关联数据
     */
    @GetMapping("/getLinkData")
    public Result<?> getLinkData(@RequestParam(name="linkType") String linkType,
                                               @RequestParam(name="reportId") String reportId) {
        // linkType and reportId are both required parameters, so a missing one fails before the
        // service runs.
        return Result.OK(reportLinkService.getLinkData(linkType, reportId));
    }
}
