/*
 * Builds notification links and fills message templates for workflow messages. The link methods
 * join the configured PC or app domain with fixed page paths and an encoded message summary.
 * Template filling goes parseContent → replaceCondition → getValue → getValueByJsonObject →
 * getJsonValue: each {{...}} placeholder is resolved either from the caller's data map or from a
 * Base64 JSON descriptor that names a form table, node and field. Values are read from Flowable
 * process variables, design-form data or system user, department and role records. The only shared
 * state is the injected beans.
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
import org.jeecg.modules.extbpm.process.adapter.mq.utils.MinFlowUtils;
import org.jeecg.modules.extbpm.process.common.WorkFlowGlobals;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.minides.enums.FormTableTypeEnums;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 消息相关服务<br/>
 *
 */
@Slf4j
@Service("messagePushService")
public class MessagePushService {

    /**
     * Source of the PC and app domain URLs; getAppDomainUrl looks it up from the Spring context if
     * this field is still null.
     */
    @Autowired
    private JeecgBaseConfig jeecgBaseConfig;

    /**
     * Reads process variables of the execution, which hold data IDs and node results under keys
     * built from the process instance and node IDs.
     */
    @Autowired
    private RuntimeService runtimeService;

    /**
     * Loads design-form rows with dictionary text for the table, search and plus node types.
     */
    @Autowired
    private IDesignFormDataService designFormDataService;

    /**
     * Looks up users, their department IDs, departments and roles for the user-department-role
     * node types.
     */
    @Autowired
    private ISysBaseAPI baseApi;

    /**
     * 移动端流程详情页面
     */
    public static final String APP_FLOW_PAGE = "/pages/process/my-task-detail";

    /**
     * PC端token登录页面
     */
    public static final String PC_TOKEN_LOGIN_PAGE = "/tokenLogin";

    /***
     * 邮件内容href地址
     * @param data
     * @return
     */
    public String getEmailHrefUrl(Map<String, Object> data) {
        // An empty string comes back when the PC domain is not configured, so the link then starts
        // with "/tokenLogin" alone.
        String domain = getPcDomainUrl();
        String url = domain + PC_TOKEN_LOGIN_PAGE;
        try {
            // {LOGIN_TOKEN} stays a literal placeholder here; this method never fills it in.
            url += "?loginToken={LOGIN_TOKEN}";
            Object msgAbstract = data.get("NOTICE_MSG_SUMMARY");
            if (msgAbstract!=null) {
                // URL-encoding keeps the summary a single query value, so a summary of "a&b"
                // becomes "a%26b" rather than a second parameter.
                url += "&info=" + URLEncoder.encode(msgAbstract.toString(), "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    /***
     * 钉钉移动端跳转链接
     * @param processInstanceId
     * @param activityId
     * @param taskDefKey
     * @param tenantId
     * @return
     */
    public String getDDMobileHrefUrl(String processInstanceId, String activityId, String taskDefKey, Integer tenantId) {
        // The detail page is given the activity ID as taskId, so the link targets the node and not
        // a task record.
        String url = this.getAppDomainUrl() + "/pages/lowApp/process/taskDetail" + "?tenantId={0}&procInsId={1}&taskId={2}&taskDefKey={3}";
        // tenantId is turned into a String first because MessageFormat would format an Integer
        // with grouping, making 1000 "1,000"; a null tenantId is not handled here.
        return MessageFormat.format(url, tenantId.toString(), processInstanceId, activityId, taskDefKey);
    }

    /***
     * APP方式跳转业务详情页面
     * @param data
     * @return
     */
    public String getAppHrefUrl(Map<String, Object> data) {
        // getAppDomainUrl returns "" rather than null when the setting is missing, so the URL then
        // holds only the page path.
        String domain = this.getAppDomainUrl();
        if(domain!=null) {
            String url = domain + APP_FLOW_PAGE;
            Object msgAbstract = data.get("NOTICE_MSG_SUMMARY");
            if (msgAbstract != null) {
                try {
                    // The summary is the only query parameter on the app link, so it starts with
                    // "?" and not "&".
                    url += "?info=" + URLEncoder.encode(msgAbstract.toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    log.error("参数加密错误", e);
                }
            }
            return url;
        }
        return "";
    }

    /***
     * 获取PC端域名地址
     * @return
     */
    public String getPcDomainUrl() {
        DomainUrl domain = jeecgBaseConfig.getDomainUrl();
        if (domain == null || oConvertUtils.isEmpty(domain.getPc())) {
           log.error("缺少配置：jeecg.domainUrl.pc！");
           return "";
        }
        return domain.getPc();
    }

    /***
     * 移动端域名地址
     * @return
     */
    public String getAppDomainUrl() {
        // Covers an instance whose field was not injected by fetching the config bean from the
        // Spring context.
        if(jeecgBaseConfig == null) {
            jeecgBaseConfig = (JeecgBaseConfig) SpringContextUtils.getBean(JeecgBaseConfig.class);
        }
        DomainUrl domain = jeecgBaseConfig.getDomainUrl();
        if (domain == null || oConvertUtils.isEmpty(domain.getApp())) {
            log.error("缺少配置：jeecg.domainUrl.app!");
            return "";
        }
        return domain.getApp();
    }

    /***
     * 获取表单详情路由信息
     * @param executionEntity
     * @return
     */
    public String getFormDetailRouteInfo(ExecutionEntity executionEntity) {
        JSONObject msgAbstract = new JSONObject();
        // The activity ID of the execution fills the "taskId" key, matching what
        // getDDMobileHrefUrl puts in its taskId parameter.
        msgAbstract.put("taskId", executionEntity.getActivityId());
        msgAbstract.put("procInsId", executionEntity.getProcessInstanceId());
        msgAbstract.put("taskDetail", true);
        return msgAbstract.toJSONString();
    }

    /***
     * 解析消息模板中的内容
     *
     * @param conditionValue
     * @param jsonContext
     * @param dataMap
     * @param processInstanceId
     * @return
     */
    public String parseContent(ExtActProcess extActProcess, String conditionValue,
                               String jsonContext, Map<String, Object> dataMap, String processInstanceId, String executionId) {
        // An empty or null data map skips parsing and yields "", even when the template holds no
        // placeholders.
        if (ObjectUtils.isNotEmpty(dataMap)) {
            // jsonContext maps each placeholder key to a Base64 JSON descriptor that getValue
            // decodes.
            JSONObject jsonObject = JSONObject.parseObject(jsonContext);
            return this.replaceCondition(extActProcess, conditionValue, jsonObject, dataMap, processInstanceId, executionId);
        }
        return "";
    }

    /**
     * 替换动态字段
     * @param conditionValue
     * @param jsonObject
     * @param dataMap
     * @param processInstanceId
     * @return
     */
    private String replaceCondition(ExtActProcess extActProcess, String conditionValue,
                                    JSONObject jsonObject, Map<String, Object> dataMap, String processInstanceId, String executionId) {
        // Each call resolves the first placeholder, then recurses on the new text until no "{{"
        // remains. For "Hi {{a}} / {{b}}" the first pass swaps every "{{a}}", since String.replace
        // replaces all matches, and the second pass handles "{{b}}".
        String text = conditionValue;
        if (text.contains("{{")) {
            // The placeholder runs from the first "{{" to the first "}}", with both braces kept so
            // the whole token can be replaced.
            String conditionText = text.substring(text.indexOf("{{"), text.indexOf("}}") + 2);
            String objText = conditionText.replace("{{", "").replace("}}", "");
            if (!ObjectUtils.isEmpty(objText)) {
                Object value = this.getValue(extActProcess, objText, jsonObject, dataMap, processInstanceId, executionId);
                if (!ObjectUtils.isEmpty(value)) {
                    text = text.replace(conditionText, value.toString());
                } else {
                    // A placeholder whose value is null or empty is removed, so the message never
                    // shows raw {{...}} tokens.
                    text = text.replace(conditionText, "");
                }
            } else {
                // An empty "{{}}" is removed as well, so the recursion still moves on.
                text = text.replace(conditionText, "");
            }
            //递归替换表达式
            text = this.replaceCondition(extActProcess, text, jsonObject, dataMap, processInstanceId, executionId);
        }
        return text;
    }

    /**
     * 获取动态字段值
     * @param objText{_FH_26.SH_MUST__RADIO.1}
     * @param jsonContext{"19":"{\"formTableCode\":\"ps_currency_detail\",\"nodeId\":\"_FW_18\",\"nodeType\":0,\"field\":\"E_NAME\"}"}
     * @param dataMap
     * @param processInstanceId
     * @return
     */
    public Object getValue(ExtActProcess extActProcess, String objText, JSONObject jsonContext,
                           Map<String, Object> dataMap, String processInstanceId, String executionId) {
        // Only the first dot-separated segment is used as the key. For "_FH_26.SH_MUST__RADIO.1"
        // the key is "_FH_26" and the later segments are ignored.
        String[] obj = objText.split("\\.");
        if (ObjectUtils.isNotEmpty(obj)) {
            String key = obj[0];
            // Keys without "_FW_" name an entry in jsonContext, while "_FW_" keys are read
            // straight from the caller's data map.
            if (!key.contains("_FW_")) {
                try {
                    String jsonParams = jsonContext.getString(key);
                    // The descriptor is stored Base64-encoded; it is decoded as UTF-8 and parsed
                    // into the formTableCode, nodeId, nodeType and field object.
                    String context = new String(Base64.getDecoder().decode(jsonParams), "utf-8");
                    JSONObject valueObj = JSONObject.parseObject(context);
                    // 是否需要切换复制的表单编码
                    MinFlowUtils.replaceCopyTableCode(valueObj, extActProcess);
                    //获取文本值：替换动态字段的表达式中的参数值
                    return getValueByJsonObject(valueObj, executionId, processInstanceId, true);
                } catch (Exception ex) {
                    // Any failure in decoding, parsing or lookup is logged, and null is returned,
                    // so replaceCondition drops the placeholder.
                    log.warn("消息模板解析异常：{}", ex.getMessage(), ex);
                    return null;
                }
            } else {
                // Keys are matched exactly and case-sensitively. The first equal key wins, and a
                // missing key gives null.
                for (Map.Entry entry : dataMap.entrySet()) {
                    String name = (String) entry.getKey();
                    if (name.equals(key)) {
                        return entry.getValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * 获取变量值
     * @param valueObj{"formTableCode":"ps_currency_detail","nodeId":"_FW_18","nodeType":0,"field":"E_NAME"}
     * @param executionId
     * @param processInstanceId
     * @return
     */
    public Object getValueByJsonObject(JSONObject valueObj, String executionId, String processInstanceId) {
        // This overload returns raw field values with no dictionary text.
        return this.getValueByJsonObject(valueObj, executionId, processInstanceId, false);
    }

    /**
     * 获取变量值
     * @param valueObj{"formTableCode":"ps_currency_detail","nodeId":"_FW_18","nodeType":0,"field":"E_NAME"}
     * @param executionId
     * @param processInstanceId
     * @param getDictText 是否带出被翻译字典列值
     * @return
     */
    public Object getValueByJsonObject(JSONObject valueObj, String executionId, String processInstanceId, boolean getDictText) {
        String formTableCode = valueObj.getString("formTableCode");
        String formNodeId = valueObj.getString("nodeId");
        String variableValue = valueObj.getString("field");
        String formNodeType = valueObj.getString("nodeType");
        // Without a nodeType nothing is looked up and the result is null. nodeType is compared
        // with enum constant names, so at most one of the branches below matches.
        if (StringUtils.isNotEmpty(formNodeType)) {
            DesignFormData designFormData = null;
            // 如果是当前用户所在部门，则直接处理
            if (FormTableTypeEnums.getUserDeptRole.name().equals(formNodeType)) {
                // Result variables are keyed "flow:task:get_data:<processInstanceId>:<nodeId>";
                // here the variable holds the resolved JSON object itself.
                String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                JSONObject object = (JSONObject) runtimeService.getVariable(executionId, formDataSourceKey, JSONObject.class);
                if (ObjectUtils.isNotEmpty(object)) {
                    return getJsonValue(getDictText, variableValue, object);
                }
            }
            // 按流程变量中的数据ID查询用户、部门或角色数据
            if (FormTableTypeEnums.getMoreUserDeptRole.name().equals(formNodeType) && ObjectUtils.isEmpty(designFormData)) {
                String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                // For this type the variable holds only a record ID. formTableCode then picks
                // whether it is read as a user, a department or a role.
                String dataId = (String) runtimeService.getVariable(executionId, formDataSourceKey, String.class);
                if (oConvertUtils.isNotEmpty(dataId)) {
                    if ("sys_user".equalsIgnoreCase(formTableCode)) {
                        JSONObject userJson = baseApi.queryUserById(dataId);
                        if (userJson != null) {
                            // The "depart" field is not a user column, so the user's department
                            // IDs are added to the user JSON as an array before the field is read.
                            if ("depart".equals(variableValue)) {
                                String username = userJson.getString("username");
                                List<String> departIds = baseApi.getDepartIdsByUsername(username);
                                if (departIds != null && departIds.size() > 0) {
                                    userJson.put("depart", oConvertUtils.list2JSONArray(departIds));
                                }
                            }
                            designFormData = new DesignFormData();
                            designFormData.setDesformData(userJson);
                        }
                    } else if ("sys_depart".equalsIgnoreCase(formTableCode)) {
                        // Only the first department returned is used.
                        List<JSONObject> departs = baseApi.queryDepartsByIds(dataId);
                        if (departs != null && departs.size() > 0) {
                            designFormData = new DesignFormData();
                            designFormData.setDesformData(departs.get(0));
                        }
                    } else if ("sys_role".equalsIgnoreCase(formTableCode)) {
                        List<QueryCondition> conditions = new ArrayList<>();
                        // Builds a one-rule query (id equals dataId), serialised to JSON and
                        // URL-encoded, as queryRoleBySuperQuery expects; the first role returned
                        // is used.
                        QueryCondition superQueryItem = new QueryCondition("id", "input", null, QueryRuleEnum.EQ.getValue(), dataId);
                        conditions.add(superQueryItem);
                        try {
                            String superQueryParams = URLEncoder.encode(JSONObject.toJSONString(conditions), "UTF-8");
                            List<JSONObject> roles = baseApi.queryRoleBySuperQuery(superQueryParams, "and");
                            if (roles != null && roles.size() > 0) {
                                designFormData = new DesignFormData();
                                designFormData.setDesformData(roles.get(0));
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // 获取当前用户的值
            if (FormTableTypeEnums.userEvent.name().equals(formNodeType)) {
                // The current-user type reads the user ID from the process variable named by
                // BPM_DATA_ID.
                String dataId = (String) runtimeService.getVariable(executionId, WorkFlowGlobals.BPM_DATA_ID, String.class);
                JSONObject user = baseApi.queryUserById(dataId);
                if (ObjectUtils.isNotEmpty(user)) {
                    return getJsonValue(getDictText, variableValue, user);
                }
            }
            //如果是逻辑公式的结果
            if (FormTableTypeEnums.function.name().equals(formNodeType)) {
                String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                // A function node's stored result is returned as text, ignoring both the field
                // name and getDictText.
                Object object = runtimeService.getVariable(executionId, formDataSourceKey);
                if (object != null) {
                    return object.toString();
                }
            }
            // 取出主动态字段表单数据
            if (FormTableTypeEnums.table.name().equals(formNodeType)) {
                // The main form record ID also comes from the BPM_DATA_ID variable.
                String dataId = (String) runtimeService.getVariable(executionId, WorkFlowGlobals.BPM_DATA_ID, String.class);
                designFormData = designFormDataService.getDataWithDictText(formTableCode, dataId);
            }
            // 取出查询表单数据
            if (FormTableTypeEnums.search.name().equals(formNodeType)) {
                String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                String dataId = (String) runtimeService.getVariable(executionId, formDataSourceKey, String.class);
                designFormData = designFormDataService.getDataWithDictText(formTableCode, dataId);
            }
            // 取出加签表单数据
            if (FormTableTypeEnums.plus.name().equals(formNodeType)) {
                // Plus nodes store their record ID under a "form_data" key, not the "get_data" key
                // used by the other node types.
                String formDataSourceKey = MessageFormat.format("flow:task:form_data:{0}:{1}", processInstanceId, formNodeId);
                String dataId = (String) runtimeService.getVariable(executionId, formDataSourceKey, String.class);
                designFormData = designFormDataService.getDataWithDictText(formTableCode, dataId);
            }
            // Only the table-backed types reach here with data. A getUserDeptRole or userEvent
            // lookup that found nothing ends with null.
            if (ObjectUtils.isNotEmpty(designFormData)) {
                JSONObject sourceJsonObject = designFormData.getDesformData();
                return getJsonValue(getDictText, variableValue, sourceJsonObject);
            }
        }
        return null;
    }

    /**
     * 数据json化时 根据变量求json值
     * @param getDictText
     * @param variableValue
     * @param sourceJsonObject
     * @return
     */
    private Object getJsonValue(boolean getDictText, String variableValue, JSONObject sourceJsonObject) {
        // With getDictText, the "<field>_dictText" entry is preferred when present. For field
        // "sex" that means returning "sex_dictText" and falling back to "sex".
        if (getDictText) {
            String dictKey = variableValue + "_dictText";
            if (sourceJsonObject.containsKey(dictKey)) {
                return sourceJsonObject.get(dictKey);
            } else {
                return sourceJsonObject.get(variableValue);
            }
        } else {
            return sourceJsonObject.get(variableValue);
        }
    }

    /**
     * 获取jsonObject List数据
     * @param value JSON数组或逗号分隔值
     * @return
     */
    public List<String> getListValue(Object value) {
        // Accepts a JSONArray, a JSON array string or a comma-separated string, and converts each
        // element to a String.
        List<String> list = new ArrayList<>();
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.size(); i++) {
                list.add(array.getString(i));
            }
        } else {
            String str = value.toString();
            // A string such as "[\"a\",\"b\"]" is parsed as JSON, giving ["a","b"].
            if (str.startsWith("[") && str.endsWith("]")) {
                JSONArray array = JSONArray.parseArray(str);
                for (int i = 0; i < array.size(); i++) {
                    list.add(array.getString(i));
                }
            } else {
                // Items are not trimmed, so "a, b" gives "a" and " b".
                String[] arr = str.split(",");
                for (String item : arr) {
                    list.add(item);
                }
            }
        }
        return list;
    }
}
