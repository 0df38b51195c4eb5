/*
 * Keeps users to their own report data according to the configured SaaS mode. In "created" mode
 * records are tied to the creator's username, in "tenant" mode to the tenant id, and any other
 * mode leaves access and search objects unchanged. rejectAccessSaasData loads the report by id and
 * throws JimuReportException on a mismatch. The initSaasParams overloads write createBy or
 * tenantId onto a search object through SearchParamSetter so that later queries are scoped the
 * same way.
 */
package org.jeecg.modules.jmreport.config.firewall.service;

import jakarta.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.SearchParamSetter;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 设计器防火墙SaaS 模式安全类
 * -- created 用户只能看到自己创建的数据
 * -- tenant 同一个租户下的用户都能看到
 * 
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
	 * 权限策略：没有权限就抛异常
	 */
	public void rejectAccessSaasData(HttpServletRequest req,String reportId) {
		if("created".equals(jmBaseConfig.getSaasMode())) {
			String username = jimuTokenClient.getUsername(req);
			JimuReport byId = jimuReportService.getById(reportId);
			// An empty username is rejected as well, so a request without a logged-in user cannot
			// read any report in this mode.
			if(OkConvertUtils.isEmpty(username) || !username.equals(byId.getCreateBy())) {
				throw new JimuReportException("开启了Saas模式：用户只能看自己的数据！");
			}
		}else if("tenant".equals(jmBaseConfig.getSaasMode())) {
			String tenantId = jimuTokenClient.getTenantId();
			JimuReport byId = jimuReportService.getById(reportId);
			// Here the tenant id comes from the token client without the request, unlike the
			// username above.
			if(OkConvertUtils.isEmpty(tenantId) || !tenantId.equals(byId.getTenantId())) {
				throw new JimuReportException("开启了Saas模式：用户只能看自己租户下的数据！");
			}
		}

	}
	/**
	 * 填充Saas数据值到对象中,用于查询和修改
	 * 增加已经登录的用户和租户id查询条件
	 */
	public T initSaasParams(HttpServletRequest req,T searchObject) {
		SearchParamSetter paramsSetter = new SearchParamSetter(searchObject);
		
		// The mode is a single string, so at most one of these two independent branches writes a
		// field.
		if("created".equals(jmBaseConfig.getSaasMode())) {
			String userName = OkConvertUtils.getString(jimuTokenClient.getUsername(req),"获取不到用户账号");
			paramsSetter.set("createBy",userName);
		}
		if("tenant".equals(jmBaseConfig.getSaasMode())) {
			String tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(),"获取不到租户ID");
			paramsSetter.set("tenantId",tenantId);
		}
		// Returns the same object it was given, now carrying the added condition.
		return searchObject;
	}
	/**
	 *  填充Saas数据值到对象中,用于查询和修改
	 *  免登录接口调用（用户名由调用方传入）
	 */
	public T initSaasParams(String username, String tenantId, T searchObject) {
		// Writes the caller's username and tenant id as given, without checking them against a
		// login.
		SearchParamSetter paramsSetter = new SearchParamSetter(searchObject);
		if("created".equals(jmBaseConfig.getSaasMode())) {
			paramsSetter.set("createBy", username);
		}
		if("tenant".equals(jmBaseConfig.getSaasMode())) {
			paramsSetter.set("tenantId", tenantId);
		}
		return searchObject;
	}

}
