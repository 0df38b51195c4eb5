package org.jeecg.modules.extbpm.util;

import java.util.Map;

import lombok.Generated;

import org.flowable.engine.runtime.ProcessInstance;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.modules.bpm.process.ReflectiveInvoker;
import org.jeecg.modules.extbpm.process.entity.ExtActTaskCc;
import org.jeecg.modules.extbpm.process.entity.ExtActTaskNotification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BPM 通知工具类
 */
public class BpmNotifyUtil {

    public static final String TASK_DETAIL_PATH = "/pages/process/my-task-detail";
    public static final String TOKEN_LOGIN_PATH = "/tokenLogin";

    /**
     * 静态持有的 JeecgBaseConfig
     */
    static JeecgBaseConfig jeecgBaseConfig;

    @Generated
    private static final Logger log = LoggerFactory.getLogger(BpmNotifyUtil.class);


    /**
     * 构建抄送消息内容
     *
     * @param processInstance 流程实例
     * @param taskCcEntity 抄送记录实体
     * @return 消息内容
     */
    public static String buildCcMessage(ProcessInstance processInstance, ExtActTaskCc taskCcEntity) {
        return (String) ReflectiveInvoker.invokeMethod(
                "",
                "",
                "", String.class, null,
                new Object[]{},
                "");
    }

    /**
     * 构建邮件内容
     *
     * @param data 邮件模板数据
     * @param emailLoginToken 登录令牌
     * @param msgAbstract 消息摘要
     * @return 邮件内容
     */
    public static String buildEmailBody(Map<String, Object> data, String emailLoginToken, String msgAbstract) {
        return (String) ReflectiveInvoker.invokeMethod(
                "",
                "",
                "", String.class, null,
                new Object[]{},
                "");
    }

    /**
     * 获取PC端域名地址
     *
     * @return PC端域名URL
     */
    private static String getPcDomainUrl() {
        return (String) ReflectiveInvoker.invokeMethod(
                "",
                "",
                "", String.class, null,
                (Object[]) null,
                "");
    }

    /**
     * 构建通知标题
     *
     * @param processInstance 流程实例
     * @param extActTaskNotification 通知配置实体
     * @param taskDefKey 任务定义Key
     * @return 通知标题
     */
    public static String buildNotifyTitle(ProcessInstance processInstance, ExtActTaskNotification extActTaskNotification, String taskDefKey) {
        return (String) ReflectiveInvoker.invokeMethod(
                "",
                "",
                "", String.class, null,
                new Object[]{},
                "");
    }

    /**
     * 构建通知内容
     *
     * @param processInstance 流程实例
     * @param extActTaskNotification 通知配置实体
     * @param taskDefKey 任务定义Key
     * @return 通知内容
     */
    public static String buildNotifyContent(ProcessInstance processInstance, ExtActTaskNotification extActTaskNotification, String taskDefKey) {
        return (String) ReflectiveInvoker.invokeMethod(
                "",
                "",
                "", String.class, null,
                new Object[]{},
                "");
    }

    /**
     * 构建任务跳转URL
     *
     * @param procInsId 流程实例ID
     * @param taskId 任务ID
     * @param taskKey 任务定义Key
     * @return 跳转URL
     */
    public static String buildTaskUrl(String procInsId, String taskId, String taskKey) {
        return (String) ReflectiveInvoker.invokeMethod(
                "",
                "",
                "", String.class, null,
                new Object[]{},
                "");
    }

    /**
     * 获取APP端域名地址
     *
     * @return APP端域名URL
     */
    public static String getAppDomainUrl() {
        return (String) ReflectiveInvoker.invokeMethod(
                "",
                "",
                "", String.class, null,
                (Object[]) null,
                "");
    }

}
