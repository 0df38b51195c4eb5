/*
 * REST endpoints under /low/lowapp/report return this month's flow run count and the total queued
 * messages in the tenant's flow queues. Each value is wrapped in Result.
 */
package org.jeecg.modules.online.lowextend.report.controller;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.online.lowextend.report.service.IAppReportService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController("appReportController")
@RequestMapping("/low/lowapp/report")
public class AppReportController {

    @Autowired
    private IAppReportService appReportService;

    /**
     * 流程运行次数
     */
    @GetMapping("/getExecuteNumber")
    public Result<Long> getExecuteNumber() {
        Long executeNumber = appReportService.getExecuteNumber();
        // A null from the service is reported as 0, so clients always get a number.
        if (null == executeNumber) executeNumber = 0L;
        return Result.ok(executeNumber);
    }

    /**
     * 流程队列消息总数
     */
    @GetMapping("/getRabbitMqFlowCount")
    public Result<Long> getRabbitMqFlowCount(HttpServletRequest request) {
        String protocol = request.getHeader("X-Forwarded-Scheme");
        String head = "http://";
        if (null != protocol) head = "https://";
        return Result.ok(appReportService.getRabbitMqFlowCount(head));
    }
}
