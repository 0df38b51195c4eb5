/*
 * Enforces SaaS data isolation based on the configured saasMode. In "created" mode records belong
 * to the creating username, and in "tenant" mode to the tenant id from the token client.
 * rejectAccessSaasData throws JimuReportException when a report belongs to another user or tenant.
 * initSaasParams writes the same username or tenant id into a search object by reflection, so list
 * queries are scoped the same way. Any other mode leaves both untouched.
 */
package org.jeecg.modules.jmreport.config.firewall.service;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.ReflectHelper;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Saas模式下的数据隔离
 */
@Slf4j
@Component("saasModeSecurityUtil")
public class SaasModeSecurityUtil<T> {

	@Autowired
	private JmReportBaseConfig jmBaseConfig;
	@Autowired
    private JmReportTokenClient jimuTokenClient;
	@Autowired
    private IJimuReportService jimuReportService;
	
	/**
	 * 	拒绝访问非当前用户/租户的数据
	 * @param request
	 * @param reportId
	 */
	public void rejectAccessSaasData(HttpServletRequest request, String reportId) {
		if("created".equals(jmBaseConfig.getSaasMode())) {
			// getUsername(request) can itself throw in "created" mode when no share token is
			// present and the token does not resolve.
			String username = jimuTokenClient.getUsername(request);
			JimuReport jimuReport=jimuReportService.getById(reportId);
			// An empty username is rejected as well as one that differs from the report's
			// createBy.
			if(OkConvertUtils.isEmpty(username) || !username.equals(jimuReport.getCreateBy())) {
				throw new JimuReportException(JimuI18nUtils.get("jm.api.saasOwnDataOnly","开启了Saas模式：用户只能看自己的数据！"));
			}
		}else if("tenant".equals(jmBaseConfig.getSaasMode())) {
			// getTenantId returns null for an empty id, so an unresolved tenant is always
			// rejected.
			String tenantId=jimuTokenClient.getTenantId();
			JimuReport jimuReport=jimuReportService.getById(reportId);
			if(OkConvertUtils.isEmpty(tenantId) || !tenantId.equals(jimuReport.getTenantId())) {
				throw new JimuReportException(JimuI18nUtils.get("jm.api.saasTenantDataOnly","开启了Saas模式：用户只能看自己租户下的数据！"));
			}
		}
	}
	
	/**
	 * 	 初始化放到搜索参数中
	 * @param req
	 * @param searchObject
	 * @return
	 */
	public T initSaasParams(HttpServletRequest req,T searchObject) {
		ReflectHelper reflectHelper = new ReflectHelper(searchObject);
		if("created".equals(jmBaseConfig.getSaasMode())) {
			// OkConvertUtils.getString supplies the fixed placeholder text when no username is
			// resolved, so createBy is given a value instead of being left empty.
			String username = OkConvertUtils.getString(jimuTokenClient.getUsername(req), "获取不到用户账号");
			// Relies on T having a field named createBy; tenant mode likewise needs a field named
			// tenantId.
			reflectHelper.setField("createBy", username);
		}
		if("tenant".equals(jmBaseConfig.getSaasMode())) {
			String tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
			reflectHelper.setField("tenantId",tenantId);
		}
		return searchObject;
	}
	
	/**
	 * 	 初始化放到搜索参数中
	 * @param username
	 * @param tenantId
	 * @param searchObject
	 * @return
	 */
	public T initSaasParams(String username,String tenantId,T searchObject) {
		// The caller's values are written as given, with no placeholder substitution.
		ReflectHelper reflectHelper = new ReflectHelper(searchObject);
		if("created".equals(jmBaseConfig.getSaasMode())) {
			reflectHelper.setField("createBy", username);
		}
		if("tenant".equals(jmBaseConfig.getSaasMode())) {
			reflectHelper.setField("tenantId",tenantId);
		}
		return searchObject;
	}
}
