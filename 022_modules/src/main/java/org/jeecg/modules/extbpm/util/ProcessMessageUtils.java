/*
 * Builds the JSON summaries and links sent with process notifications. The build methods put task
 * and instance ids into a JSONObject and return its string; without a ProcessInstance they fall
 * back to the record's own ids or to empty strings. The URL builders prefix a configured PC or app
 * domain from JeecgBaseConfig. That config is fetched from the Spring context on first use and
 * kept in a static field shared by both domain getters.
 */
package org.jeecg.modules.extbpm.util;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.flowable.engine.runtime.ProcessInstance;
import org.jeecg.common.config.TenantContext;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.config.vo.DomainUrl;
import org.jeecg.modules.extbpm.process.entity.ExtActTaskCc;
import org.jeecg.modules.extbpm.process.entity.ExtActTaskNotification;

@Slf4j
public class ProcessMessageUtils {

    public static final String TASK_DETAIL_PATH = "/pages/process/my-task-detail";
    public static final String TOKEN_LOGIN_PATH = "/tokenLogin";
    /**
     * Filled lazily by getPcDomainUrl or getAppDomainUrl; stays null until one of them runs inside
     * a started Spring context.
     */
    static JeecgBaseConfig jeecgConfig;

    /**
     * Ids come from the live instance when one is given, otherwise from the copy record. The
     * history flag "1" and taskDetail true are sent with every copy notice.
     */
    public static String buildTaskCcAbstract(ProcessInstance processInstance, ExtActTaskCc taskCcEntity) {
        JSONObject msgAbstract = new JSONObject();
        msgAbstract.put("taskId", taskCcEntity.getTaskId());
        msgAbstract.put("taskDefKey", taskCcEntity.getTaskDefKey());
        msgAbstract.put("procInsId", processInstance != null ? processInstance.getProcessInstanceId() : taskCcEntity.getProcInstId());
        msgAbstract.put("processDefinitionId", processInstance != null ? processInstance.getProcessDefinitionId() : taskCcEntity.getProcDefId());
        msgAbstract.put("taskDetail", true);
        msgAbstract.put("history", "1");
        return msgAbstract.toJSONString();
    }

    /**
     * 构建免登录 - 待办通知地址
     *
     * @param data
     * @param emailLoginToken
     * @param msgAbstract
     * @return
     */
    public static String buildTokenLoginUrl(Map<String, Object> data, String emailLoginToken, String msgAbstract) {
        // The result has the form D/tokenLogin?loginToken=T&info=E, where D is the PC domain, T is
        // the token as given and E is the abstract URL-encoded as UTF-8. The info part is left out
        // when the abstract is null.
        String domain = ProcessMessageUtils.getPcDomainUrl();
        // When the PC domain is not configured D is empty, so the link becomes the relative path
        // /tokenLogin.
        String url = domain + ProcessMessageUtils.TOKEN_LOGIN_PATH;
        try {
            url = url + "?loginToken=" + emailLoginToken;
            if (msgAbstract != null) {
                url = url + "&info=" + URLEncoder.encode(msgAbstract.toString(), "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    private static String getPcDomainUrl() {
        if (jeecgConfig == null) {
            jeecgConfig = SpringContextUtils.getBean(JeecgBaseConfig.class);
        }
        DomainUrl domain = jeecgConfig.getDomainUrl();
        // A missing domain block or a blank pc value logs an error and returns an empty string
        // instead of failing, which leaves callers with relative links.
        if (domain != null && !oConvertUtils.isEmpty(domain.getPc())) {
            return domain.getPc();
        }
        log.error("缺少配置：jeecg.domainUrl.pc！");
        return "";
    }

    /**
     * 构建 - 流程任务详情
     *
     * @param processInstance
     * @param extActTaskNotification
     * @param taskDefKey 任务配置编码
     * @return
     */
    public static String buildTaskDetailNotice(ProcessInstance processInstance, ExtActTaskNotification extActTaskNotification, String taskDefKey) {
        // Only the task id, the instance id (empty without an instance) and the taskDetail flag go
        // into this summary; the definition id and node key are not included.
        JSONObject msgAbstract = new JSONObject();
        msgAbstract.put("taskId", extActTaskNotification.getTaskId());
        msgAbstract.put("procInsId", processInstance != null ? processInstance.getProcessInstanceId() : "");
        msgAbstract.put("taskDetail", true);
        return msgAbstract.toJSONString();
    }

    /**
     * 构建任务通知
     *
     * @param processInstance
     * @param extActTaskNotification
     * @param taskDefKey 任务配置编码
     * @return
     */
    public static String buildTaskNotificationPayload(ProcessInstance processInstance, ExtActTaskNotification extActTaskNotification, String taskDefKey) {
        // Unlike the detail notice, this payload carries the node key and definition id but no
        // taskDetail flag.
        JSONObject msgAbstract = new JSONObject();
        msgAbstract.put("taskId", extActTaskNotification.getTaskId());
        msgAbstract.put("taskDefKey", taskDefKey);
        msgAbstract.put("procInsId", processInstance != null ? processInstance.getProcessInstanceId() : "");
        msgAbstract.put("processDefinitionId", processInstance != null ? processInstance.getProcessDefinitionId() : "");
        return msgAbstract.toJSONString();
    }

    /**
     * 获取低代码APP 审批任务详情地址
     *
     * @param procInsId
     * @param taskId
     * @param taskKey
     * @return
     */
    public static String buildAppTaskDetailUrl(String procInsId, String taskId, String taskKey) {
        String url = ProcessMessageUtils.getAppDomainUrl();
        // MessageFormat fills {0} to {3} with the current tenant, instance id, task id and node
        // key, in that order, after the app domain has been prefixed.
        url += "/pages/lowApp/process/taskDetail?tenantId={0}&procInsId={1}&taskId={2}&taskDefKey={3}";
        url = MessageFormat.format(url, TenantContext.getTenant(), procInsId, taskId, taskKey);
        return url;
    }

    /**
     * 获取配置的app地址
     *
     * @return
     */
    public static String getAppDomainUrl() {
        // Same lazy lookup as in getPcDomainUrl, so whichever getter runs first fills the shared
        // field.
        if (jeecgConfig == null) {
            jeecgConfig = SpringContextUtils.getBean(JeecgBaseConfig.class);
        }
        DomainUrl domain = jeecgConfig.getDomainUrl();
        // A missing app domain gives an empty prefix, so the detail link then starts at
        // /pages/lowApp/process/taskDetail.
        if (domain != null && !oConvertUtils.isEmpty(domain.getApp())) {
            return domain.getApp();
        }
        log.error("缺少配置：jeecg.domainUrl.app!");
        return "";
    }

}
