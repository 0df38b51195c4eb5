/*
 * Exposes HTTP endpoints under /jmreport/auto for report export, export log lookup and deletion,
 * zipped batch download, and scheduled export jobs. All handlers except the deprecated plugin
 * export pass their arguments to IJimuReportAutoService and return its Result as is. Access rules
 * come from the role, permission, signature and no-login annotations on each method. Both working
 * export endpoints first rebuild the caller's base URL from the current servlet request through
 * getRequest and resolveBaseUrl, store it as the export domain, and mark the source as api before
 * delegating to autoExport.
 */
package org.jeecg.modules.jmreport.automate.controller;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.automate.model.JimuReportAutoExportVO;
import org.jeecg.modules.jmreport.automate.service.IJimuReportAutoService;
import org.jeecg.modules.jmreport.common.annotation.JimuNoLoginRequired;
import org.jeecg.modules.jmreport.common.annotation.JimuSignature;
import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresPermissions;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportExportLogDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportExportJob;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * @Description: 自动化方案对外提供接口
 */
@Slf4j
@RestController("jimuReportAutoController")
@RequestMapping("/jmreport/auto")
public class JimuReportAutoController {

    /**
     * Backs every endpoint here except the deprecated plugin export, which answers without calling
     * it.
     */
    @Autowired
    IJimuReportAutoService jimuReportAutoService;

    @Autowired
    JimuReportExportLogDao jimuReportExportLogDao;

    /**
     * Read only by the plugin export endpoint, to check whether HTTP export is enabled.
     */
    @Autowired
    JmReportBaseConfig jmReportBaseConfig;


    /**
     * python自动化方案导出
     * @param jimuReportAutoExportVO
     * @return
     */
    @RequiresRoles(value={"admin","lowdeveloper"},logical = Logical.OR)
    @RequiresPermissions("jmreport:exportJob:export")
    @RequestMapping(value="/export",method = RequestMethod.POST )
    public Result<?> exportReport(@RequestBody JimuReportAutoExportVO jimuReportAutoExportVO){
        // The domain comes from the server side of the request, so any domain sent in the body is
        // overwritten.
        String currentDomain = resolveBaseUrl(getRequest());
        jimuReportAutoExportVO.setDomain(currentDomain);
        jimuReportAutoExportVO.setExportFrom("api");
        log.debug("【调用python】报表自动导出参数，currentDomain ={}, jimuReportAutoExportVO = {}", currentDomain, jimuReportAutoExportVO);
        return jimuReportAutoService.autoExport(jimuReportAutoExportVO);
    }

    /**
     * python插件方案导出
     */
    @JimuSignature
    @JimuNoLoginRequired
    @RequestMapping(value="/export/python/plugin",method = RequestMethod.POST )
    public Result<?> exportFromPythonPlugin(@RequestBody JimuReportAutoExportVO jimuReportAutoExportVO){

        // Boolean.TRUE.equals treats a null setting the same as false, so export stays off unless
        // the flag is set to true.
        if(!Boolean.TRUE.equals(jmReportBaseConfig.getEnableHttpExport()))
            return Result.error(JimuI18nUtils.get("jm.api.httpExportDisabled","请先在配置文件中开启HTTP导出功能。(jeecg.jmreport.enable-http-export)"));

        // The same domain and source stamping as exportReport, done only once the config check has
        // passed.
        String currentDomain = resolveBaseUrl(getRequest());
        jimuReportAutoExportVO.setDomain(currentDomain);
        jimuReportAutoExportVO.setExportFrom("api");
        log.debug("【java导出】报表自动导出参数，currentDomain ={}, jimuReportAutoExportVO = {}", currentDomain, jimuReportAutoExportVO);
        return jimuReportAutoService.autoExport(jimuReportAutoExportVO);
    }


    /**
     * python插件方案导出（已弃用）
     */
    @Deprecated
    @RequestMapping(value="/export/plugin",method = RequestMethod.POST )
    @RequiresRoles(value={"admin","lowdeveloper"},logical = Logical.OR)
    @RequiresPermissions("jmreport:exportJob:plugin")
    public Result<?> exportPluginDeprecated(@RequestBody JimuReportAutoExportVO jimuReportAutoExportVO){
        // Always returns this error and never calls the service; the message key is resolved
        // through JimuI18nUtils, with the Chinese text as the default.
        return Result.error(JimuI18nUtils.get("jm.api.pluginExportDeprecated","插件导出方案已弃用,请使用接口：/jmreport/auto/export"));
    }


    /**
     * python自动化方案导出日志查询
     */
    @GetMapping("/export/logs/query")
    public Result<?> queryExportLogs(@RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                     @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                     @RequestParam(name = "batchNo", required = false) String batchNo,
                                     @RequestParam(name = "fromId", required = false) String fromId) {
        // With no parameters given, this asks the service for page 1 with 10 rows; batchNo and
        // fromId are passed as null when absent.
        return jimuReportAutoService.queryExportLogs(pageNo, pageSize, batchNo, fromId);
    }

    /**
     * python自动化方案导出日志删除
     */
    @DeleteMapping("/export/logs")
    public Result<?> deleteExportLog(HttpServletRequest request,@RequestParam(name = "id", required = true) String id) {
        return jimuReportAutoService.deleteExportLog(id);
    }



    /**
     * 压缩并下载,无需签名
     */
    @GetMapping("/export/download/{batchNo}")
    public Result<?> downloadBatch(@PathVariable("batchNo") String batchNo){
        // Passes a null signature, unlike downloadSigned, which forwards the one from the path.
        return jimuReportAutoService.download(batchNo, null);
    }



    /**
     * 压缩并下载
     */
    @JimuNoLoginRequired
    @GetMapping("/export/download/{batchNo}/{signature}")
    public Result<?> downloadSigned(@PathVariable("batchNo") String batchNo, @PathVariable("signature") String signature){
        log.debug("======压缩并下载接口实现=====");
        // The signature is only forwarded here; any check on it is left to the service.
        return jimuReportAutoService.download(batchNo,signature);
    }



    /*======================定时任务部分====================*/

    /**
     *   查询-导出定时任务列表
     */
    @GetMapping("/export/job/query")
    @RequiresRoles(value={"admin","lowdeveloper"},logical= Logical.OR)
    @RequiresPermissions("jmreport:exportJob:list")
    public Result<?> queryExportJobs(@RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                    @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                    @RequestParam(name = "name", required = false) String name) {
        // Paging defaults are the same as for the log query: page 1 with 10 rows.
        return jimuReportAutoService.queryExportJob(pageNo, pageSize, name);
    }



    /**
     * python自动化方案导出定时任务
     * @param jimuReportExportJob 实例
     * @return
     */
    @PostMapping("/export/job/save")
    @RequiresRoles(value={"admin","lowdeveloper"},logical= Logical.OR)
    @RequiresPermissions("jmreport:exportJob:save")
    public Result<?> saveExportJob(@RequestBody JimuReportExportJob jimuReportExportJob){
        return jimuReportAutoService.saveExportJob(jimuReportExportJob);
    }



    /**
     * python自动化方案导出定时任务查询
     * @param id 任务id
     * @return
     */
    @GetMapping("/export/job/get")
    @RequiresRoles(value={"admin","lowdeveloper"},logical= Logical.OR)
    @RequiresPermissions("jmreport:exportJob:detail")
    public Result<?> getExportJob(@RequestParam("id") String id){
        return jimuReportAutoService.getExportJobDetail(id);
    }



    /**
     * 删除导出任务
     * @param id
     * @return
     */
    @DeleteMapping("/export/job/delete")
    @RequiresRoles(value={"admin","lowdeveloper"},logical= Logical.OR)
    @RequiresPermissions("jmreport:exportJob:delete")
    public Result<?> deleteExportJob(@RequestParam(name = "id") String id) {
        return jimuReportAutoService.deleteExportJob(id);
    }


    /**
     * 更新导出任务状态
     */
    @PostMapping("/export/job/status/update")
    @RequiresRoles(value={"admin","lowdeveloper"},logical= Logical.OR)
    @RequiresPermissions("jmreport:exportJob:status")
    public Result<?> updateExportJobStatus(@RequestBody JimuReportExportJob jimuReportExportJob) {
        // The whole job object from the body is forwarded, so the service decides which of its
        // fields are used.
        return jimuReportAutoService.updateExportJobStatus(jimuReportExportJob);
    }

    /**
     * 立即执行导出任务
     */
    @PostMapping("/export/job/run/{jobId}")
    @RequiresRoles(value={"admin","lowdeveloper"},logical= Logical.OR)
    @RequiresPermissions("jmreport:exportJob:run")
    public Result<?> runExportJob(@PathVariable(value = "jobId", required = true) String jobId) {
        // required = true on a path variable means a request without a jobId does not match this
        // handler.
        return jimuReportAutoService.runNow(jobId);
    }

    /**
     * 从当前request中获取协议+域名+项目路径
     * @param r
     * @return
     */
    private static String resolveBaseUrl(HttpServletRequest r) {
        String scheme = r.getScheme();               // http/https
        String host   = r.getServerName();           // 域名或IP
        int port      = r.getServerPort();           // 端口
        String ctx    = r.getContextPath();           // 项目名（/xxx）

        StringBuilder b = new StringBuilder();
        b.append(scheme).append("://").append(host);

        // 非默认端口才追加（80/443 省略）
        if (!(port == 80 || port == 443)) {
            b.append(":").append(port);
        }
        // getContextPath returns an empty string for the root context, so nothing is added after
        // the host and port then.
        b.append(ctx);                           // contextPath 已包含前导 '/' 或为空串

        return b.toString();
    }

    /**
     * 获取request
     * @return
     */
    private static HttpServletRequest getRequest() {
        // RequestContextHolder holds the attributes bound to the current thread; on a thread that
        // is not serving a servlet request this returns null and the next lines fail.
        RequestAttributes ra = RequestContextHolder.getRequestAttributes();
        // The cast assumes the attributes were bound by Spring's servlet request handling.
        ServletRequestAttributes sra = (ServletRequestAttributes)ra;
        return sra.getRequest();
    }

}
