/*
 * Runs as a service-task delegate that sends a templated notification when a process reaches a
 * configured node. execute looks up the process record by definition key, then the node deployment
 * for the current activity, and parses that node's JSON config into ChildAttr. It then builds a
 * MessageDTO and sends it through ISysBaseAPI. getData gathers the text values of the execution's
 * variables plus fixed keys for node name, process name, title, route summary, execution id and a
 * login link. parseContent then replaces each ${key} in the template with its value, and the
 * domain config is fetched from the Spring context on first use and kept in a field.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.JavaDelegate;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.VariableInstance;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jeecg.common.api.dto.message.MessageDTO;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.config.vo.DomainUrl;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNodeDeployment;
import org.jeecg.modules.joa.util.ProcessUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("messageDelegate")
public class MessageDelegate implements JavaDelegate {
    private static final Logger log = LoggerFactory.getLogger(MessageDelegate.class);

	/**
	 * Cached on the first call to getJeecgBaseConfig and null until then.
	 */
	private JeecgBaseConfig jeecgBaseConfig;

    /**
     * 请求后台的 令牌登录地址
     */
 	public static final String PC_TOKEN_LOGIN_PAGE = "/tokenLogin";

	@Override
    public void execute(DelegateExecution delegateExecution) {
        // Beans are looked up from the Spring context on each call rather than injected.
        ISysBaseAPI sysBaseAPI = SpringContextUtils.getBean(ISysBaseAPI.class);

        // The cast assumes the engine passes its own ExecutionEntity, which supplies
        // getProcessDefinitionKey and getActivityId.
        ExecutionEntity entity = (ExecutionEntity) delegateExecution;
        String processDefinitionKey = entity.getProcessDefinitionKey();
        ProcessUtils processUtils = (ProcessUtils) SpringContextUtils.getBean("processUtils");
        ExtActProcess extActProcess = processUtils.getExtActProcessByProcessKey(processDefinitionKey);
        // Each lookup below that finds nothing, or an empty node config, ends the method without
        // sending anything and without an error.
        if (ObjectUtils.isNotEmpty(extActProcess)) {
            ExtActProcessNodeDeployment processNodeDeployment = processUtils.getExtActProcessNodeDeployment(extActProcess.getId(),entity.getActivityId());
            if (ObjectUtils.isNotEmpty(processNodeDeployment)) {
                String configJson = processNodeDeployment.getNodeConfigJson();
                if (StringUtils.isNotEmpty(configJson)) {
                    ChildAttr childAttr = JSON.parseObject(configJson, ChildAttr.class);
                    String type = childAttr.getType();
                    String templateContext = childAttr.getTemplateContext();
                    // Data is gathered before the content is rendered because the same map fills
                    // the template and is also attached to the message.
                    Map<String, Object> dataMap = this.getData(delegateExecution);
                    String content = parseContent(templateContext, dataMap);
                    String title = childAttr.getTitle();
                    String[] toUserIds = childAttr.getToUserIds();
                    String[] copyToUserIds = childAttr.getCopyToUserIds();
                    MessageDTO messageDTO = new MessageDTO();
                    // No recipients in the config means the message is addressed to everyone;
                    // otherwise the ids are joined with commas, e.g. [u1, u2] becomes "u1,u2".
                    if (ObjectUtils.isEmpty(toUserIds)) {
                        messageDTO.setToAll(true);
                    } else {
                        messageDTO.setToAll(false);
                        messageDTO.setToUser(String.join(",", toUserIds));
                    }
                    if (ObjectUtils.isNotEmpty(copyToUserIds)) {
                        messageDTO.setCopyToUser(String.join(",", copyToUserIds));
                    }
                    messageDTO.setTitle(title);
                    messageDTO.setType(type);
                    messageDTO.setIsMarkdown(true);
                    messageDTO.setFromUser("system");
                    messageDTO.setContent(content);
                    messageDTO.setData(dataMap);
                    sysBaseAPI.sendTemplateMessage(messageDTO);
                }
            }

        }
    }


    /**
     * 设置模板参数
     * @param templateContext 模板
     * @param dataMap 数据
     * @return
     */
    private String parseContent(String templateContext, Map<String, Object> dataMap) {
        // Plain string replacement, not a template engine: for "Flow ${_fw_name} at
        // ${_fw_node_name}" with _fw_name=Leave and _fw_node_name=Approve the result is "Flow
        // Leave at Approve". Placeholders with no key in the map stay as written, and keys whose
        // value is empty are replaced by an empty string.
        if (ObjectUtils.isNotEmpty(dataMap)) {
            Set<Map.Entry<String, Object>> entrySet = dataMap.entrySet();
            for (Map.Entry<String, Object> entry : entrySet) {
                String key = entry.getKey();
                Object initialValue = entry.getValue();
                if (ObjectUtils.isNotEmpty(initialValue)) {
                    templateContext = templateContext.replace("${" + key + "}", initialValue.toString());
                } else {
                    templateContext = templateContext.replace("${" + key + "}", "");
                }
            }
        }
        return templateContext;
    }

    /**
     * 获取对应的数据
     * @param delegateExecution 流程执行对象
     * @return
     */
    private Map<String, Object> getData(DelegateExecution delegateExecution) {
        ExecutionEntity entity = (ExecutionEntity) delegateExecution;
        // Only variables with a non-empty text value are copied, so variables that have no text
        // form are left out of the map.
        Map<String, Object> dataMap = new HashMap<>(5);
        Map<String, VariableInstance> instances = delegateExecution.getVariableInstances();
        if (ObjectUtils.isNotEmpty(instances)) {
            Set<Map.Entry<String, VariableInstance>> entrySet = instances.entrySet();
            for (Map.Entry<String, VariableInstance> entry : entrySet) {
                String key = entry.getKey();
                VariableInstance variableInstance = entry.getValue();
                if (ObjectUtils.isNotEmpty(variableInstance)) {
                    String val = variableInstance.getTextValue();
                    if (StringUtils.isNotEmpty(val)) {
                        dataMap.put(key, val);
                    }
                }
            }

        }

        // The fixed keys are written after the variables, so they replace any process variable of
        // the same name.
        String processDefinitionName = entity.getProcessInstance().getProcessDefinition().getName();
        dataMap.put("_fw_node_name", entity.getCurrentActivityName());
        dataMap.put("_fw_name", processDefinitionName);
        dataMap.put("_fw_title", entity.getVariable("bpm_biz_title"));
        // Must be stored before _fw_url, because getEmailHrefUrl reads it back from the map.
        dataMap.put("NOTICE_MSG_SUMMARY", getRouteInfo(entity));
        dataMap.put("NOTICE_MSG_BUS_ID", entity.getId());
        dataMap.put("_fw_url",this.getEmailHrefUrl(dataMap));
        return dataMap;
    }

    /**
     * 获取邮件中的  href 地址
     *
     * @param data
     * @return
     */
    private String getEmailHrefUrl(Map<String, Object> data) {
        // If jeecg.domainUrl.pc is missing this is empty and the link starts at "/tokenLogin". The
        // info parameter holds the URL-encoded route JSON, e.g. {"taskId":"a1","procInsId":"p1"}
        // becomes %7B%22taskId%22%3A%22a1%22%2C%22procInsId%22%3A%22p1%22%7D, while {LOGIN_TOKEN}
        // stays in the URL as a literal placeholder.
        String pcUrl = getPcDomainUrl();
        String hrefUrl = pcUrl + PC_TOKEN_LOGIN_PAGE;
        try {
            hrefUrl += "?loginToken={LOGIN_TOKEN}";
            Object msgSummary = data.get("NOTICE_MSG_SUMMARY");
            if (msgSummary != null) {
                hrefUrl += "&info=" + URLEncoder.encode(msgSummary.toString(), "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return hrefUrl;
    }

    /**
     * 获取后台PC端域名<br/>
     * pc=jeecg.domainUrl.pc
     *
     * @return
     */
    private String getPcDomainUrl() {
        JeecgBaseConfig jeecgBaseConfig = this.getJeecgBaseConfig();
        DomainUrl domainUrl = jeecgBaseConfig.getDomainUrl();
        // Logs an error and returns an empty string rather than failing, so the message is still
        // sent, with a relative link.
        if (domainUrl == null || oConvertUtils.isEmpty(domainUrl.getPc())) {
            log.error("缺少配置：jeecg.domainUrl.pc！");
            return "";
        }
        return domainUrl.getPc();
    }

    /**
     * 从spring容器获取自定义的 jeecgbase 配置类
     *
     * @return
     */
    private JeecgBaseConfig getJeecgBaseConfig() {
        if (jeecgBaseConfig == null) {
            jeecgBaseConfig = SpringContextUtils.getBean(JeecgBaseConfig.class);
        }
        return jeecgBaseConfig;
    }

    /**
     * 获取路由信息
     * @param execution
     * @return
     */
    private String getRouteInfo(ExecutionEntity execution) {
        // The taskId field carries the current activity id, not a task id.
        String jsonValue = null;
        JSONObject obj = new JSONObject();
        obj.put("taskId", execution.getActivityId());
        obj.put("procInsId", execution.getProcessInstanceId());
        jsonValue = obj.toJSONString();
        return jsonValue;
    }
}
