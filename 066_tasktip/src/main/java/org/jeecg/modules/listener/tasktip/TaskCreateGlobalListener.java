/*
 * Reacts to Flowable task-creation events and sends template messages about the new task to its
 * users. onEvent takes the process key from the definition id and asks the mapper whether that
 * node has notification switched on. If it does, it collects the recipients and builds a data map
 * with route JSON on the event thread. It then passes only those values to a shared thread pool.
 * There, sendBpmMessage loops over the process's configured notification ways, picks a template
 * code, adds a link for some channels and calls the base API. The mapper, base API and config are
 * looked up from the Spring context on first use and kept in fields.
 */
package org.jeecg.modules.listener.tasktip;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.flowable.common.engine.api.delegate.event.AbstractFlowableEventListener;
import org.flowable.common.engine.api.delegate.event.FlowableEngineEventType;
import org.flowable.common.engine.api.delegate.event.FlowableEvent;
import org.flowable.common.engine.impl.event.FlowableEntityEventImpl;
import org.flowable.engine.impl.util.ProcessDefinitionUtil;
import org.flowable.identitylink.api.IdentityLink;
import org.flowable.task.service.impl.persistence.entity.TaskEntity;
import org.jeecg.common.api.dto.message.MessageDTO;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.config.vo.DomainUrl;
import org.jeecg.modules.listener.enums.TaskTipTypeEnum;
import org.jeecg.modules.listener.mapper.OaTaskMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 任务创建事件
 */
public class TaskCreateGlobalListener extends AbstractFlowableEventListener {

    private static final Logger log = LoggerFactory.getLogger(TaskCreateGlobalListener.class);

    /**
     * The next three fields start null and are filled from SpringContextUtils the first time a
     * method needs them, then reused by later calls on this instance.
     */
    private OaTaskMapper oaTaskMapper;
    private ISysBaseAPI baseApi;
    private JeecgBaseConfig jeecgBaseConfig;
    public static final String PC_TOKEN_LOGIN_PAGE = "/tokenLogin";
    public static final String APP_FLOW_PAGE = "/pages/process/my-task-detail";

    /**
     * Static pool shared by all listener instances, with zero core threads and at most 1024. Idle
     * threads end after 60 seconds. A SynchronousQueue stores no work, so each execute either
     * hands off to an idle thread or starts a new one. Once 1024 threads are busy, the default
     * policy throws RejectedExecutionException.
     */
    public static ExecutorService cachedThreadPool = new ThreadPoolExecutor(
            0,
            1024,
            60L,
            TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>());

    @Override
    public void onEvent(FlowableEvent event) {
        log.info("global listener event: {}", event.getType());
        // Every event type is logged, but only TASK_CREATED leads to any further work.
        if (FlowableEngineEventType.TASK_CREATED == event.getType()) {
            if (baseApi == null) {
                baseApi = SpringContextUtils.getBean(ISysBaseAPI.class);
            }
            FlowableEntityEventImpl eventImpl = (FlowableEntityEventImpl) event;
            TaskEntity taskEntity = (TaskEntity) eventImpl.getEntity();
            String definitionId = taskEntity.getProcessDefinitionId();
            // Flowable definition ids have the form key:version:id, so the key is the text before
            // the first colon; for example "leave:3:2504" gives "leave".
            String processKey = definitionId.substring(0, definitionId.indexOf(":"));
            // 检查流程是否配置的需要消息提醒
            boolean flag = isNotifyMessage(processKey, taskEntity.getTaskDefinitionKey());
            if (flag) {
                // Recipients and message data are read from the live TaskEntity here, and the
                // worker thread receives only the resulting list and map.
                List<String> userList = getUsernameList(taskEntity);
                Map<String, Object> data = getFlowData(taskEntity);
                // 线程提交
                cachedThreadPool.execute(()-> sendBpmMessage(processKey,userList,data));
            }
        }
    }

    /**
     * 发送流程提醒信息
     *
     * @param processKey 流程标识
     * @param userList 待接收人员
     * @param data 待发送参数
     */
    private void sendBpmMessage(String processKey, List<String> userList, Map<String, Object> data) {
        // An empty or null recipient list sends nothing, even though the node is flagged for
        // notification.
        if(userList!=null && userList.size()>0) {
            // 流程提醒类型
            List<String> notifyWayList = getProcessNotifyWay(processKey);
            // The source is the key up to its first underscore; "oa_leave" gives "oa", and a key
            // without an underscore is used whole.
            String source = processKey.split("_")[0];
            MessageDTO messageDTO = new MessageDTO();
            messageDTO.setToAll(false);
            messageDTO.setToUser(String.join(",", userList));
            // A non-empty msgTitle variable wins; otherwise the business title is bracketed, so
            // "Trip" becomes "【Trip】" and a missing title gives "【】".
            if(ObjectUtil.isNotEmpty(data.get("msgTitle"))){
                messageDTO.setTitle(data.get("msgTitle").toString());
            }else{
                messageDTO.setTitle("【" + ObjectUtil.defaultIfNull(data.get("title"), "") +"】");
            }
            messageDTO.setFromUser("system");
            messageDTO.setData(data);
            messageDTO.setSource(source);
            messageDTO.setAgType("notice");
            // NOTICE_MSG_SUMMARY holds the JSON string built by getRouteInfo, parsed back here
            // only to read procInsId.
            JSONObject messageJson = JSONObject.parseObject(data.get("NOTICE_MSG_SUMMARY").toString());
            messageDTO.setProcInsId(messageJson.getString("procInsId").toString());
            // 按提醒方式逐一发送模板消息
            for (String type : notifyWayList) {
                messageDTO.setType(type);
                String code = null;
                if (TaskTipTypeEnum.XT.getType().equals(type)) {
                    code = TaskTipTypeEnum.XT.getCode();
                } else if (TaskTipTypeEnum.YJ.getType().equals(type)) {
                    code = TaskTipTypeEnum.YJ.getCode();
                    String url = getEmailHrefUrl(data);
                    data.put("url", url);
                } else if (TaskTipTypeEnum.DD.getType().equals(type)) {
                    code = TaskTipTypeEnum.DD.getCode();
                    String url = getAppHrefUrl(data);
                    data.put("url", url);
                } else if (TaskTipTypeEnum.QYWX.getType().equals(type)) {
                    code = TaskTipTypeEnum.QYWX.getCode();
                    String url = getAppHrefUrl(data);
                    data.put("url", url);
                } else {
                    // Notification ways that match none of the four enum types are skipped without
                    // sending.
                    continue;
                }
                if (code == null) {
                    continue;
                }
                messageDTO.setTemplateCode(code);
                baseApi.sendTemplateMessage(messageDTO);
            }
        }
    }

    /**
     * 获取待办人员账号
     *
     * @param taskEntity 流程任务
     * @return 返回用户账号列表
     */
    private List<String> getUsernameList(TaskEntity taskEntity) {
        List<String> list = new ArrayList<>();
        String username = taskEntity.getAssignee();
        Object msgAssign = taskEntity.getVariable("msgAssign");

        // A set assignee takes precedence, and candidates are consulted only when there is none.
        if (username == null) {
            Set<IdentityLink> set = taskEntity.getCandidates();
            for (IdentityLink il : set) {
                String partUsername = il.getUserId();
                if (partUsername == null) {
                    // 群组人员为角色编码
                    String roleCode = il.getGroupId();
                    if (oaTaskMapper == null) {
                        oaTaskMapper = SpringContextUtils.getBean(OaTaskMapper.class);
                    }
                    // 通过角色查询人员用户名
                    List<String> ls = oaTaskMapper.queryUsernameListByRole(roleCode);
                    list.addAll(ls);
                } else {
                    list.add(partUsername);
                }
            }
        } else {
            list.add(username);
        }
        // 没有找到人员时，使用流程变量msgAssign
        if (CollectionUtils.isEmpty(list) && ObjectUtil.isNotEmpty(msgAssign)) {
            list.add(msgAssign.toString());
        }
        return list;
    }

    @Override
    public boolean isFailOnException() {
        return false;
    }

    /**
     * 检查流程是否需要消息提醒
     *
     * @param processKey 流程Key
     * @param processNodeCode 节点编码
     * @return true-需要消息提醒,false-不需要
     */
    private boolean isNotifyMessage(String processKey, String processNodeCode) {
        if (oaTaskMapper == null) {
            oaTaskMapper = SpringContextUtils.getBean(OaTaskMapper.class);
        }
        List<String> list = oaTaskMapper.queryNodeMsgStatus(processKey, processNodeCode);
        // 消息提醒状态：1-是
        String notifyStatus = "1";
        // Only the first returned row is checked, and it must equal "1" exactly; no rows, a null
        // or any other value means no notification.
        if (list != null && list.size() > 0) {
            String status = list.get(0);
            if (notifyStatus.equals(status)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据流程Key查询提醒方式
     *
     * @param processKey 流程Key
     * @return 流程提醒方式集合，如果没有则默认返回系统
     */
    private List<String> getProcessNotifyWay(String processKey) {
        if (oaTaskMapper == null) {
            oaTaskMapper = SpringContextUtils.getBean(OaTaskMapper.class);
        }
        List<String> list = oaTaskMapper.queryProcessNotifyWay(processKey);
        List<String> notifyWayList = new ArrayList<>();
        // With no rows or a null first row, the single way "system" is returned.
        if (list == null || list.size() == 0) {
            notifyWayList.add("system");
            return notifyWayList;
        }
        String notifyWays = list.get(0);
        if (notifyWays == null) {
            notifyWayList.add("system");
            return notifyWayList;
        }
        // The first row is a comma-separated list, so "1,2" yields ["1","2"]; the pieces are not
        // trimmed.
        String[] arr = notifyWays.split(",");
        for (String notifyWay : arr) {
            notifyWayList.add(notifyWay);
        }
        return notifyWayList;
    }

    /**
     * 获取流程数据
     */
    private Map<String, Object> getFlowData(TaskEntity taskEntity) {
        Map<String, Object> data = new HashMap<>();
        // 业务标题
        data.put("title", taskEntity.getVariable("bpm_biz_title"));
        // 任务名称
        data.put("task", taskEntity.getName());
        // 流程名称
        org.flowable.bpmn.model.Process process = ProcessDefinitionUtil
                .getProcess(taskEntity.getProcessDefinitionId());
        String processName = process.getName();
        data.put("name", processName);
        // 消息摘要
        data.put("NOTICE_MSG_SUMMARY", getRouteInfo(taskEntity));
        // 消息业务ID
        data.put("NOTICE_MSG_BUS_ID", taskEntity.getId());
        // 消息标题
        data.put("msgTitle", taskEntity.getVariable("msgTitle"));
        // 消息内容
        if(ObjectUtil.isNotEmpty(taskEntity.getVariable("msgContent"))){
            data.put("msgContent", taskEntity.getVariable("msgContent"));
        }else{
            data.put("msgContent", processName);
        }
        return data;
    }

    /**
     * 返回任务路由信息(JSON)
     */
    private String getRouteInfo(TaskEntity taskEntity) {
        JSONObject msgAbstract = new JSONObject();
        msgAbstract.put("taskId", taskEntity.getId());
        msgAbstract.put("taskDefKey", taskEntity.getTaskDefinitionKey());
        msgAbstract.put("procInsId", taskEntity.getProcessInstanceId());
        String assignee = taskEntity.getAssignee();
        // A null or empty assignee adds "claim":1, for example
        // {"taskId":"t1","taskDefKey":"n1","procInsId":"p1","claim":1}.
        if (assignee == null || "".equals(assignee)) {
            msgAbstract.put("claim", 1);
        }
        return msgAbstract.toJSONString();
    }

    /**
     * 自动登录的URL地址(邮箱)
     */
    private String getEmailHrefUrl(Map<String, Object> data) {
        String domain = getPcDomainUrl();
        String url = domain + PC_TOKEN_LOGIN_PAGE;
        try {
            // The {LOGIN_TOKEN} placeholder is kept as literal text in the link. If the PC domain
            // is unset, the link starts at "/tokenLogin".
            url += "?loginToken={LOGIN_TOKEN}";
            Object msgAbstract = data.get("NOTICE_MSG_SUMMARY");
            if (msgAbstract != null) {
                // The route JSON is URL-encoded as UTF-8 so its quotes and braces survive as one
                // query parameter.
                url += "&info=" + URLEncoder.encode(msgAbstract.toString(), "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * APP流程页面的URL地址
     */
    private String getAppHrefUrl(Map<String, Object> data) {
        String domain = getAppDomainUrl();
        // getAppDomainUrl returns an empty string rather than null when unset, so in that case the
        // link begins with the page path itself.
        if (domain == null) {
            return "";
        }
        String url = domain + APP_FLOW_PAGE;
        Object msgAbstract = data.get("NOTICE_MSG_SUMMARY");
        if (msgAbstract != null) {
            try {
                url += "?info=" + URLEncoder.encode(msgAbstract.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                log.error("参数加密错误", e);
            }
        }
        return url;
    }

    /**
     * 获取系统域名地址(APP)
     */
    private String getAppDomainUrl() {
        if (jeecgBaseConfig == null) {
            jeecgBaseConfig = SpringContextUtils.getBean(JeecgBaseConfig.class);
        }
        DomainUrl domain = jeecgBaseConfig.getDomainUrl();
        // A missing domainUrl block or an empty app value logs an error and yields "".
        if (domain != null && !oConvertUtils.isEmpty(domain.getApp())) {
            return domain.getApp();
        }
        log.error("缺少配置：jeecg.domainUrl.app!");
        return "";
    }

    /**
     * 获取系统域名地址(PC)
     */
    private String getPcDomainUrl() {
        if (jeecgBaseConfig == null) {
            jeecgBaseConfig = SpringContextUtils.getBean(JeecgBaseConfig.class);
        }
        DomainUrl domain = jeecgBaseConfig.getDomainUrl();
        // Same rule as the app lookup, applied to the pc value.
        if (domain != null && !oConvertUtils.isEmpty(domain.getPc())) {
            return domain.getPc();
        }
        log.error("缺少配置：jeecg.domainUrl.pc！");
        return "";
    }

}
