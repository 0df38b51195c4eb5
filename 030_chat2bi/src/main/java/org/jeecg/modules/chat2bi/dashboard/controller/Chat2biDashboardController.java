/*
 * REST endpoint for moving a question result onto a dashboard. It collects the caller's user name,
 * tenant and report roles from the request, turns the loosely typed JSON body into strings, and
 * passes everything to the dashboard service. Any exception, including the service's validation
 * rejections, comes back as an error Result carrying the exception message rather than
 * propagating.
 */
package org.jeecg.modules.chat2bi.dashboard.controller;

import javax.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.chat2bi.dashboard.service.IChat2biDashboardService;
import org.jeecg.modules.jmreport.api.JmReportTokenServiceI;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 「转入仪表盘」接口：校验问数结果，返回积木BI 数据集所需的定义。
 */
@Slf4j
@RestController("chat2biDashboardController")
@RequestMapping("/jimu/chat2bi/dashboard")
public class Chat2biDashboardController {

    @Autowired
    private IChat2biDashboardService dashboardService;
    @Autowired
    private Chat2biSaasContext saasContext;
    /** 取当前请求用户的积木角色集；可能未注入 */
    @Lazy
    @Autowired(required = false)
    private JmReportTokenServiceI tokenService;

    /**
     * 校验并准备「转入仪表盘」。body：{domainId, sql, columns:[结果列别名]}。
     * 返回 {dbSource, dbSourceName, querySql, fields:[{fieldName, dictCode}]}。
     */
    @PostMapping("/prepare")
    public Result<Map<String, Object>> prepare(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        try {
            String username = saasContext.getUsername(request);
            Integer tid = saasContext.getTenantId(request);
            // The service takes the tenant as a string; a missing tenant stays null and does not
            // become the text "null".
            String tenantId = tid == null ? null : String.valueOf(tid);
            return Result.OK(dashboardService.prepare(
                    str(body, "domainId"),
                    str(body, "sql"),
                    strList(body.get("columns")),
                    username,
                    currentRoles(request),
                    tenantId
            ));
        } catch (Exception e) {
            // Logged at warn level with the message only, without a stack trace.
            log.warn("[chat2bi] 转入仪表盘校验未通过：{}", e.getMessage());
            return Result.error(e.getMessage());
        }
    }

    /** 当前用户的积木角色集；取不到时返回空集。 */
    private Set<String> currentRoles(HttpServletRequest request) {
        // Collects trimmed, non-blank role names in first-seen order with duplicates dropped; for
        // example ["admin", " admin ", ""] becomes {admin}. A missing token service or any lookup
        // error gives an empty set.
        Set<String> roles = new LinkedHashSet<>();
        if (tokenService == null) {
            return roles;
        }
        try {
            String token = tokenService.getToken(request);
            String[] rs = tokenService.getRoles(token);
            if (rs != null) {
                for (String r : rs) {
                    if (r != null && !r.trim().isEmpty()) {
                        roles.add(r.trim());
                    }
                }
            }
        } catch (Exception e) {
            log.warn("[chat2bi] 获取当前用户角色失败：{}", e.getMessage());
        }
        return roles;
    }

    private static String str(Map<String, Object> m, String key) {
        // A null body or a missing key gives null; other values are stringified, so a numeric
        // domainId 12 becomes "12".
        Object v = m == null ? null : m.get(key);
        return v == null ? null : String.valueOf(v);
    }

    @SuppressWarnings("unchecked")
    private static List<String> strList(Object o) {
        // Anything that is not a JSON array gives an empty list, which the service reads as "use
        // every output column"; null entries are skipped.
        List<String> list = new ArrayList<>();
        if (o instanceof List) {
            for (Object item : (List<Object>) o) {
                if (item != null) {
                    list.add(String.valueOf(item));
                }
            }
        }
        return list;
    }

}
