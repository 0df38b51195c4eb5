/*
 * Serves two read-only counts under /report, each wrapped in a successful Result: this month's
 * application executions for the caller, and the number of messages left in the tenant's queues.
 * Both endpoints delegate to the report service; the controller only fills in a zero for a missing
 * count and chooses the URL scheme.
 */
package org.jeecg.modules.report.controller;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.report.service.IAppReportService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: app数量统计
 */
@RestController
@RequestMapping("/report")
public class AppReportController {

    @Autowired
    private IAppReportService appReportService;

    /**
     * 查询当前用户本月应用执行次数
     * @return
     */
    @GetMapping(value = "/getExecuteNumber")
    public Result<Long> getExecuteNumber() {
        Long executeNumber = appReportService.getExecuteNumber();
        // The service can hand back null, for example when the query matches no rows, so the
        // response always carries a number.
        if (null == executeNumber) {
            executeNumber = 0L;
        }
        return Result.ok(executeNumber);
    }

    /**
     * 查询租户mq列表队列剩余消息数量
     * @return
     */
    @GetMapping(value = "/getRabbitMqFlowCount")
    public Result<Long> getRabbitMqFlowCount(HttpServletRequest request) {
        String scheme = request.getHeader("X-Forwarded-Scheme");
        String resultSecheme = "http://";
        if (null != scheme){
            resultSecheme = "https://";
        }
        Long rabbitMqFlowCount = appReportService.getRabbitMqFlowCount(resultSecheme);
        return Result.ok(rabbitMqFlowCount);
    }
}
