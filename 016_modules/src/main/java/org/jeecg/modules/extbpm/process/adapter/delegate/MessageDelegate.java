/*
 * Sends a notification when a Flowable execution reaches a message node. execute looks up the
 * process record and the node's deployed config, then hands them to sendMessage. sendMessage
 * parses the node JSON into a ChildAttr and builds a data map of process variables and reserved
 * _FW_ keys with getData. It renders the template through MessagePushService, resolves receivers
 * and copy receivers with getToUsers, and pushes the MessageDTO on the shared static thread pool.
 * When no receiver resolves, sendHandleExceptionMsg alerts the process's error-notice users,
 * throttled through a Redis key, and stops the process instance.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate;

import cn.hutool.core.util.ArrayUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.JavaDelegate;
import org.flowable.engine.impl.persistence.entity.ExecutionEntity;
import org.flowable.variable.api.persistence.entity.VariableInstance;
import org.jeecg.common.api.dto.message.MessageDTO;
import org.jeecg.common.config.TenantContext;
import org.jeecg.common.constant.enums.MessageTypeEnum;
import org.jeecg.common.constant.enums.Vue3MessageHrefEnum;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.UserAccountInfo;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.listener.enums.TaskTipTypeEnum;
import org.jeecg.modules.extbpm.process.adapter.delegate.datahandle.service.MessagePushService;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNodeDeployment;
import org.jeecg.modules.extbpm.service.ProcessUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 消息通知
 *
 */
@Component(value = "messageDelegate")
@Slf4j
public class MessageDelegate implements JavaDelegate {

    /**
     * Used for role, department and user lookups and for sending. When the field is still null,
     * execute fetches it from the Spring context, as it does for processUtils and
     * messagePushService.
     */
    @Autowired
    private ISysBaseAPI baseApi;

    /**
     * Resolves the process record and node deployment config, and stops process instances in the
     * error path.
     */
    @Autowired
    private ProcessUtils processUtils;

    /**
     * Holds the per-node key that limits how often sendHandleExceptionMsg repeats its error
     * notice.
     */
    @Autowired
    private RedisUtil redisUtil;

    /**
     * Renders templates, reads variable values for "var." receiver entries and builds the link
     * URLs put into the data map.
     */
    @Autowired
    private MessagePushService messagePushService;


    /**
     * 创建一个缓存线程池，如果线程池长度超过处理需要，可灵活回收空闲线程，若无可回收，则新建线程
     *
     */
    public static ExecutorService cachedThreadPool = new ThreadPoolExecutor(0,1024,60L,
            TimeUnit.SECONDS, new SynchronousQueue<>());

    /**
     * flowable节点处理器执行主逻辑
     *
     * @param delegateExecution
     */
    @Override
    public void execute(DelegateExecution delegateExecution) {
        //获取 service
        if(baseApi==null) {
            baseApi = SpringContextUtils.getBean(ISysBaseAPI.class);
        }
        if(processUtils==null) {
            processUtils = (ProcessUtils) SpringContextUtils.getBean("processUtils");
        }
        if(messagePushService==null){
            messagePushService = SpringContextUtils.getBean(MessagePushService.class);
        }
        // The cast assumes the engine passes its ExecutionEntity implementation, which provides
        // getProcessDefinitionKey and getActivityId; any other DelegateExecution throws
        // ClassCastException here.
        ExecutionEntity executionEntity = (ExecutionEntity) delegateExecution;
        String processDefinitionKey = executionEntity.getProcessDefinitionKey();
        //获取对应的执行节点对象（Person、Task）ID
        String executionId = executionEntity.getId();
        //获取对应的父流程实例ID
        String processInstanceId = executionEntity.getProcessInstanceId();
        //校验流程是否存在
        ExtActProcess extActProcess = processUtils.getExtActProcessByProcessKey(processDefinitionKey);
        // With no process record for this definition key, the node does nothing and the execution
        // simply continues.
        if(ObjectUtils.isNotEmpty(extActProcess)){
            //流程图ID
            String processId = extActProcess.getId();
            //当前节点KEY
            String activityId = executionEntity.getActivityId();
            //租户ID
            Integer tenantId = extActProcess.getTenantId();
            // The node config is found by process record id plus the BPMN activity id. Its node
            // code becomes taskDefKey, which getData passes on to the mobile URL builders.
            ExtActProcessNodeDeployment extActProcessNode = processUtils.getExtActProcessNodeDeployment(processId, activityId);
            String taskDefKey = extActProcessNode.getProcessNodeCode();
            log.info("-------【消息通知节点】-----推送消息开始--------------");
            log.info("【消息通知节点】传入参数 tenantId={}，executionId={}，taskId= {}，taskName= {} ,processInstanceId= {}",
                    tenantId,executionId,activityId,extActProcessNode.getProcessNodeName(),processId);
            //发送消息或邮件
            this.sendMessage(extActProcess,delegateExecution,extActProcessNode,executionId,processInstanceId,activityId,taskDefKey, tenantId);
        }

    }

    /**
     * 消息推送
     * @param extActProcess 流程配置
     * @param delegateExecution 流程实例
     * @param extActProcessNode 节点配置
     * @param executionId 流程任务ID
     * @param processInstanceId 流程实例ID
     * @param activityId 当前节点ID
     * @param taskDefKey 当前节点编码
     */
    private void sendMessage(ExtActProcess extActProcess, DelegateExecution delegateExecution, ExtActProcessNodeDeployment extActProcessNode,
                             String executionId, String processInstanceId, String activityId,
                             String taskDefKey, Integer tenantId) {
        // A node with no deployment record or no config JSON sends nothing and does not stop the
        // process.
        if(ObjectUtils.isNotEmpty(extActProcessNode)){
            String nodeConfig =  extActProcessNode.getNodeConfigJson(); //节点自定义配置
            if(StringUtils.isNotEmpty(nodeConfig)){
                log.debug("-----【消息通知节点】--------消息发送配置nodeConfig:{}--------------",nodeConfig);
                ChildAttr childAttr = JSON.parseObject(nodeConfig,ChildAttr.class);
                String type = childAttr.getType(); //消息类型：消息、邮件、钉钉、企业微信
                String templateContext = childAttr.getTemplateContext();  //消息模板
                String jsonContext = childAttr.getJsonContext(); //变量配置
                // The data map is built before parsing so that template variables can read process
                // variables and the _FW_ keys.
                Map<String,Object> data = this.getData(delegateExecution,type,tenantId,processInstanceId,activityId,taskDefKey); //通知消息.数据
                log.debug("模板解析，原始的templateContext = {}", templateContext);
                log.debug("模板解析，数据对象 data = {}", data);
                //模板内容解析，支持变量
                templateContext = messagePushService.parseContent(extActProcess,templateContext,jsonContext,data,processInstanceId,executionId);
                log.debug("模板解析，解析后的templateContext = {}", templateContext);
                //消息自定义标题
                String title = childAttr.getTitle();
                //下一节点处理人
                String[] toUserIds = childAttr.getToUserIds();
                //消息实体对象
                MessageDTO messageDTO = new MessageDTO();
                //邮件地址信息
                Set<String> emailList = new HashSet<>();
                // getToUsers returns a comma-joined username string or null, and adds any
                // collected email addresses to emailList as a side effect.
                String toUsers = this.getToUsers(toUserIds,executionId,processInstanceId,emailList);
                if(toUsers==null){
                    log.error("消息接收人为空！");
                    messageDTO.setToAll(true);
                }else{
                    messageDTO.setToAll(false);
                    messageDTO.setToUser(toUsers);
                    //邮件地址信息
                    messageDTO.setToEmailList(new ArrayList<>(emailList));
                }
                // getToUsers adds the "_email" placeholder whenever it collects an address, so a
                // null toUsers always comes with an empty emailList. In that case this check sends
                // the error notice and returns without sending anything.
                if(oConvertUtils.isEmpty(toUsers) && emailList.size() == 0){
                    this.sendHandleExceptionMsg(extActProcess,extActProcessNode,processInstanceId,executionId);
                    return;
                }
                //抄送人
                Set<String> ccEmailList = new HashSet<>();
                // Copy receivers use the same entry rules, but their addresses go to a separate
                // set, and an empty result only leaves the copy fields unset.
                String[] copyToUserId = childAttr.getCopyToUserIds();
                String ccUsers = this.getToUsers(copyToUserId,executionId,processInstanceId,ccEmailList);
                if(ccUsers!=null){
                    messageDTO.setCopyToUser(ccUsers);
                    messageDTO.setCcEmailList(new ArrayList<>(ccEmailList));
                }
                messageDTO.setTitle(title); //自定义标题
                // The key is added after parseContent, so templates cannot reference it; it
                // travels only in the DTO's data.
                data.put("NOTICE_MSG_BUS_TYPE", Vue3MessageHrefEnum.BPM_SYSTEM_MSG.getBusType());//区别待办任务消息 todoTask
                messageDTO.setType(type);
                messageDTO.setIsMarkdown(true);
                messageDTO.setFromUser("system");
                messageDTO.setContent(templateContext);
                messageDTO.setData(data);
                // The static pool has no core threads, at most 1024 threads, a 60-second
                // keep-alive and a SynchronousQueue, so each task is handed straight to a new or
                // idle thread. When all 1024 are busy, execute throws RejectedExecutionException
                // in the engine thread. Errors inside the task do not reach the process, because
                // execute has already returned.
                cachedThreadPool.execute(() -> {
                    log.debug("-------【消息通知节点】-----进入异步推送-----------Begin---");
                    log.info("------【消息通知节点】------异步消息发送对象 : {} ", JSON.toJSONString(messageDTO));
                    // 在异步线程中设置多租户上下文
                    TenantContext.setTenant(oConvertUtils.getString(tenantId));
                    baseApi.sendTemplateMessage(messageDTO);
                    log.debug("-------【消息通知节点】-----异步推送结束-----------End---");
                });
            }
        }
    }

    /**
     * 变量解析用户、角色、部门ID，发送通知
     * @param toUserIds 用户、角色、部门ID，参考格式：user.zhangsan;role.sysadmin;dept.code
     * @return
     */
    private String getToUsers(String[] toUserIds,String executionId,String processInstanceId, Set<String> emailList) {
        // A missing or empty receiver array yields null, which sendMessage treats as having no
        // receivers.
        if(toUserIds==null || toUserIds.length==0){
            return null;
        }
        Set<String> usernames = new HashSet<>();
        List<String> roleCodes = new ArrayList<>();
        List<String> deptIds = new ArrayList<>();
        Set<String> userIds = new HashSet<>();
        // Each entry is either "var." followed by JSON describing a variable, or a "type.value"
        // pair. For example, "role.sysadmin" adds "sysadmin" to roleCodes, and a bare "zhangsan"
        // with no dot is taken as a username.
        for(String toUserId:toUserIds){
            if (toUserId.startsWith("var.")) {
                String jsonStr = toUserId.replace("var.","");
                JSONObject json = JSON.parseObject(jsonStr);
                //消息模板占位符变量类型
                String fieldType = json.getString("fieldType");
                // The JSON is resolved against this execution and process instance. A null value
                // adds nothing, and any fieldType besides the four handled below is ignored.
                Object value = messagePushService.getValueByJsonObject(json,executionId,processInstanceId);
                if(value!=null){
                    if ("select-user".equals(fieldType)) {
                        //单选用户,多选用户
                        List<String> tempUsers = messagePushService.getListValue(value);
                        if(tempUsers.size()>0){
                            usernames.addAll(tempUsers);
                        }
                    }  else if("select-depart".equals(fieldType)){
                        //单选部门,多选部门
                        List<String> tempDeps = messagePushService.getListValue(value);
                        if(tempDeps.size()>0){
                            deptIds.addAll(tempDeps);
                        }
                    } else if("org-role".equals(fieldType)){
                        //角色
                        List<String> tempRoles = messagePushService.getListValue(value);
                        if(tempRoles.size()>0){
                            roleCodes.addAll(tempRoles);
                        }
                    } else if("email".equals(fieldType)){
                        //邮件地址
                        List<String> tempEmails = messagePushService.getListValue(value);
                        if(tempEmails.size()>0){
                            // The placeholder makes the joined username string non-null when only
                            // addresses were found, which keeps sendMessage from taking the error
                            // path for email-only receivers.
                            usernames.add("_email");
                            for(String email:tempEmails){
                                emailList.add(email);
                            }
                        }
                    }
                }
            } else {
                // Splitting on "." keeps only the first two parts, so "user.a.b" adds just "a".
                String[] array = toUserId.split("\\.");
                String type = array[0];
                if("user".equals(type)){
                    //用户
                    usernames.add(array[1]);
                } else if("role".equals(type)){
                    //角色
                    roleCodes.add(array[1]);
                } else if("dept".equals(type)){
                    //部门
                    deptIds.add(array[1]);
                } else {
                    //多个用户
                    usernames.add(type);
                }
            }
        }

        //发送消息：角色 解析角色用户
        if(roleCodes.size()>0){
            // Role codes and department ids become user ids, and those ids become usernames. Sets
            // collapse a user reached through several routes into one name.
            List<String> tempUserIdList = baseApi.queryUserIdsByRoleds(roleCodes);
            userIds.addAll(tempUserIdList);
        }
        //发送消息：部门 解析部门用户
        if(deptIds.size()>0){
            List<String> tempUserIdList = baseApi.queryUserIdsByDeptIds(deptIds);
            userIds.addAll(tempUserIdList);
        }
        if(userIds.size()>0) {
            String[] ids = userIds.toArray(new String[userIds.size()]);
            List<UserAccountInfo> list = baseApi.queryAllUserByIds(ids);
            // A null or empty account list adds no usernames.
            if(list!=null&&list.size()>0){
                for(UserAccountInfo u:list){
                    //用户名
                    usernames.add(u.getUsername());
                }
            }
        }
        // The joined order follows HashSet iteration, not the configured order.
        if(usernames.size() > 0) {
            return String.join(",", usernames);
        } else {
            return null;
        }
    }

    /**
     * 通知消息.数据
     * @param delegateExecution
     * @param type
     * @param tenantId
     * @param processInstanceId
     * @return
     */
    private Map<String, Object> getData(DelegateExecution delegateExecution, String type, Integer tenantId, String processInstanceId, String activityId, String taskDefKey) {
        //流程实例对象
        ExecutionEntity executionEntity = (ExecutionEntity) delegateExecution;
        // The capacity of 5 is only an initial size; the map grows as variables are added.
        Map<String, Object> data = new HashMap<>(5);
        //所有的变量
        Map<String, VariableInstance> variableInstanceMaps = delegateExecution.getVariableInstances();
        // Only variables whose text value is non-empty are copied, under their variable names.
        if(ObjectUtils.isNotEmpty(variableInstanceMaps)) {
            for (Map.Entry<String, VariableInstance> entry : variableInstanceMaps.entrySet()) {
                String name = entry.getKey();
                VariableInstance variableInstance = entry.getValue();
                if(ObjectUtils.isEmpty(variableInstance)){
                    continue;
                }
                String value = variableInstance.getTextValue(); //字符串值
                if(StringUtils.isNotEmpty(value)){
                    data.put(name, value);
                }
            }
        }
        //流程名称
        String processName = executionEntity.getProcessInstance().getProcessDefinitionName();
        //节点名称
        String nodeName = executionEntity.getCurrentFlowElement().getName();
        //通知消息.节点名称
        data.put("_FW_NODE_NAME",nodeName);
        //通知消息.流程名称
        data.put("_FW_NAME",processName);
        //钉钉工作通知消息.路由
        String ddMobileUrl = messagePushService.getDDMobileHrefUrl(processInstanceId,activityId,taskDefKey,tenantId);
        data.put("_FW_MOBILE_URL",ddMobileUrl);
        //通知消息.标题
        data.put("_FW_TITLE",executionEntity.getVariable("bpm_biz_title"));
        //表单和iframe设置的摘要，例如：客户(张三),所在(数学系)
        data.put("NOTICE_MSG_SUMMARY", messagePushService.getFormDetailRouteInfo(executionEntity));
        // 非系统消息类型时设置业务ID
        if(!MessageTypeEnum.XT.getType().equals(type)){
            // Every type except the system message type gets the execution id as its business id.
            data.put("NOTICE_MSG_BUS_ID", executionEntity.getId());
        }
        // Types other than email, DD and QYWX keep an empty _FW_URL.
        String url ="";
        if (TaskTipTypeEnum.YJ.getType().equals(type)) {
            // The URL builders receive the map already filled with variables and _FW_ keys, so
            // they can read those entries.
            url = messagePushService.getEmailHrefUrl(data);
        }
        if(TaskTipTypeEnum.DD.getType().equals(type)){
            url = messagePushService.getAppHrefUrl(data);
            //钉钉工作通知消息.路由
            ddMobileUrl = messagePushService.getDDMobileHrefUrl(processInstanceId, activityId, taskDefKey, tenantId);
            data.put("_FW_MOBILE_URL",ddMobileUrl);
        }
        if(TaskTipTypeEnum.QYWX.getType().equals(type)){
            // QYWX takes the same app link and mobile URL as DD.
            url = messagePushService.getAppHrefUrl(data);
            //钉钉工作通知消息.路由
            ddMobileUrl = messagePushService.getDDMobileHrefUrl(processInstanceId, activityId, taskDefKey, tenantId);
            data.put("_FW_MOBILE_URL",ddMobileUrl);
        }
        data.put("_FW_URL",url);
        return data;
    }

    /**
     * 获取用户
     * @param toUserExpression 接收人配置
     * @return
     */
    public String[] getUserIds(String toUserExpression,String executionId,String processInstanceId) {
        // The expression is JSON resolved to a value. A JSONArray becomes a String array, and a
        // String is split on commas, so "a,b" gives ["a","b"]. A null value, an empty array or any
        // other type gives null.
        if(StringUtils.isNotEmpty(toUserExpression)){
            //处理人赋值使用JSONObject的转化
            JSONObject jsonObject = JSONObject.parseObject(toUserExpression);
            Object value = messagePushService.getValueByJsonObject(jsonObject,executionId,processInstanceId);
            if (value == null) {
                return null;
            } else if(value instanceof JSONArray) {
                if (ObjectUtils.isNotEmpty(value)) {
                    JSONArray jsonArray = (JSONArray) value;
                    List<String> list = jsonArray.toJavaList(String.class);
                    return (ArrayUtil.toArray(list, String.class));
                }
            } else if(value instanceof String) {
                return (value.toString().split(","));
            }
        }
        return null;
    }

    /**
     * 处理人异常消息通知
     * @param extActProcess 流程配置
     * @param extActProcessNode 节点配置
     * @param processInstanceId 流程实例ID
     * @param executeId 流程任务ID
     */
    public void sendHandleExceptionMsg(ExtActProcess extActProcess,ExtActProcessNodeDeployment extActProcessNode,String processInstanceId,String executeId){
        // The error-notice config is JSON holding a "toUserIds" array. With no config or an empty
        // array, nothing is sent and the process is not stopped.
        String errorNoticeUserIds = extActProcess.getErrorNoticeUserIds();
        if(oConvertUtils.isNotEmpty(errorNoticeUserIds)){
            JSONObject json = JSONObject.parseObject(errorNoticeUserIds);
            JSONArray arr = json.getJSONArray("toUserIds");
            if(arr.size() > 0){
                String users = this.getErrorNodeToUsers(arr);
                // 记录到redis，防止重复发送异常通知
                String redisKey = extActProcess.getProcessKey() + extActProcessNode.getId() + "_nodeError";
                log.info("redisKey:"+redisKey);
                boolean sendFlag = false;
                String repeat = extActProcess.getErrorNoticeRepeat();
                long time = 0;
                // A repeat value that is empty or "0" sends every time and stores no key.
                // Otherwise the notice is sent only when the key is absent, and the key's lifetime
                // is repeat minutes in seconds. For example, "5" gives 300, and failures in that
                // window are only logged. A non-numeric repeat value throws NumberFormatException.
                if(oConvertUtils.isEmpty(repeat) || "0".equals(repeat)){
                    sendFlag = true;
                }else{
                    Object redisVal = redisUtil.get(redisKey);
                    if(redisVal == null){
                        sendFlag = true;
                    }
                    // 按配置的分钟数重发
                    time = Integer.parseInt(repeat) * 60L;
                }
                String error = "【流程错误】在流程“" + extActProcess.getProcessName() +"”中，节点“"+extActProcessNode.getProcessNodeName() +"”中，消息/邮件接收人无效，流程无法继续，请重新设置接收人！";
                if(sendFlag){
                    MessageDTO messageDTO = new MessageDTO();
                    messageDTO.setType(MessageTypeEnum.XT.getType());
                    messageDTO.setToAll(false);
                    messageDTO.setToUser(users);
                    messageDTO.setTitle("【流程错误】");
                    messageDTO.setFromUser("system");
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("NOTICE_MSG_BUS_TYPE","msg_node");
                    messageDTO.setData(data);
                    messageDTO.setContent(error);
                    // The error notice is sent synchronously on the engine thread, not through the
                    // pool.
                    baseApi.sendTemplateMessage(messageDTO);
                    if(time > 0){
                        // The key is written only after an actual send, so the window starts from
                        // the last notice sent.
                        redisUtil.set(redisKey,1,time);
                    }
                }else{
                    log.error(error);
                }
                //中断处理
                processUtils.stopProcessInstanceById(processInstanceId, executeId);
            }
        }
    }

    /**
     * 变量解析用户、角色、部门ID，发送异常消息通知
     * @param userArray
     * @return
     */
    private String getErrorNodeToUsers(JSONArray userArray) {
        //任务节点的处理人规则：[user.zhangsan,role.sysadmin,dept.code]
        Set<String> usernames = new HashSet<>();
        List<String> roleCodes = new ArrayList<>();
        List<String> deptIds = new ArrayList<>();
        Set<String> userIds = new HashSet<>();
        // Entries follow the plain "type.value" rules of getToUsers, without "var." or email
        // handling; for example, "dept.code" adds "code" to deptIds.
        for(Object userObject:userArray){
            String user = userObject.toString();
            String[] array = user.split("\\.");
            String type = array[0];
            if("user".equals(type)){
                //用户
                usernames.add(array[1]);
            } else if("role".equals(type)){
                //角色
                roleCodes.add(array[1]);
            } else if("dept".equals(type)){
                //部门
                deptIds.add(array[1]);
            } else {
                //多个用户
                usernames.add(type);
            }
        }
        //发送消息：角色 解析角色用户
        if(roleCodes.size()>0){
            // Role and department members are resolved to usernames the same way as in getToUsers.
            List<String> tempUserIdList = baseApi.queryUserIdsByRoleds(roleCodes);
            userIds.addAll(tempUserIdList);
        }
        //发送消息：部门 解析部门用户
        if(deptIds.size()>0){
            List<String> tempUserIdList = baseApi.queryUserIdsByDeptIds(deptIds);
            userIds.addAll(tempUserIdList);
        }
        if(userIds.size()>0) {
            String[] ids = userIds.toArray(new String[userIds.size()]);
            List<UserAccountInfo> list = baseApi.queryAllUserByIds(ids);
            if(list!=null&&list.size()>0){
                for(UserAccountInfo u:list){
                    //用户名
                    usernames.add(u.getUsername());
                }
            }
        }
        // With nothing resolved this returns null, which is then set as the message's toUser.
        if(usernames.size() > 0){
            return String.join(",", usernames);
        }else{
            return null;
        }
    }

}
