/*
 * Sends reminders for the active tasks of one process instance and keeps a record of each
 * reminder. taskNotification reads the instance's active tasks and its process definition name.
 * For every task with an assignee, it saves a notification row and sends the reminder over the
 * channels listed in the caller's notifyType: a templated HTML email with a token login link, a
 * business-template system announcement, or an SMS. The assignee's user record from sysBaseAPI
 * supplies the email address, phone and login name. createUserToken backs the email link, and
 * getTaskCandidateUsers and findUserById resolve candidate users through the Flowable identity
 * service.
 */
package org.jeecg.modules.extbpm.process.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.flowable.engine.IdentityService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.identitylink.api.IdentityLink;
import org.flowable.idm.api.User;
import org.flowable.task.api.Task;
import org.jeecg.common.api.dto.message.BusTemplateMessageDTO;
import org.jeecg.common.constant.enums.DySmsEnum;
import org.jeecg.common.constant.enums.EmailTemplateEnum;
import org.jeecg.common.constant.enums.SysAnnmentTypeEnum;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.UUIDGenerator;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.entity.ExtActTaskNotification;
import org.jeecg.modules.extbpm.process.mapper.ExtActTaskNotificationMapper;
import org.jeecg.modules.extbpm.process.service.IExtActTaskNotificationService;
import org.jeecg.modules.extbpm.util.ProcessMessageUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: 任务催办
 */
@Slf4j
@Service("extActTaskNotificationService")
public class ExtActTaskNotificationServiceImpl extends ServiceImpl<ExtActTaskNotificationMapper, ExtActTaskNotification> implements IExtActTaskNotificationService {

    @Autowired
    private TaskService taskService;
    @Autowired
    private RuntimeService runtimeService;

    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseAPI;

    @Autowired
    protected IdentityService identityService;

    @Autowired
    protected RedisUtil redisUtil;

    @Autowired
    private ExtActTaskNotificationMapper extActTaskNotificationMapper;

    @Value(value = "${spring.mail.username}")
    private String emailFrom;

    /**
     * Runs in one transaction that rolls back on any exception. An uncaught failure in the system
     * message or SMS step therefore also undoes the notification rows inserted earlier in the same
     * call. Email errors are caught, so they do not cause a rollback.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void taskNotification(ExtActTaskNotification extActTaskNotification) {
        // Only active tasks of the instance given by procInstId are reminded. The instance query
        // expects that instance to be still running, because its definition name is copied onto
        // the record.
        List<Task> taskList = taskService.createTaskQuery().active().processInstanceId(extActTaskNotification.getProcInstId()).list();
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(extActTaskNotification.getProcInstId()).singleResult();
        extActTaskNotification.setProcName(processInstance.getProcessDefinitionName());

        // The same entity object is reused for every task: its task fields are overwritten on each
        // pass, and a fresh UUID id makes each insert a separate row. For example, two active
        // assigned tasks give two rows that share procName, remarks and notifyType.
        for (Task task : taskList) {
            // Tasks with no assignee, such as ones held only by candidates, get neither a row nor
            // a message.
            if (oConvertUtils.isNotEmpty(task.getAssignee())) {
                log.info("--------发消息----------");

                extActTaskNotification.setId(UUIDGenerator.generate());
                extActTaskNotification.setTaskId(task.getId());
                extActTaskNotification.setTaskName(task.getName());
                extActTaskNotification.setTaskAssignee(task.getAssignee());

                //设置操作时间-系统当前时间
                extActTaskNotification.setOpTime(new Date());
                //设置待审核人
                extActTaskNotification.setTaskAssignee(task.getAssignee());
                //通知记录数据入库
                extActTaskNotificationMapper.insert(extActTaskNotification);

                //通知类型：1系统消息，2邮件，3短信
                String[] types = extActTaskNotification.getNotifyType().split(",");
                if (types != null && types.length > 0) {
                    // notifyType is a comma list. For example, "1,3" splits to ["1","3"], so a
                    // system message and an SMS go out and no email. Channels are always handled
                    // in the order email, system message, SMS, whatever order the list uses.
                    // Values are matched exactly, so " 3" would not match "3".
                    List<String> typeList = Arrays.asList(types);

                    //获取待审核人信息
                    LoginUser user = sysBaseAPI.getUserByName(task.getAssignee());
                    //邮件通知
                    if (typeList.contains("2")) {
                        log.info("--------【催办】邮件通知----------");
                        //把 bpmn流程实例、流程节点实例查出来、 备注 remark
                        if (user != null && user.getEmail()!=null) {
                            // Any failure while building or sending the email is caught here, so
                            // the system message and SMS for this task still follow and nothing is
                            // rolled back.
                            try {
                                JSONObject emailParam = new JSONObject();
                                emailParam.put("bpm_name", extActTaskNotification.getProcName());
                                emailParam.put("bpm_task", extActTaskNotification.getTaskName());
                                emailParam.put("remark", extActTaskNotification.getRemarks());
                                emailParam.put("datetime", DateUtils.formatDateTime());
                                // buildTokenLoginUrl below receives the email parameters, the
                                // fresh token and this summary of instance and node, and the
                                // resulting link is stored under "url".
                                String msgAbstract = ProcessMessageUtils.buildTaskDetailNotice(
                                        processInstance,extActTaskNotification,task.getTaskDefinitionKey());

                                //邮件中，生成一个用户token用于接口登录
                                String emailLoginToken = createUserToken(user.getUsername(),user.getPassword());
                                emailParam.put("url",ProcessMessageUtils.buildTokenLoginUrl(
                                        emailParam, emailLoginToken,msgAbstract));

                                // The BPM_CUIBAN_EMAIL template is filled from emailParam's keys
                                // bpm_name, bpm_task, remark, datetime and url.
                                sysBaseAPI.sendHtmlTemplateEmail(user.getEmail(),"流程催办提醒", EmailTemplateEnum.BPM_CUIBAN_EMAIL, emailParam);
                            } catch (Exception e) {
                                e.printStackTrace();
                                log.error("--------邮件通知异常----------", e.getMessage());
                            }
                        }
                    }
                    // 系统消息
                    if (typeList.contains("1")) {
                        log.info("--------【催办】系统通知----------");
                        // System messages need no contact details, so this branch runs even when
                        // the assignee lookup returned null.
                        Map<String , Object> templateParam = new HashMap<>();
                        templateParam.put("bpm_name", extActTaskNotification.getProcName());
                        templateParam.put("bpm_task", extActTaskNotification.getTaskName());
                        templateParam.put("remark", extActTaskNotification.getRemarks());
                        templateParam.put("datetime", DateUtils.formatDateTime());

                        // 把流程实例、流程节点作为参数，放入消息中心
                        templateParam.put("msg_abstract",
                                ProcessMessageUtils.buildTaskNotificationPayload(
                                        processInstance,extActTaskNotification,task.getTaskDefinitionKey()));

                        // url points to the task detail by instance id, task id and node key,
                        // while msg_abstract carries the structured payload.
                        templateParam.put("url",
                                ProcessMessageUtils.buildAppTaskDetailUrl(processInstance.getId(), task.getId(), task.getTaskDefinitionKey()));

                        // 使用流程催办业务模板
                        BusTemplateMessageDTO message = new BusTemplateMessageDTO(extActTaskNotification.getCreateBy(), extActTaskNotification.getTaskAssignee(), "流程催办提醒", templateParam, "bpm_cuiban", SysAnnmentTypeEnum.BPM.getType(), task.getId());
                        // The sender is the record's createBy and the receiver is the assignee.
                        // The bpm_cuiban template, the BPM announcement type and the task id go
                        // with the message. Errors here are not caught and roll back the whole
                        // call.
                        sysBaseAPI.sendBusTemplateAnnouncement(message);
                    }
                    //短信通知
                    if (typeList.contains("3")) {
                        log.info("--------【催办】短信通知----------");
                        JSONObject param = new JSONObject();
                        if(user != null && oConvertUtils.isNotEmpty(user.getPhone())){ // 验证手机号是否为空
                            param.put("realname",user.getRealname());
                            // bpmTitle uses the remarks when present; otherwise it is "procName -
                            // taskName", for example "Leave request - Manager approval".
                            if(oConvertUtils.isNotEmpty(extActTaskNotification.getRemarks())){
                                param.put("bpmTitle",extActTaskNotification.getRemarks());
                            }else{
                                param.put("bpmTitle",oConvertUtils.getString(extActTaskNotification.getProcName())+" - "+oConvertUtils.getString(extActTaskNotification.getTaskName()));
                            }
                            sysBaseAPI.sendSmsMsg(user.getPhone(), param, DySmsEnum.TASK_NOTIFICATION_TEMPLATE_CODE);
                        }
                    }
                }

            }
        }
    }

    /**
     * 创建用户登录Token(人工)
     *
     * @param username
     * @param password
     * @return
     */
    private String createUserToken(String username,String password) {
        // Signs a token from the username and password with JwtUtil, then stores it in Redis under
        // "prefix_user_token:" plus the token, with the token itself as the value. set must run
        // before expire, because an expiry cannot attach to a key that does not yet exist.
        String token = JwtUtil.sign(username, password);

        //保存token到redis
        redisUtil.set("prefix_user_token:" + token, token);
        redisUtil.expire("prefix_user_token:" + token, 302400L);
        return token;
    }

    /**
     * 根任务id 查询任务候选人
     * @param taskId 任务Id
     * @return
     */
    private Set<User> getTaskCandidateUsers(String taskId){
        // Collects users tied to the task's identity links. A link with a user id adds that user
        // if the identity service knows the id, and a link with a group id adds every member of
        // that group. When the task has no links, an empty set is returned.
        Set<User> users = new HashSet<>();
        
        List<IdentityLink> identityLinkList = taskService.getIdentityLinksForTask(taskId);
        if (identityLinkList != null && identityLinkList.size()>0){
            for (IdentityLink identityLink : identityLinkList){
                if(identityLink.getUserId() != null){
                    User user = findUserById(identityLink.getUserId());
                    if(user != null){
                        users.add(user);
                    }
                }
                if(identityLink.getGroupId() != null){
                    // 已经限定组Id
                    List<User> userList = identityService.createUserQuery().memberOfGroup(identityLink.getGroupId()).list();
                    if(userList!=null && userList.size()>0){
                        users.addAll(userList);
                    }
                }
            }
        }
        return users;
    }

    /**
     * 根据用户id查询用户
     * @param userId
     * @return
     */
    private User findUserById(String userId){
        // Returns null when no identity user has this id; singleResult expects at most one match.
        return identityService.createUserQuery().userId(userId).singleResult();
    }
}
