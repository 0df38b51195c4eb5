/*
 * Exposes one POST endpoint that needs no login and lets anyone holding a share code and password
 * read a report. The body's code, password and vid are read as strings and passed to the report
 * service's shareView, along with the caller's direct connection address. Any exception is logged
 * as a warning and answered with one fixed error message.
 */
package org.jeecg.modules.chat2bi.report.controller;

import javax.servlet.http.HttpServletRequest;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.chat2bi.report.service.IChat2biReportService;
import org.jeecg.modules.jmreport.common.annotation.JimuNoLoginRequired;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 智能报表 - 分享端公开只读。
 *
 * {@code @JimuNoLoginRequired} 标注让 /view 路径免登录，持正确分享码+密码的人即可读取。
 */
@Slf4j
@RestController("chat2biReportShareController")
@RequestMapping("/jimu/chat2bi/share")
public class Chat2biReportShareController {

    @Autowired
    private IChat2biReportService reportService;

    @JimuNoLoginRequired
    @PostMapping("/view")
    public Result<Map<String, Object>> view(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        try {
            // Missing keys are passed on as null, not rejected here, and the two literal nulls are
            // fixed arguments of shareView.
            return Result.OK(reportService.shareView(str(body, "code"), str(body, "password"),
                    null, null, clientIp(request), str(body, "vid")));
        } catch (Exception e) {
            log.warn("[chat2bi] 查看分享的智能报表失败：{}", e.getMessage());
            // The caller gets only this fixed text, while the exception message goes only to the
            // log.
            return Result.error("报告加载失败，请稍后再试");
        }
    }

    /** 取请求方 IP：只取连接直接方（getRemoteAddr），不读 XFF/XRI 等客户端可控的头。 */
    static String clientIp(HttpServletRequest request) {
        return request.getRemoteAddr();
    }

    /**
     * Non-string values are turned into text, so a JSON vid of 7 becomes "7". A null map or an
     * absent key gives null.
     */
    private static String str(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? null : String.valueOf(v);
    }
}
