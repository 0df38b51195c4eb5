/*
 * Keeps report data apart according to the configured SaaS mode string. "created" limits access to
 * the user who created a record, and "tenant" limits it to the current tenant ID; any other value
 * adds no restriction. rejectAccessSaasData throws a JimuReportException when a single report
 * falls outside that scope. The two initSaasParams overloads write the matching value into a query
 * object by reflection, so that later list queries are filtered the same way.
 */
package org.jeecg.modules.jmreport.config.firewall.service;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.ReflectHelper;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * SAAS模式安全工具类
 */
@Component("saasModeSecurityUtil")
public class SaasModeSecurityUtil<T> {

    private static final Logger log = LoggerFactory.getLogger(SaasModeSecurityUtil.class);

    @Autowired
    private JmReportBaseConfig jmBaseConfig;
    @Autowired
    private JmReportTokenClient jimuTokenClient;
    @Autowired
    private IJimuReportService jimuReportService;

    /**
     * 不允许访问此条报表时抛出异常
     * @param request
     * @param reportId
     */
    public void rejectAccessSaasData(HttpServletRequest request, String reportId) {
        // The mode is read again on every call, so a change to the config takes effect on the next
        // request.
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            String username = jimuTokenClient.getUsername(request);
            JimuReport jimuReport = jimuReportService.getById(reportId);
            // Access is refused when no username can be resolved, and also when the name differs
            // from the report's createBy value.
            if (OkConvertUtils.isEmpty(username) || !username.equals(jimuReport.getCreateBy())) {
                throw new JimuReportException("开启了Saas模式：用户只能看自己的数据！");
            }
        } else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            // The tenant ID is fetched without the request, unlike the username above.
            String tenantId = jimuTokenClient.getTenantId();
            JimuReport jimuReport = jimuReportService.getById(reportId);
            if (OkConvertUtils.isEmpty(tenantId) || !tenantId.equals(jimuReport.getTenantId())) {
                throw new JimuReportException("开启了Saas模式：用户只能看自己租户下的数据！");
            }
        }


    }

    /**
     * 按SAAS模式向查询对象写入当前用户账号或租户ID
     * @param req
     * @param searchObject
     * @return
     */
    public T initSaasParams(HttpServletRequest req, T searchObject) {
        // setFieldValue targets fields by their literal names createBy and tenantId, so T has to
        // declare whichever field the active mode uses.
        ReflectHelper reflectHelper = new ReflectHelper(searchObject);
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            // The second argument is handed to OkConvertUtils.getString as the value to use when
            // no username is available.
            String username = OkConvertUtils.getString(jimuTokenClient.getUsername(req), "获取不到用户账号");
            reflectHelper.setFieldValue("createBy", username);
        }
        // This check is separate from the one above, but the mode is a single string, so at most
        // one of the two fields is written.
        if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            String tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
            reflectHelper.setFieldValue("tenantId", tenantId);
        }
        return searchObject;
    }

    /**
     * 按SAAS模式向查询对象写入给定的用户账号或租户ID
     * @param username
     * @param tenantId
     * @param searchObject
     * @return
     */
    public T initSaasParams(String username, String tenantId, T searchObject) {
        // This overload takes the identity from the caller instead of the request token and writes
        // it as given, even when it is null.
        ReflectHelper reflectHelper = new ReflectHelper(searchObject);
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            reflectHelper.setFieldValue("createBy", username);
        }
        if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            reflectHelper.setFieldValue("tenantId", tenantId);
        }
        return searchObject;
    }
}
