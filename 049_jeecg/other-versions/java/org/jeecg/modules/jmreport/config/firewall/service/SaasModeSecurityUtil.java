/*
 * Enforces per-user or per-tenant isolation of report data, depending on the configured SaaS mode.
 * rejectAccessSaasData loads the report and throws when the caller's username or tenant id does
 * not match the one stored on it. The initSaasParams overloads hand the search object to a
 * SearchConditionBuilder so that a createBy or tenantId condition is added. Modes other than
 * "created" and "tenant" add no checks or conditions.
 */
package org.jeecg.modules.jmreport.config.firewall.service;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.SearchConditionBuilder;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 安全服务，拦截没有授权的请求
 */
@Component("saasModeSecurityUtil")
@Slf4j
public class SaasModeSecurityUtil<T> {

    @Autowired
    private JmReportBaseConfig jmBaseConfig;
    @Autowired
    private JmReportTokenClient jimuTokenClient;
    @Autowired
    private IJimuReportService jimuReportService;

    /**
     * 拒绝访问租户数据
     */
    public void rejectAccessSaasData(HttpServletRequest request, String reportId) {
        // In "created" mode the caller must be the report's creator; an empty username is rejected
        // before any comparison is made.
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            String username = jimuTokenClient.getUsername(request);
            JimuReport byId = jimuReportService.getById(reportId);
            if (OkConvertUtils.isEmpty(username) || !username.equals(byId.getCreateBy())) {
                throw new JimuReportException("开启了Saas模式：用户只能看自己的数据！");
            }
        } else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            // The tenant id is read from the token client without passing the request, unlike the
            // username above.
            String tenantId = jimuTokenClient.getTenantId();
            JimuReport byId = jimuReportService.getById(reportId);
            if (OkConvertUtils.isEmpty(tenantId) || !tenantId.equals(byId.getTenantId())) {
                throw new JimuReportException("开启了Saas模式：用户只能看自己租户下的数据！");
            }
        }
    }

    public T initSaasParams(HttpServletRequest req, T searchObject) {
        SearchConditionBuilder builder = new SearchConditionBuilder(searchObject);
        // The two mode checks are independent ifs, but a mode string can equal only one of them,
        // so at most one condition is added.
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            builder.put("createBy", OkConvertUtils.getString(jimuTokenClient.getUsername(req), "获取不到用户账号"));
        }
        if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            builder.put("tenantId", OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID"));
        }
        // The object passed in is returned, not anything taken back from the builder.
        return searchObject;
    }

    /**
     * For callers without a request: username and tenantId are put as given, with no fallback text
     * for missing values.
     */
    public T initSaasParams(String username, String tenantId, T searchObject) {
        SearchConditionBuilder builder = new SearchConditionBuilder(searchObject);
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            builder.put("createBy", username);
        }
        if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            builder.put("tenantId", tenantId);
        }
        return searchObject;
    }

}
