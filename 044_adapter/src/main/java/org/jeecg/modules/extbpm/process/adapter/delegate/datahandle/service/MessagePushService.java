/*
 * Resolves message-template placeholders into concrete values and builds approval links from the
 * configured PC and app domains. A template goes through parseContent, then the recursive
 * replaceCondition, then getValue; getValue either takes a key straight from the parameter map or
 * decodes a Base64 JSON config and passes it to getValueByJsonObject. That method picks a source
 * by the config's nodeType: loop variables, process variables, form data or system user, depart
 * and role lookups. Each record-based source ends in getJsonValue. getListValue turns a resolved
 * value into a list of recipient strings.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate.datahandle.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.impl.persistence.entity.ExecutionEntity;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.query.QueryCondition;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.config.vo.DomainUrl;
import org.jeecg.modules.extbpm.process.adapter.delegate.datahandle.base.LoopVariableResolver;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.MinFlowUtils;
import org.jeecg.modules.extbpm.process.common.WorkFlowGlobals;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.minides.enums.FormTableTypeEnums;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 消息模板解析服务
 *
 */
@Slf4j
@Service("messagePushService")
public class MessagePushService {

	/**
	 * Supplies the domain URLs; only getAppDomainUrl falls back to the Spring container when this
	 * is not injected.
	 */
	@Autowired
	private JeecgBaseConfig jeecgBaseConfig;
	/**
	 * Reads process variables by execution id, mostly under keys shaped like
	 * flow:task:get_data:{instId}:{nodeId}.
	 */
	@Autowired
	private RuntimeService runtimeService;
	@Autowired
	private IDesignFormDataService designFormDataService;
	/**
	 * Source for the user, depart and role records used by getValueByJsonObject.
	 */
	@Autowired
	private ISysBaseAPI baseApi;
	/**
	 * APP页面跳转地址
	 */
	public static final String APP_FLOW_PAGE = "/pages/process/my-task-detail";
	/**
	 * PC登录页面地址
	 */
	public static final String PC_TOKEN_LOGIN_PAGE = "/tokenLogin";
	/**
	 * 获取审批地址（发送邮件）
	 */
	public String getEmailHrefUrl(Map<String, Object> data) {
		String domain = this.getPcDomainUrl();
		// With the PC domain unconfigured, domain is "" and the link becomes the bare path
		// "/tokenLogin?...".
		String link = domain + PC_TOKEN_LOGIN_PAGE;
		try {
			// {LOGIN_TOKEN} stays a literal placeholder in the returned link; this method never
			// fills it. Because "?" is already present, info is appended with "&".
			link += "?loginToken={LOGIN_TOKEN}";
			Object msg = data.get("NOTICE_MSG_SUMMARY");
			if (msg != null) {
				// Encoding keeps spaces, "&" and "=" inside the summary from splitting the query
				// string.
				String info = URLEncoder.encode(msg.toString(), "UTF-8");
				link = link + "&info=" + info;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return link;
	}
	/**
	 * 获取手机端审批链接到钉钉
	 *
	 * @return
	 */
	public String getDDMobileHrefUrl(String processInstanceId, String activityId,String taskDefKey,Integer tenantId) {
		// tenantId must be non-null. It is passed as a string because MessageFormat would format
		// an Integer with grouping, e.g. 12345 as "12,345".
		String linkType=this.getAppDomainUrl() + "/pages/lowApp/process/taskDetail?tenantId={0}&procInsId={1}&taskId={2}&taskDefKey={3}";
		return MessageFormat.format(linkType,tenantId.toString(),processInstanceId,activityId,taskDefKey);
	}

	/**
	 * 获取审批地址（发送app）
	 */
	public String getAppHrefUrl(Map<String, Object> data) {
		String domain = this.getAppDomainUrl();
		// An unconfigured app domain comes back as "", so url is then just the page path.
		if (domain != null) {
			String url = 	domain + APP_FLOW_PAGE;
			Object msg = data.get("NOTICE_MSG_SUMMARY");
			if (msg != null) {
				try {
					String info = URLEncoder.encode(msg.toString(), "UTF-8");
					// "?" is used here because APP_FLOW_PAGE carries no query of its own.
					url = url + "?info=" + info;
				} catch (UnsupportedEncodingException e) {
					log.error("参数加密错误", e);
				}
			}
			return url;
		} else {
			return "";
		}
	}

	public String getPcDomainUrl() {
		DomainUrl domainUrl = jeecgBaseConfig.getDomainUrl();
		// A missing value is logged and returned as "" rather than null, so callers can still
		// concatenate.
		if (domainUrl == null || oConvertUtils.isEmpty(domainUrl.getPc())) {
			log.error("缺少配置：jeecg.domainUrl.pc！");
			return "";
		} else {
			return domainUrl.getPc();
		}
	}

	public String getAppDomainUrl() {
		// 未注入时从容器中获取配置
		if (jeecgBaseConfig == null) {
			jeecgBaseConfig = (JeecgBaseConfig) SpringContextUtils.getBean(JeecgBaseConfig.class);
		}
		DomainUrl domainUrl = jeecgBaseConfig.getDomainUrl();
		if (domainUrl == null || oConvertUtils.isEmpty(domainUrl.getApp())) {
			log.error("缺少配置：jeecg.domainUrl.app!");
			return "";
		} else {
			return domainUrl.getApp();
		}
	}

	/**
	 * 获取流程的表单前端解析路由信息
	 *
	 * @param executionEntity
	 * @return
	 */
	public String getFormDetailRouteInfo(ExecutionEntity executionEntity) {
		// The taskId key carries the execution's activity id, giving e.g.
		// {"taskId":"act1","procInsId":"p1","taskDetail":true}.
		JSONObject msg = new JSONObject();
		msg.put("taskId", executionEntity.getActivityId());
		msg.put("procInsId", executionEntity.getProcessInstanceId());
		msg.put("taskDetail", true);
		return msg.toJSONString();
	}

	/**
	 * 根据参数数据，解析文本内容数据
	 *
	 * @param extActProcess           正在执行的流程
	 * @param content        消息模板（html）
	 * @param categoryValue 消息模板分类值
	 * @param msgMap         参数数据
	 * @return 模板
	 */
	public String parseContent(ExtActProcess extActProcess, String content, String categoryValue, Map<String, Object> msgMap, String instId, String executionId) {
		String sms = "";
		// A null or empty msgMap returns "", not the unchanged content, even when the template has
		// no placeholders.
		if (ObjectUtils.isNotEmpty(msgMap)) {
			JSONObject sourceObj = JSONObject.parseObject(categoryValue);
			sms = this.replaceCondition(extActProcess, content, sourceObj, msgMap, instId, executionId);
		}
		return sms;
	}

	/**
	 * 递归替换变量
	 *
	 * @param url          模板内容
	 * @param categoryValue 表单组件数据集合
	 * @return
	 */
	private String replaceCondition(ExtActProcess extActProcess, String url, JSONObject categoryValue, Map<String, Object> params, String instId, String executionId) {
		String condition;
		if (url.contains("{{")) {
			// Takes the first "{{" up to the first "}}", so "Hi {{a}}, {{b}}" yields "{{a}}" on
			// this pass. Every "{{" must therefore be closed by a later "}}".
			condition = url.substring(url.indexOf("{{"), url.indexOf("}}") + 2);
			String value = condition.replace("{{", "").replace("}}", "");
			if (ObjectUtils.isNotEmpty(value)) {
				Object valueObj = this.getValue(extActProcess,value, categoryValue, params, instId, executionId);
				if (ObjectUtils.isNotEmpty(valueObj)) {
					// String.replace swaps every occurrence, so a placeholder repeated in the
					// template is resolved once. Null or empty values erase the placeholder.
					url = url.replace(condition, valueObj.toString());
				} else {
					url = url.replace(condition, "");
				}
			} else {
				url = url.replace(condition, "");
			}
			// Recurses until no "{{" remains. A substituted value that itself contains "{{" is
			// parsed again on the next pass.
			url = replaceCondition(extActProcess, url, categoryValue, params, instId, executionId);
		}
		return url;
	}

	/**
	 * 解析模板变量的值
	 *
	 * @param valueObj 变量代码
	 * @return 变量值
	 */
	public Object getValue(ExtActProcess extActProcess, String valueObj, JSONObject categoryValue, Map<String, Object> params, String instId, String executionId) {
		// Only the part before the first dot is used, so "a.b" looks up "a". The guard matters
		// because ".".split yields an empty array.
		String[] obj = valueObj.split("\\.");
		if (ObjectUtils.isNotEmpty(obj)) {
			String value = obj[0];
			// Keys without _FW_ name an entry in categoryValue holding Base64 JSON config. Keys
			// with it are matched directly against params.
			if (!value.contains("_FW_")) {
				try {
					// 参数key不含_FW_标志时，从表单组件数据中取Base64编码的配置并解析取值；否则直接从参数数据中取值
					String field = categoryValue.getString(value);
					// A key missing from categoryValue gives a null field, so decoding throws. The
					// catch logs it and the method returns null.
					String json = new String(Base64.getDecoder().decode(field), "utf-8");
					JSONObject configJson = JSONObject.parseObject(json);
					MinFlowUtils.replaceCopyTableCode(configJson, extActProcess);
					// Templates prefer dictionary text, so true is passed here.
					return this.getValueByJsonObject(configJson, executionId, instId, true);
				}catch (Exception e){
					log.warn("消息模板解析异常：{}", e.getMessage(), e);
				}
			}else {
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					String key = entry.getKey();
					if (key.equals(value)) {
						// Returns the first entry whose key equals value; with no match the method
						// falls through to null.
						return entry.getValue();
					}
				}
			}
		}
		return null;
	}

	/**
	 * 根据jsonObject获取对应的value
	 * @param valueObj
	 * @return
	 */
	public Object getValueByJsonObject(JSONObject valueObj, String executionId, String instId) {
		// Callers without a preference get raw field values, not dictionary text.
		return getValueByJsonObject(valueObj, executionId, instId, false);
	}

	/**
	 * 根据jsonObject获取对应的value
	 * @param valueObj
	 * @return
	 */
	public Object getValueByJsonObject(JSONObject valueObj, String executionId, String instId, boolean getDictText) {
		String tableCode = valueObj.getString("formTableCode");
		String formNodeId = valueObj.getString("nodeId");
		String field = valueObj.getString("field");
		String formNodeType = valueObj.getString("nodeType");
		// Holds the record found by the record-based branches below; it is read once at the end.
		DesignFormData objectObj = null;
		if (StringUtils.isNotEmpty(formNodeType)) {
			// Loop values return at once, with the variable reader bound to this execution.
			if (LoopVariableResolver.isLoopValue(formNodeType)) {
				// 循环组件变量，从流程变量中获取
				return LoopVariableResolver.getValue(
					key -> runtimeService.getVariable(executionId, key),
					designFormDataService,
					formNodeId,
					tableCode,
					field,
					getDictText);
			}
			if (FormTableTypeEnums.getUserDeptRole.name().equals(formNodeType)) {
				String key = MessageFormat.format("flow:task:get_data:{0}:{1}", instId, formNodeId);
				// This node type stores the whole record as a JSONObject variable. An empty one
				// falls through and ends in null.
				JSONObject value = (JSONObject) runtimeService.getVariable(executionId, key, JSONObject.class);
				if (ObjectUtils.isNotEmpty(value)) {
					return this.getJsonValue(getDictText, field, value);
				}
			}
			if (FormTableTypeEnums.getMoreUserDeptRole.name().equals(formNodeType) && ObjectUtils.isEmpty(objectObj)) {
				String key = MessageFormat.format("flow:task:get_data:{0}:{1}", instId, formNodeId);
				// 查询流程变量中的是那个值（用户id,部门id，角色id）
				String formDataId = (String) runtimeService.getVariable(executionId, key, String.class);
				if (oConvertUtils.isNotEmpty(formDataId)) {
					// 根据各种切换到不同的方法去查询
					if ("sys_user".equalsIgnoreCase(tableCode)) {
						// 根据用户id去查询系统所有的用户
						JSONObject jsonObject = baseApi.queryUserById(formDataId);
						if (jsonObject != null) {
							// Depart ids are only gathered when the requested field is "depart".
							// They are added as a JSON array under that key.
							if ("depart".equals(field)) {
								// 获取用户所属部门id
								String username = jsonObject.getString("username");
								List<String> departIds = baseApi.getDepartIdsByUsername(username);
								if (departIds != null && departIds.size() > 0) {
									jsonObject.put("depart", oConvertUtils.list2JSONArray(departIds));
								}
							}
							// Wrapping the system record lets it share the final getJsonValue step
							// with form data.
							objectObj = new DesignFormData();
							objectObj.setDesformData(jsonObject);
						}
					} else if ("sys_depart".equalsIgnoreCase(tableCode)) {
						// 根据部门id去查询部门信息
						List<JSONObject> departs = baseApi.queryDepartsByIds(formDataId);
						if (departs != null && departs.size() > 0) {
							objectObj = new DesignFormData();
							// Only the first depart returned is used.
							objectObj.setDesformData(departs.get(0));
						}
					} else if ("sys_role".equalsIgnoreCase(tableCode)) {
						// 根据角色id去查询角色信息
						List<QueryCondition> superQueryItem = new ArrayList<>();
						// 构建默认条件
						QueryCondition idQueryCondition = new QueryCondition("id", "input", null, QueryRuleEnum.EQ.getValue(), formDataId);
						superQueryItem.add(idQueryCondition);
						// Builds a single condition "id equals formDataId", serialises it to JSON,
						// URL-encodes it and queries with "and".
						String superQueryParams = null;
						try {
							superQueryParams = URLEncoder.encode(JSONObject.toJSONString(superQueryItem), "UTF-8");
							List<JSONObject> role = baseApi.queryRoleBySuperQuery(superQueryParams, "and");
							if (role != null && role.size() > 0) {
								objectObj = new DesignFormData();
								objectObj.setDesformData(role.get(0));
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			}
			if (FormTableTypeEnums.userEvent.name().equals(formNodeType)) {
				// For user events the process data id is treated as a user id.
				String value = (String) runtimeService.getVariable(executionId, WorkFlowGlobals.BPM_DATA_ID, String.class);
				JSONObject user = baseApi.queryUserById(value);
				if (ObjectUtils.isNotEmpty(user)) {
					return this.getJsonValue(getDictText, field, user);
				}
			}
			if (FormTableTypeEnums.function.name().equals(formNodeType)) {
				String key = MessageFormat.format("flow:task:get_data:{0}:{1}", instId, formNodeId);
				Object value = runtimeService.getVariable(executionId, key);
				if(value != null){
					// Function results are returned as their string form, with no dictionary-text
					// handling.
					return value.toString();
				}
			}
			if (FormTableTypeEnums.table.name().equals(formNodeType)) {
				// 根据流程的dataId，获取数据
				String value = (String) runtimeService.getVariable(executionId, WorkFlowGlobals.BPM_DATA_ID, String.class);
				// The process's own data id selects the row in tableCode.
				objectObj = designFormDataService.getDataWithDictText(tableCode, value);
			}
			if (FormTableTypeEnums.search.name().equals(formNodeType)) {
				// 流程变量id
				String key = MessageFormat.format("flow:task:get_data:{0}:{1}", instId, formNodeId);
				// 获取子表的dataId（条件查询传递过来的数据）
				String value = (String) runtimeService.getVariable(executionId, key, String.class);
				// 获取设计表单的数据
				objectObj = designFormDataService.getDataWithDictText(tableCode, value);
			}
			if (FormTableTypeEnums.plus.name().equals(formNodeType)) {
				// Unlike the search branch, this reads a form_data key rather than get_data.
				String key = MessageFormat.format("flow:task:form_data:{0}:{1}", instId, formNodeId);
				String value = (String) runtimeService.getVariable(executionId, key, String.class);
				objectObj = designFormDataService.getDataWithDictText(tableCode, value);
			}
			// The branches are independent ifs; a nodeType matching none leaves objectObj null and
			// the method returns null.
			if (ObjectUtils.isNotEmpty(objectObj)) {
				JSONObject sourceJsonObject = objectObj.getDesformData();
				return this.getJsonValue(getDictText, field, sourceJsonObject);
			}
		}
		return null;
	}

	private Object getJsonValue(boolean getDictText, String field, JSONObject sourceJsonObject) {
		if (getDictText) {
			// 如果存在字典文本则优先返回字典文本
			String key = field + "_dictText";
			// For field "sex" with data {"sex":"1","sex_dictText":"Male"}, this returns "Male";
			// without the _dictText key it returns "1".
			if (sourceJsonObject.containsKey(key)) {
				return sourceJsonObject.get(key);
			} else {
				return sourceJsonObject.get(field);
			}
		} else {
			return sourceJsonObject.get(field);
		}
	}

	/**
	 * 获取消息通知的人员
	 *
	 * @param objResult
	 * @return
	 */
	public List<String> getListValue(Object objResult) {
		List<String> users = new ArrayList<>();
		// objResult must be non-null, since the non-array path calls toString on it.
		if (objResult instanceof JSONArray) {
			JSONArray array = (JSONArray) objResult;
			for (int i = 0; i < array.size(); i++) {
				users.add(array.getString(i));
			}
		} else {
			// 值不是JSONArray类型时，按JSON数组字符串或逗号分隔字符串解析
			String str = objResult.toString();
			// A string such as ["u1","u2"] is parsed as a JSON array, giving u1 and u2.
			if (str.startsWith("[") && str.endsWith("]")) {
				JSONArray array = JSONArray.parseArray(objResult.toString());
				for (int i = 0; i < array.size(); i++) {
					users.add(array.getString(i));
				}
			} else {
				// Otherwise the value is split on commas without trimming, so "u1, u2" yields "u1"
				// and " u2". Trailing empty pieces are dropped by split.
				String[] datas = str.split(",");
				for (String data : datas) {
					users.add(data);
				}
			}
		}
		return users;
	}
}
