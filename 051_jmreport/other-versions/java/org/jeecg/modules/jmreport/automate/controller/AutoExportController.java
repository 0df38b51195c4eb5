/*
 * Exposes two HTTP endpoints under /jmreport/auto that forward to the automated report service: a
 * POST that starts an export and a GET that fetches results by batch number. Before the export
 * call, the controller rebuilds the server's base URL from the current servlet request and stores
 * it on the incoming object, so the service gets the domain without needing the request itself.
 */
package org.jeecg.modules.jmreport.automate.controller;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.automate.model.JimuReportAutoExportVO;
import org.jeecg.modules.jmreport.automate.service.IJimuReportAutoService;
import org.jeecg.modules.jmreport.common.annotation.JimuNoLoginRequired;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 自动导出控制器<br>
 *
 */
@RestController("jimuReportAutoController")
@RequestMapping("/jmreport/auto")
public class AutoExportController {

    private static final Logger logger = LoggerFactory.getLogger(AutoExportController.class);

    @Autowired
    IJimuReportAutoService jimuReportAutoService;

    /**
     * 自动导出报表<br>
     *
     * @param vo 导出报表参数对象
     * @return Result
     */
    @RequestMapping(value = "/export", method = RequestMethod.POST)
    public Result<?> export(@RequestBody JimuReportAutoExportVO vo) {
        logger.debug("============报表自动导出==========");
        // 从请求中获取资源域名
        vo.setDomain(AutoExportController.buildBaseUrl(AutoExportController.getRequest()));
        // The service decides the outcome, and its Result is returned unchanged as the response
        // body.
        return jimuReportAutoService.autoExport(vo);
    }

    /**
     * Marked to skip the login check, so a caller needs only the batch number in the path.
     */
    @JimuNoLoginRequired
    @GetMapping("/export/download/{batchNo}")
    public Result<?> download(@PathVariable("batchNo") String batchNo) {
        logger.debug("======压缩并下载接口实现=====");
        return jimuReportAutoService.download(batchNo);
    }

    /**
     * Joins scheme, host, optional port and context path with no trailing slash; port 8080 adds
     * ":8080", while 80 and 443 are left out whatever the scheme is.
     */
    private static String buildBaseUrl(HttpServletRequest request) {
        String scheme = request.getScheme();
        String serverName = request.getServerName();
        int serverPort = request.getServerPort();
        String contextPath = request.getContextPath();
        StringBuilder baseUrl = new StringBuilder();
        baseUrl.append(scheme).append("://").append(serverName);
        if (serverPort != 80 && serverPort != 443) {
            baseUrl.append(":").append(serverPort);
        }
        baseUrl.append(contextPath);
        return baseUrl.toString();
    }

    private static HttpServletRequest getRequest() {
        // Works only on a thread bound to a servlet request; elsewhere the holder returns null and
        // this line throws.
        return ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
    }
}
