/*
 * Serves REST endpoints under /jmreport/auto for automated report export: an export triggered
 * through the API, export log query and delete, batch download with or without a signature, and
 * list, save, detail, delete, status change and immediate run of export jobs. Most handlers only
 * forward their parameters to IJimuReportAutoService and return its Result. The export handler
 * first fills in the server domain and the source, and the job delete handler rewrites the
 * outcome. The API export and the signed download carry @JimuNoLoginRequired, while every job
 * endpoint requires the admin or the lowdeveloper role.
 */
package org.jeecg.modules.jmreport.automate.controller;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.automate.model.JimuReportAutoExportVO;
import org.jeecg.modules.jmreport.automate.service.IJimuReportAutoService;
import org.jeecg.modules.jmreport.common.annotation.JimuNoLoginRequired;
import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportExportLogDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportExportJob;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
 * 在线报表工具，自动化工具栏接口（自动化导出）
 */
@RestController("jimuReportAutoController")
@RequestMapping("/jmreport/auto")
public class JimuReportAutoController {

    private static final Logger log = LoggerFactory.getLogger(JimuReportAutoController.class);


    /**
     * Nearly every endpoint delegates here; the controller keeps no state beyond its injected
     * beans.
     */
    @Autowired
    IJimuReportAutoService jimuReportAutoService;

    @Autowired
    JimuReportExportLogDao jimuReportExportLogDao;


    /**
     * 第三方调用的自动化报表导出
     *
     * @param jimuReportAutoExportVO jimuReportAutoExportVO
     * @return Result
     */
    @JimuNoLoginRequired
    @RequestMapping(value = "/export", method = RequestMethod.POST)
    public Result<?> exportReport(@RequestBody JimuReportAutoExportVO jimuReportAutoExportVO) {
        // The domain is taken from the incoming request, so the service receives the address this
        // server was reached at. Setting exportFrom to 'api' tags the export as coming through
        // this endpoint.
        String currentDomain = getBaseUrl(getRequest());
        jimuReportAutoExportVO.setDomain(currentDomain);
        jimuReportAutoExportVO.setExportFrom("api");
        // Logged at debug level only, so the full VO with the computed domain appears only when
        // debug logging is on.
        log.debug("【调用python】报表自动导出参数，currentDomain ={}, jimuReportAutoExportVO = {}", currentDomain, jimuReportAutoExportVO);
        return jimuReportAutoService.autoExport(jimuReportAutoExportVO);
    }

    /**
     * 弃用的导出方案(插件方案)
     *
     * @param jimuReportAutoExportVO jimuReportAutoExportVO
     * @return 弃用提示
     */
    @Deprecated
    @RequestMapping(value = "/export/plugin", method = RequestMethod.POST)
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    public Result<?> exportPlugin(@RequestBody JimuReportAutoExportVO jimuReportAutoExportVO) {
        // Always returns an error that points callers to /jmreport/auto/export; the posted body is
        // accepted but never read.
        return Result.error("插件导出方案已弃用,请使用接口：/jmreport/auto/export");
    }

    /**
     * 导出日志查询
     *
     * @param pageNo   页数
     * @param pageSize 条数
     * @param batchNo  导出批次
     * @param fromId   导出来源ID
     * @return Result
     */
    @GetMapping("/export/logs/query")
    public Result<?> queryExportLogs(@RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                     @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                     @RequestParam(name = "batchNo", required = false) String batchNo,
                                     @RequestParam(name = "fromId", required = false) String fromId) {
        // pageNo and pageSize default to 1 and 10, while batchNo and fromId may be null and are
        // passed on as they are.
        return jimuReportAutoService.queryExportLogs(pageNo, pageSize, batchNo, fromId);
    }

    /**
     * 删除导出日志
     *
     * @param request 请求
     * @param id      ID
     * @return Result
     */
    @DeleteMapping("/export/logs")
    public Result<?> deleteExportLog(HttpServletRequest request, @RequestParam(name = "id", required = true) String id) {
        return jimuReportAutoService.deleteExportLog(id);
    }

    /**
     * 下载指定报表批次
     *
     * @param batchNo 报表批次
     * @return Result Result
     */
    @GetMapping("/export/download/{batchNo}")
    public Result<?> download(@PathVariable("batchNo") String batchNo) {
        // This route is not marked @JimuNoLoginRequired and passes null as the signature, unlike
        // the signed route below.
        return jimuReportAutoService.download(batchNo,null);
    }

    /**
     * 下载指定报表批次
     *
     * @param batchNo   报表批次
     * @param signature 签名
     * @return Result Result
     */
    @JimuNoLoginRequired
    @GetMapping("/export/download/{batchNo}/{signature}")
    public Result<?> downloadSigned(@PathVariable("batchNo") String batchNo, @PathVariable("signature") String signature) {
        log.debug("======压缩并下载接口实现=====");
        // Reachable without login; the signature from the path is handed to the service in place
        // of null.
        return jimuReportAutoService.download(batchNo,signature);
    }

    /**
     * 导出自动化任务设置，列表查询
     *
     * @param pageNo   页数
     * @param pageSize 条数
     * @param name     任务名称
     * @return Result
     */
    @GetMapping("/export/job/query")
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    public Result<?> queryExportJob(@RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                    @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                    @RequestParam(name = "name", required = false) String name) {
        // Either role suffices because of Logical.OR; name is optional.
        return jimuReportAutoService.queryExportJob(pageNo, pageSize, name);
    }

    /**
     * 导出自动化任务设置，新增/编辑保存
     *
     * @param jimuReportExportJob jimuReportExportJob
     * @return Result
     */
    @PostMapping("/export/job/save")
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    public Result<?> saveExportJob(@RequestBody JimuReportExportJob jimuReportExportJob) {
        // New and edited jobs both post here, and the whole job body goes to the service
        // unchanged.
        return jimuReportAutoService.saveExportJob(jimuReportExportJob);
    }


    /**
     * 导出自动化任务设置，编辑功能详情
     *
     * @param id id
     * @return Result
     */
    @GetMapping("/export/job/get")
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    public Result<?> getExportJob(@RequestParam("id") String id) {
        return jimuReportAutoService.getExportJobDetail(id);
    }

    /**
     * 导出自动化任务设置，删除
     *
     * @param id id
     * @return Result
     */
    @DeleteMapping("/export/job/delete")
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    public Result<?> deleteExportJob(@RequestParam(name = "id") String id) {
        // Whatever the service returns, success is set to true and the message is replaced by the
        // fixed deletion text.
        Result result = jimuReportAutoService.deleteExportJob(id);
        result.setSuccess(true);
        result.setMessage("删除成功！");
        return result;
    }

    /**
     * 导出自动化任务设置，修改状态
     *
     * @param jimuReportExportJob jimuReportExportJob
     * @return Result Result
     */
    @PostMapping("/export/job/status/update")
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    public Result<?> updateExportJobStatus(@RequestBody JimuReportExportJob jimuReportExportJob) {
        // Takes a full job body rather than an id and status pair.
        return jimuReportAutoService.updateExportJobStatus(jimuReportExportJob);
    }

    /**
     * 导出任务，立即执行
     *
     * @param jobId jobId
     * @return Result Result
     */
    @PostMapping("/export/job/run/{jobId}")
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    public Result<?> runExportJob(@PathVariable("jobId") String jobId) {
        // Starts the job named by the path id at once through runNow.
        return jimuReportAutoService.runNow(jobId);
    }


    /**
     * 描述: 获取当前域名.
     *
     * @param request 当前 request.
     * @return domain
     */
    private static String getBaseUrl(HttpServletRequest request) {
        String scheme = request.getScheme();
        String serverName = request.getServerName();
        int port = request.getServerPort();
        String contextPath = request.getContextPath();
        StringBuilder sb = new StringBuilder();
        sb.append(scheme).append("://").append(serverName);
        // 默认端口80、443不拼接到域名中
        if (port != 80 && port != 443) {
            sb.append(":").append(port);
        }
        sb.append(contextPath);
        return sb.toString();
    }


    private static HttpServletRequest getRequest() {
        // Must run on a thread that is serving a servlet request. Otherwise Spring holds no
        // attributes, ra is null, and sra.getRequest() throws a NullPointerException.
        RequestAttributes ra = RequestContextHolder.getRequestAttributes();
        ServletRequestAttributes sra = (ServletRequestAttributes) ra;
        return sra.getRequest();
    }

}
