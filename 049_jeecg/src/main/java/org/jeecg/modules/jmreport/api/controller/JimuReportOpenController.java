/*
 * Read-only HTTP entry point that lists reports by page under /jmreport/open. The single GET
 * handler takes an optional name filter and paging values from the query string and passes them,
 * with the raw request, to the injected open-report service. It adds no logic of its own and
 * returns the service's wrapped page of JimuReportVO unchanged.
 */
package org.jeecg.modules.jmreport.api.controller;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.api.service.IJimuReportOpenService;
import org.jeecg.modules.jmreport.api.vo.JimuReportVO;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据报表
 */
@Slf4j
@RestController("jimuReportOpenController")
@RequestMapping("/jmreport/open")
public class JimuReportOpenController {
    
    /**
     * Spring field injection; the controller holds no other state, so every call goes through this
     * one service.
     */
    @Autowired
    private IJimuReportOpenService jimuReportOpenService;

    /**
     * 获取报表列表
     * name 报表名称 pageNo 页码 pageSize 每页条数
     */
    @GetMapping(value="/list")
    public Result<JmPage<JimuReportVO>>  reportPageList(@RequestParam(name="name", required=false) String name,
                                 @RequestParam(name="pageNo",defaultValue="1") Integer pageNo,
                                 @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
                                 HttpServletRequest request) {
        // Passes arguments through as received: name is null when the query omits it, while
        // missing paging values arrive as 1 and 10, e.g. GET /jmreport/open/list gives (request,
        // null, 1, 10).
        return jimuReportOpenService.reportPageList(request,name, pageNo,pageSize);
    }

}
