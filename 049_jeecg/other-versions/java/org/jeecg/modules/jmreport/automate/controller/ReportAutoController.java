/*
 * Exposes the report auto-export REST API under /jmreport/auto: one-off exports, export logs,
 * zipped downloads and scheduled export jobs. Every endpoint hands its parameters to
 * IJimuReportAutoService and returns that service's Result. Only autoExport adds data of its own:
 * the base URL of this server, taken from the current request, and the source "api". Endpoints
 * that start exports or manage jobs require the admin or lowdeveloper role. The log endpoints and
 * the plain download carry no role annotation, and the signed download is marked as needing no
 * login.
 */
package org.jeecg.modules.jmreport.automate.controller;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.automate.model.JimuReportAutoExportVO;
import org.jeecg.modules.jmreport.automate.service.IJimuReportAutoService;
import org.jeecg.modules.jmreport.common.annotation.JimuNoLoginRequired;
import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.jeecg.modules.jmreport.common.vo.Result;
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
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 报表自动导出API
 */
@Slf4j
@RestController("jimuReportAutoController")
@RequestMapping({"/jmreport/auto"})
public class ReportAutoController {

    // Service that carries out every operation here; the controller only maps HTTP parameters onto
    // its calls.
    @Autowired
    IJimuReportAutoService jimuReportAutoService;
    @Autowired
    JimuReportExportLogDao jimuReportExportLogDao;

    /**
     * 调用自动导出服务，域名取自当前请求
     * @param vo
     * @return
     */
    @RequestMapping(value = "/export", method = RequestMethod.POST)
    @RequiresRoles(value={"admin","lowdeveloper"}, logical=Logical.OR)
    public Result<?> autoExport(@RequestBody JimuReportAutoExportVO vo) {
        log.info("============调用python报表自动导出==========");
        // The domain comes from the live request rather than from configuration, so it carries the
        // scheme, host, port and context path under which this request arrived.
        String currentDomain = getBaseUrl(getRequest());
        vo.setDomain(currentDomain);
        // Marks the export as started through this endpoint, overriding any exportFrom value the
        // client sent in the body.
        vo.setExportFrom("api");
        log.info("报表自动导出参数，jimuReportAutoExportVO = {}", vo);
        log.info("报表自动导出参数，currentDomain = {}", currentDomain);
        return jimuReportAutoService.autoExport(vo);
    }

    @Deprecated
    @RequestMapping(value = "/export/plugin", method = RequestMethod.POST)
    @RequiresRoles(value={"admin","lowdeveloper"}, logical=Logical.OR)
    public Result<?> exportByPlugin(@RequestBody JimuReportAutoExportVO vo) {
        log.debug("============报表自动导出==========");
        // Kept only so that old callers get an explanatory error; it never exports anything and
        // points them to /jmreport/auto/export.
        return Result.error("插件导出方案已弃用,请使用接口：/jmreport/auto/export");
    }

    @GetMapping(value = "/export/logs/query")
    public Result<?> queryExportLogs(
            @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
            @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
            @RequestParam(name = "batchNo", required = false) String batchNo,
            @RequestParam(name = "fromId", required = false) String fromId
    ) {
        // pageNo and pageSize default to 1 and 10 when absent; batchNo and fromId are optional and
        // reach the service as null when omitted.
        return jimuReportAutoService.queryExportLogs(pageNo, pageSize, batchNo, fromId);
    }

    @DeleteMapping(value = "/export/logs")
    public Result<?> deleteExportLog(
            HttpServletRequest request, @RequestParam(name = "id", required = true) String id
    ) {
        // id is required, so Spring rejects a request without it before this method runs.
        return jimuReportAutoService.deleteExportLog(id);
    }

    @GetMapping(value = "/export/download/{batchNo}")
    public Result<?> downloadExport(@PathVariable("batchNo") String batchNo) {
        log.debug("======压缩并下载接口实现=====");
        // A null signature selects the logged-in download path; the signed variant below passes
        // its path segment instead.
        return jimuReportAutoService.download(batchNo, null);
    }

    /**
     * 不需要登录下载
     * @param batchNo
     * @param signature
     * @return
     */
    @JimuNoLoginRequired
    @GetMapping(value = "/export/download/{batchNo}/{signature}")
    public Result<?> downloadWithSignature(@PathVariable("batchNo") String batchNo, @PathVariable("signature") String signature) {
        log.debug("======压缩并下载接口实现=====");
        // Reachable without a login, so the signature from the URL is the only input the service
        // receives besides the batch number.
        return jimuReportAutoService.download(batchNo, signature);
    }

    /**
     * 查询导出任务
     *
     * @param pageNo
     * @param pageSize
     * @param name
     * @return
     */
    @GetMapping(value = "/export/job/query")
    @RequiresRoles(value={"admin","lowdeveloper"}, logical=Logical.OR)
    public Result<?> queryExportJob(
            @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
            @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
            @RequestParam(name = "name", required = false) String name
    ) {
        // name is an optional filter and reaches the service as null when omitted.
        return jimuReportAutoService.queryExportJob(pageNo,pageSize,name);
    }

    /**
     * 保存导出任务
     * @param job
     * @return
     */
    @PostMapping("/export/job/save")
    @RequiresRoles(value={"admin","lowdeveloper"}, logical=Logical.OR)
    public Result<?> saveExportJob(@RequestBody JimuReportExportJob job) {
        return jimuReportAutoService.saveExportJob(job);
    }

    /**
     * 获取导出任务详情
     * @param jobId
     * @return
     */
    @GetMapping("/export/job/get")
    @RequiresRoles(value={"admin","lowdeveloper"}, logical=Logical.OR)
    public Result<?> getExportJob(@RequestParam("id") String jobId) {
        return jimuReportAutoService.getExportJobDetail(jobId);
    }

    /**
     * 删除任务
     * @return
     */
    @DeleteMapping("/export/job/delete")
    @RequiresRoles(value={"admin","lowdeveloper"}, logical=Logical.OR)
    public Result<?> deleteExportJob(@RequestParam(name = "id") String id) {
        // Whatever the service returns, success is set to true and the message replaced, so
        // callers see a success response; an exception thrown by the service still propagates.
        Result result = jimuReportAutoService.deleteExportJob(id);
        result.setSuccess(true);
        result.setMessage("删除成功！");
        return result;
    }

    /**
     * 更新导出任务状态
     * @param job
     * @return
     */
    @PostMapping("/export/job/status/update")
    @RequiresRoles(value={"admin","lowdeveloper"}, logical=Logical.OR)
    public Result<?> updateExportJobStatus(@RequestBody JimuReportExportJob job) {
        return jimuReportAutoService.updateExportJobStatus(job);
    }

    /**
     * 立即执行任务
     * @param jobId
     * @return
     */
    @PostMapping("/export/job/run/{jobId}")
    @RequiresRoles(value={"admin","lowdeveloper"}, logical=Logical.OR)
    public Result<?> runExportJob(@PathVariable("jobId") String jobId) {
        return jimuReportAutoService.runNow(jobId);
    }

    /**
     * 获取服务url
     *
     * @param req
     * @return
     */
    private static String getBaseUrl(HttpServletRequest req) {
        String scheme = req.getScheme();
        String serverName = req.getServerName();
        int serverPort = req.getServerPort();
        String contextPath = req.getContextPath();

        // Example: scheme https, port 443 and context /jm give the scheme, "://", the server name
        // and then /jm with no port; port 8080 would insert :8080 before /jm. Scheme and port are
        // checked separately, so http on port 443 also drops the port.
        StringBuilder url = new StringBuilder();
        url.append(scheme).append("://").append(serverName);

        //80/443端口不拼接
        if (serverPort != 80 && serverPort != 443) {
            url.append(":").append(serverPort);
        }
        url.append(contextPath);
        return url.toString();
    }

    private static HttpServletRequest getRequest() {
        // RequestContextHolder only holds attributes on a thread that is serving a request, so
        // this works only when called from inside a handler such as autoExport.
        return ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
    }

}
