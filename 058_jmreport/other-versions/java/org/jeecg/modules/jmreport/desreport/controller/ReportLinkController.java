/*
 * Exposes the /jmreport/link endpoints that save, delete and query link (jump) configuration
 * records. Each one passes its input straight to IJimuReportLinkService and wraps what comes back
 * in a Result. Saving and deleting take a JSON body, and the two queries take request parameters.
 * Only the lookup by ids carries JimuNoLoginRequired, so it is the one endpoint here marked as
 * reachable without login.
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
 * @Desc 联动跳转配置控制层类
 */
@RestController("jimuReportLinkController")
@RequestMapping("/jmreport/link")
@Slf4j
public class ReportLinkController {
    /**
     * Injected by Spring; every endpoint in this controller delegates to this service.
     */
    @Autowired
    private IJimuReportLinkService reportLinkService;

    /**
     * 新增or编辑跳转配置
     *
     * @param jimuReportLink
     * @return
     */
    @PostMapping("/saveAndEdit")
    public Result<String> saveLink(@RequestBody JimuReportLink jimuReportLink) {
        Result<String> result = new Result<String>();
        // The service decides between insert and update. Its returned string is passed back
        // unchanged, and success is set to true without inspecting it.
        String s = reportLinkService.saveAndEdit(jimuReportLink);
        result.setSuccess(true);
        result.setResult(s);
        return result;
    }

    /**
     * 删除跳转配置
     *
     * @param jimuReportLink
     * @return
     */
    @PostMapping("/delete")
    public Result<?> deleteLink(@RequestBody JimuReportLink jimuReportLink) {
        // Only the id of the posted body is used, and the reply reports success whatever
        // removeById returns.
        reportLinkService.removeById(jimuReportLink.getId());
        return Result.OK(JimuI18nUtils.get("jm.api.deleteSuccess", "删除成功!"));
    }

    /**
     * 根据ID查询跳转配置
     *
     * @param ids
     * @return
     */
    @JimuNoLoginRequired
    @GetMapping("/queryByIds")
    public Result<?> queryLinksByIds(@RequestParam(name="ids",required = true) String ids) {
        // The ids string is forwarded exactly as received; any splitting or parsing of it happens
        // inside the service.
        List<JimuReportLink> jimuReportLinks = reportLinkService.queryByIds(ids);
        return Result.OK(jimuReportLinks);
    }

    /**
     * 查询联动配置
     *
     * @param linkType  联动类型
     * @param reportId  模板ID
     * @return
     */
    @GetMapping("/getLinkData")
    public Result<?> queryLinkData(@RequestParam(name="linkType") String linkType, @RequestParam(name="reportId") String reportId) {
        // Both parameters are required by default, so Spring rejects a request missing either one
        // before this line runs.
        List<JimuReportLink> jimuReportLinks = reportLinkService.getLinkData(linkType, reportId);
        return Result.OK(jimuReportLinks);
    }
}
