/*
 * Records approval logs and carbon-copy (cc) notices for a Flowable workflow, persisting rows
 * through MyBatis-Plus mappers. Each log-saving method builds an ExtActBpmLog from three sources
 * and inserts it: the running process instance (business key and name, while it still exists), the
 * acting user's real name, and the task. The hand-off variants first fire the node's pending
 * notify configs; saveTaskHandBpmLog also cc's the users passed in the map and stores attached
 * files against the new log id. The cc methods write one ExtActTaskCc row per comma-separated user
 * name and then call sendCcNotice. That method emails the user when an address is known and then
 * posts an in-app announcement. Email links carry a JWT that createLoginToken also stores in Redis
 * with an expiry.
 */
package org.jeecg.modules.extbpm.process.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.flowable.engine.HistoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.history.HistoricProcessInstance;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.engine.task.Comment;
import org.flowable.task.api.Task;
import org.jeecg.common.api.dto.message.BusTemplateMessageDTO;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.constant.enums.EmailTemplateEnum;
import org.jeecg.common.constant.enums.SysAnnmentTypeEnum;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.util.ProcessMessageUtils;
import org.jeecg.modules.extbpm.process.entity.ExtActBpmFile;
import org.jeecg.modules.extbpm.process.entity.ExtActBpmLog;
import org.jeecg.modules.extbpm.process.entity.ExtActCcConfig;
import org.jeecg.modules.extbpm.process.entity.ExtActTaskCc;
import org.jeecg.modules.extbpm.process.entity.ExtActTaskNotification;
import org.jeecg.modules.extbpm.process.enums.ProcessAction;
import org.jeecg.modules.extbpm.process.mapper.ExtActBpmFileMapper;
import org.jeecg.modules.extbpm.process.mapper.ExtActBpmLogMapper;
import org.jeecg.modules.extbpm.process.mapper.ExtActCc2ConfigMapper;
import org.jeecg.modules.extbpm.process.mapper.ExtActTaskCcMapper;
import org.jeecg.modules.extbpm.process.service.IExtActBpmLogService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * @Description: 流程执行日志表
 */
@Slf4j
@Service("extActBpmLogService")
public class ExtActBpmLogServiceImpl extends ServiceImpl<ExtActBpmLogMapper, ExtActBpmLog> implements IExtActBpmLogService {
    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseAPI;
    @Autowired
    private ExtActTaskCcMapper extActTaskCcMapper;
    @Autowired
    private ExtActBpmFileMapper extActBpmFileMapper;
    /**
     * Mapper for the node notify (cc) config rows, which the two hand-off log methods read and
     * then mark with status "1".
     */
    @Autowired
    private ExtActCc2ConfigMapper extActCcConfigMapper;

    @Autowired
    protected RuntimeService runtimeService;

    @Autowired
    protected HistoryService historyService;

    @Autowired
    protected TaskService taskService;

    /**
     * Stores the login tokens created for email links.
     */
    @Autowired
    protected RedisUtil redisUtil;

    /**
     * Called when a user hands off a task. It fires the node's notify configs, cc's the users
     * listed under map key "ccUserIds", and writes an approval log only when a reason or reject
     * description exists. It then writes a separate private log when privateRemarks is given. map
     * may be null, and each lookup in it is guarded.
     */
    @Override
    public void saveTaskHandBpmLog(String userId, Map map, Task task, String processInstanceId, String rejectDescription, String rejectNode, String privateRemarks) {
        // userId is treated as a login name, since it is passed to getUserByName; a null result
        // leaves the log's user name unset.
        LoginUser sysUser = sysBaseAPI.getUserByName(userId);
        //放在流程流转点通知
        LambdaQueryWrapper<ExtActCcConfig> ccConfigQueryWrapper = new LambdaQueryWrapper();
        // Matches this task's config rows whose notify type is "task", and fetches only the notify
        // person, remarks and id columns.
        ccConfigQueryWrapper.eq(ExtActCcConfig::getTaskId, task.getId());
        ccConfigQueryWrapper.eq(ExtActCcConfig::getNotifyType, "task");
        ccConfigQueryWrapper.select(ExtActCcConfig::getNotifyPerson, ExtActCcConfig::getRemarks, ExtActCcConfig::getId);
        List<ExtActCcConfig> ccConfigs = extActCcConfigMapper.selectList(ccConfigQueryWrapper);
        if (null != ccConfigs && ccConfigs.size() > 0) {
            for (ExtActCcConfig config : ccConfigs) {
                if (oConvertUtils.isNotEmpty(config.getNotifyPerson())) {
                    log.info("知会逻辑，获取节点知会配置 taskid={}, ccConfigId={}, ccUserNames = {}", task.getId(), config.getId(), config.getNotifyPerson());
                    // notifyPerson is a comma-separated name list; taskCc writes one cc row and
                    // one notice per name, each tagged with this config id.
                    taskCc(config.getNotifyPerson(), config.getId(), task, userId, config.getRemarks());
                    //更新知会配置状态
                    ExtActCcConfig configStatus = new ExtActCcConfig();
                    configStatus.setStatus("1");
                    // The update reuses the select condition, so it sets status "1" on every
                    // config row with this task id and notify type "task", not only on the current
                    // one.
                    extActCcConfigMapper.update(configStatus, ccConfigQueryWrapper);
                }
            }
        }

        //流程传阅-任务抄送配置
        String ccUserIds = oConvertUtils.getString(map != null ? map.get("ccUserIds") : null);
        // ccUserIds comes from the request map and is cc'd with no config id and a fixed remark.
        if (oConvertUtils.isNotEmpty(ccUserIds)) {
            taskCc(ccUserIds, null, task, userId, "流程任务抄送");
        }

        // Returns null once the instance has ended; the business key and process name then stay
        // unset on the log.
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        // 添加执行日志
        String approveContent = oConvertUtils.getString(map != null ? map.get("reason") : null);
        // The log row is skipped when both the reason and the reject description are empty, and
        // attachments are saved only together with it.
        if (oConvertUtils.isNotEmpty(approveContent) || oConvertUtils.isNotEmpty(rejectDescription)) {
            //1：添加执行日志
            ExtActBpmLog bpmLog = new ExtActBpmLog();
            if (processInstance != null) {
                bpmLog.setBusinessKey(processInstance.getBusinessKey());
                bpmLog.setProcName(processInstance.getName());//流程名称
            }
            bpmLog.setOpTime(new Date());
            bpmLog.setOpUserId(userId);
            if (sysUser != null) {
                bpmLog.setOpUserName(sysUser.getRealname());
            }
            bpmLog.setProcInstId(processInstanceId);
            //添加附言
            if (oConvertUtils.isNotEmpty(rejectDescription)) {
                // Appends the reject description in corner brackets after some spaces: reason "ok"
                // with description "fix" gives "ok       『 fix 』".
                approveContent = approveContent + "       『 " + rejectDescription + " 』";
            }
            bpmLog.setRemarks(approveContent);
            bpmLog.setTaskDefKey(task.getTaskDefinitionKey());
            bpmLog.setTaskId(task.getId());
            bpmLog.setTaskName(task.getName());
            baseMapper.insert(bpmLog);
            //2：取出文件列表，保存附件
            String fileList = oConvertUtils.getString(map != null ? map.get("fileList") : null);
            // bpmLog.getId() is read after the insert, relying on MyBatis-Plus writing the
            // generated id back into the entity, so the files link to this log.
            saveBpmFiles(bpmLog.getId(), fileList);
        }
        if (oConvertUtils.isNotEmpty(privateRemarks)){
            // The private log uses rejectNode as its private task id, the fixed type "reject", and
            // no timeout.
            this.saveTaskPrivateLog(userId, task, processInstanceId, privateRemarks, rejectNode, "reject", null);
        }
    }

    /**
     * String-typed overload of saveTaskPrivateLog. It takes the type as a raw string and leaves
     * the private task users unset. task must be non-null, because its id, key and name are read
     * directly.
     */
    public void saveTaskPrivateLog(String userId, Task task, String processInstanceId, String privateRemarks, String privateTaskId, String privateType, Integer privateHandleTimeout) {
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        // 添加执行日志
        ExtActBpmLog bpmLog = new ExtActBpmLog();
        if (processInstance != null) {
            bpmLog.setBusinessKey(processInstance.getBusinessKey());
            bpmLog.setProcName(processInstance.getName());//流程名称
        }
        bpmLog.setOpTime(new Date());
        bpmLog.setOpUserId(userId);
        // Falls back to the raw userId as the display name when no user is found; with an empty
        // userId the name stays unset.
        if (oConvertUtils.isNotEmpty(userId)) {
            LoginUser sysUser = sysBaseAPI.getUserByName(userId);
            if (sysUser != null) {
                bpmLog.setOpUserName(sysUser.getRealname());
            } else {
                bpmLog.setOpUserName(userId);
            }
        }
        bpmLog.setProcInstId(processInstanceId);
        //添加附言
        bpmLog.setRemarks(privateRemarks);
        bpmLog.setTaskId(task.getId());
        bpmLog.setTaskDefKey(task.getTaskDefinitionKey());
        bpmLog.setTaskName(task.getName());
        bpmLog.setPrivateTaskId(privateTaskId);
        bpmLog.setPrivateType(privateType);
        // Only a positive timeout is stored; null, zero or a negative value leaves the field at
        // its default.
        if(null != privateHandleTimeout && privateHandleTimeout > 0){
            bpmLog.setPrivateHandleTimeout(privateHandleTimeout);
        }
        baseMapper.insert(bpmLog);
    }

    /**
     * Writes a plain log with the given remarks. Unlike the hand-off method, it inserts even when
     * the remarks are empty and triggers no cc.
     */
    @Override
    public void saveTaskLog(String userId, Task task, String processInstanceId, String approveRemarks) {
        // 添加执行日志
        ExtActBpmLog bpmLog = new ExtActBpmLog();
        //1：获取登录用户信息
        if (oConvertUtils.isEmpty(userId)) {
            // With no userId, the login name is taken from the JWT of the current HTTP request, so
            // this path must run inside a web request.
            userId = JwtUtil.getUserNameByToken(SpringContextUtils.getHttpServletRequest());
        }
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        LoginUser sysUser = sysBaseAPI.getUserByName(userId);
        if (processInstance != null) {
            bpmLog.setBusinessKey(processInstance.getBusinessKey());
            bpmLog.setProcName(processInstance.getName());//流程名称
        }
        bpmLog.setOpTime(new Date());
        bpmLog.setOpUserId(userId);
        if (sysUser != null) {
            bpmLog.setOpUserName(sysUser.getRealname());
        }
        bpmLog.setProcInstId(processInstanceId);
        //添加附言
        bpmLog.setRemarks(approveRemarks);
        // With no task given, this uses the first active task of the instance. If none remain, the
        // task fields stay empty but the log is still inserted.
        if (task == null) {
            //查询出现在的任务
            List<Task> activeTasks = taskService.createTaskQuery().processInstanceId(processInstanceId).active().list();
            task = activeTasks.isEmpty() ? null : activeTasks.get(0);
        }
        if (task != null) {
            bpmLog.setTaskDefKey(task.getTaskDefinitionKey());
            bpmLog.setTaskId(task.getId());
            bpmLog.setTaskName(task.getName());
        }
        baseMapper.insert(bpmLog);
    }

    /**
     * Add-sign hand-off: it fires the notify configs of taskId but writes the log and cc rows with
     * task's own id, key and name. Unlike saveTaskHandBpmLog, it always inserts the log, takes its
     * remarks directly, and saves no attachments or cc list.
     */
    @Override
    public void saveAddSignTaskHandBpmLog(String userId, String approveRemarks, Task task, String taskId, String processInstanceId, String rejectDescription) {
        LoginUser sysUser = sysBaseAPI.getUserByName(userId);
        //放在流程流转前通知
        LambdaQueryWrapper<ExtActCcConfig> ccConfigQueryWrapper = new LambdaQueryWrapper();
        // Configs are matched by the taskId argument, while the cc rows written below carry the
        // fields of task.
        ccConfigQueryWrapper.eq(ExtActCcConfig::getTaskId, taskId);
        ccConfigQueryWrapper.eq(ExtActCcConfig::getNotifyType, "task");
        ccConfigQueryWrapper.select(ExtActCcConfig::getNotifyPerson, ExtActCcConfig::getRemarks, ExtActCcConfig::getId);
        List<ExtActCcConfig> ccConfigs = extActCcConfigMapper.selectList(ccConfigQueryWrapper);
        if (null != ccConfigs && ccConfigs.size() > 0) {
            for (ExtActCcConfig config : ccConfigs) {
                if (oConvertUtils.isNotEmpty(config.getNotifyPerson())) {
                    log.info("知会逻辑，获取节点知会配置 taskid={}, ccConfigId={}, ccUserNames = {}", task.getId(), config.getId(), config.getNotifyPerson());
                    taskCc(config.getNotifyPerson(), config.getId(), task, userId, config.getRemarks());
                    //更新知会配置状态
                    ExtActCcConfig configStatus = new ExtActCcConfig();
                    configStatus.setStatus("1");
                    extActCcConfigMapper.update(configStatus, ccConfigQueryWrapper);
                }
            }
        }

        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        // 添加执行日志
        //1：添加执行日志
        ExtActBpmLog bpmLog = new ExtActBpmLog();
        if (processInstance != null) {
            bpmLog.setBusinessKey(processInstance.getBusinessKey());
            bpmLog.setProcName(processInstance.getName());//流程名称
        }
        bpmLog.setOpTime(new Date());
        bpmLog.setOpUserId(userId);
        if (sysUser != null) {
            bpmLog.setOpUserName(sysUser.getRealname());
        }
        bpmLog.setProcInstId(processInstanceId);
        //添加附言
        if (oConvertUtils.isNotEmpty(rejectDescription)) {
            // Adds the same corner-bracket suffix used in saveTaskHandBpmLog.
            approveRemarks = approveRemarks + "       『 " + rejectDescription + " 』";
        }
        bpmLog.setRemarks(approveRemarks);
        bpmLog.setTaskDefKey(task.getTaskDefinitionKey());
        bpmLog.setTaskId(task.getId());
        bpmLog.setTaskName(task.getName());
        baseMapper.insert(bpmLog);
    }

    /**
     * Records a private log addressed to a node and its users. privateTaskId and
     * privateTaskUserName name those targets, and privateType is stored as its enum value. task
     * and privateType must be non-null, since both are dereferenced.
     */
    @Override
    public void saveTaskPrivateLog(String userId, Task task, String processInstanceId, String privateRemarks, String privateTaskId, ProcessAction privateType, Integer privateHandleTimeout, String privateTaskUserName) {
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        ExtActBpmLog bpmLog = new ExtActBpmLog();
        if (processInstance != null) {
            bpmLog.setBusinessKey(processInstance.getBusinessKey());
            bpmLog.setProcName(processInstance.getName());
        }
        bpmLog.setOpTime(new Date());
        bpmLog.setOpUserId(userId);
        if (oConvertUtils.isNotEmpty(userId)) {
            LoginUser sysUser = sysBaseAPI.getUserByName(userId);
            // The display name falls back to the login name when the user lookup finds no one.
            bpmLog.setOpUserName(sysUser != null ? sysUser.getRealname() : userId);
        }
        bpmLog.setProcInstId(processInstanceId);
        bpmLog.setRemarks(privateRemarks);
        bpmLog.setTaskId(task.getId());
        bpmLog.setTaskDefKey(task.getTaskDefinitionKey());
        bpmLog.setTaskName(task.getName());
        bpmLog.setPrivateTaskId(privateTaskId);
        bpmLog.setPrivateTaskUsers(privateTaskUserName);
        bpmLog.setPrivateType(privateType.getValue());
        if (privateHandleTimeout != null && privateHandleTimeout > 0) {
            bpmLog.setPrivateHandleTimeout(privateHandleTimeout);
        }
        baseMapper.insert(bpmLog);
    }

    /**
     * Returns the full message of the last element in Flowable's comment list for the task. It
     * returns null when there are no comments or when the lookup throws.
     */
    @Override
    public String getTaskLastComment(String taskId) {
        try {
            List<Comment> comments = taskService.getTaskComments(taskId);
            if (comments == null || comments.isEmpty()) {
                log.debug("=====taskId={} 暂无审批意见=====", taskId);
                return null;
            }
            // For three comments, index 3 - 1 = 2 picks the third one.
            return comments.get(comments.size() - 1).getFullMessage();
        } catch (Exception e) {
            log.error("获取任务审批意见失败，taskId={}", taskId, e);
            return null;
        }
    }

    @Override
    public List<ExtActBpmLog> getBpmLogsbyProcessId(String processInstanceId) {
        LambdaQueryWrapper<ExtActBpmLog> logQueryWrapper = new LambdaQueryWrapper();
        // Returns every log row of the instance with no ordering clause, so the rows come in
        // whatever order the database returns.
        logQueryWrapper.eq(ExtActBpmLog::getProcInstId, processInstanceId);
        return baseMapper.selectList(logQueryWrapper);
    }

    /**
     * 保存附件
     *
     * @param bpmLogId 执行日志ID
     * @param fileList 附件列表JSON
     */
    private void saveBpmFiles(String bpmLogId, String fileList) {
        // Expects a JSON array of objects with fileName, filePath and fileSize, and turns each
        // element into one file row linked to bpmLogId. Malformed JSON makes parseArray throw, and
        // the exception reaches the caller after the log row has already been inserted.
        if (oConvertUtils.isNotEmpty(fileList)) {
            JSONArray filesArray = JSONArray.parseArray(fileList);
            if (filesArray != null && filesArray.size() > 0) {
                for (int i = 0; i < filesArray.size(); i++) {
                    ExtActBpmFile bpmFile = new ExtActBpmFile();
                    // Each element must be a JSON object; fileSize is stored as text.
                    JSONObject fileJsonObj = filesArray.getJSONObject(i);
                    bpmFile.setBpmLogId(bpmLogId);
                    bpmFile.setFileName(fileJsonObj.getString("fileName"));
                    bpmFile.setFilePath(fileJsonObj.getString("filePath"));
                    bpmFile.setFileSize(fileJsonObj.getString("fileSize"));
                    extActBpmFileMapper.insert(bpmFile);
                }
            }
        }
    }

    /**
     * 任务抄送
     */
    @Override
    public void taskCc(String ccUserNames, String ccConfigId, Task task, String ccFromUserName, String ccRemarks) {
        // An empty name list does nothing. Otherwise names are split on commas without trimming,
        // so "u1,u2" yields two unread cc rows and two notices, each carrying the task's
        // definition, instance, execution and task fields.
        if (oConvertUtils.isEmpty(ccUserNames)) {
            return;
        }
        // 1：抄送日志
        String[] ccUserNameArray = ccUserNames.split(",");
        ExtActTaskCc taskCc = null;
        for (String ccUserName : ccUserNameArray) {
            taskCc = new ExtActTaskCc();
            //设置状态：未读
            taskCc.setReadFlag(0);
            taskCc.setProcDefId(task.getProcessDefinitionId());
            taskCc.setProcInstId(task.getProcessInstanceId());
            taskCc.setExecutionId(task.getExecutionId());
            taskCc.setTaskDefKey(task.getTaskDefinitionKey());
            taskCc.setTaskId(task.getId());
            taskCc.setTaskName(task.getName());
            taskCc.setFromUserName(ccFromUserName);
            taskCc.setCcConfigId(ccConfigId);
            taskCc.setCcUserName(ccUserName);//抄送人账号
            if (oConvertUtils.isNotEmpty(ccRemarks)) {
                taskCc.setRemarks(ccRemarks);
            }
            // The row is inserted before the notice, so its generated id can serve as the
            // announcement's business id and appear in the detail URL.
            extActTaskCcMapper.insert(taskCc);
            //2: 发送知会通知
            sendCcNotice(ccFromUserName, taskCc, ccRemarks);
        }
    }

    /**
     * 流程抄送
     */
    @Override
    public void flowCc(String ccUserNames, String ccConfigId, String processInstanceId, String ccFromUserName, String ccRemarks) {
        // Process-level cc: writes the same per-name rows as taskCc but without a task id, key or
        // name, and sets the execution id to the instance id.
        if (oConvertUtils.isEmpty(ccUserNames)) {
            return;
        }
        String[] ccUserNameArray = ccUserNames.split(",");
        ExtActTaskCc taskCc = null;
        for (String ccUserName : ccUserNameArray) {
            taskCc = new ExtActTaskCc();
            //设置状态：未读
            taskCc.setReadFlag(0);
            // The instance is queried again for every name, and its fields are read directly, so
            // this expects the process to still be running.
            ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
            taskCc.setProcDefId(processInstance.getProcessDefinitionId());
            taskCc.setProcInstId(processInstanceId);
            taskCc.setExecutionId(processInstance.getId());
            taskCc.setFromUserName(ccFromUserName);
            taskCc.setCcUserName(ccUserName);//抄送人账号
            taskCc.setCcConfigId(ccConfigId);
            if (oConvertUtils.isNotEmpty(ccRemarks)) {
                taskCc.setRemarks(ccRemarks);
            }
            extActTaskCcMapper.insert(taskCc);
            //发送知会通知
            sendCcNotice(ccFromUserName, taskCc, ccRemarks);
        }
    }

    @Override
    public void taskCcAgent(Task task, String ccUserNames, String ccFromUserName, String ccRemarks) {
        // Cc sent on behalf of an agent: works like taskCc, but sets no config id and sets the
        // agent flag to CommonConstant.STATUS_1_INT.
        if (oConvertUtils.isEmpty(ccUserNames)) {
            return;
        }
        String[] ccUserNameArray = ccUserNames.split(",");
        ExtActTaskCc taskCc = null;
        for (String ccUserName : ccUserNameArray) {
            taskCc = new ExtActTaskCc();
            //设置状态：未读
            taskCc.setReadFlag(0);
            taskCc.setProcDefId(task.getProcessDefinitionId());
            taskCc.setProcInstId(task.getProcessInstanceId());
            taskCc.setExecutionId(task.getExecutionId());
            taskCc.setTaskDefKey(task.getTaskDefinitionKey());
            taskCc.setTaskId(task.getId());
            taskCc.setTaskName(task.getName());
            taskCc.setFromUserName(ccFromUserName);
            taskCc.setCcUserName(ccUserName);//抄送人账号
            if (oConvertUtils.isNotEmpty(ccRemarks)) {
                taskCc.setRemarks(ccRemarks);
            }
            //代理人标志
            taskCc.setIzAgent(CommonConstant.STATUS_1_INT);
            extActTaskCcMapper.insert(taskCc);
            //发送知会通知
            sendCcNotice(ccFromUserName, taskCc, ccRemarks);
        }
    }

    /**
     * 发送知会通知-站内信,邮件
     */
    private void sendCcNotice(String ccFromUserName, ExtActTaskCc taskCc, String ccRemarks) {
        // Empty remarks default to a fixed cc text, which then serves as both the email subject
        // and the template remark.
        if (oConvertUtils.isEmpty(ccRemarks)) {
            ccRemarks = "流程抄送任务";
        }

        // Looks up the recipient by login name; when this returns null, the email step is skipped
        // but the announcement is still sent.
        LoginUser sysUser = sysBaseAPI.getUserByName(taskCc.getCcUserName());
        //查询流程名称（可能已结束）
        ProcessInstance processInstance = null;
        String processName = null;
        // Queries the running instance first, then falls back to history so that ended processes
        // still get a name. In that case processInstance stays null and is passed as null to the
        // abstract builder.
        processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(taskCc.getProcInstId()).singleResult();
        if (processInstance != null) {
            processName = processInstance.getProcessDefinitionName();
        } else {
            HistoricProcessInstance hisInstance = historyService.createHistoricProcessInstanceQuery().processInstanceId(taskCc.getProcInstId()).singleResult();
            if (hisInstance != null) {
                processName = hisInstance.getProcessDefinitionName();
            }
        }
        //1：邮件通知
        if (sysUser != null && sysUser.getEmail() != null) {
            log.info("--------抄送，推送邮件通知----------");
            // Any email failure is caught and logged, so the in-app announcement below still goes
            // out.
            try {
                JSONObject emailParam = new JSONObject();
                emailParam.put("bpm_name", processName);
                emailParam.put("bpm_task", taskCc.getTaskName());
                emailParam.put("remark", ccRemarks);
                emailParam.put("datetime", DateUtils.formatDateTime());
                ExtActTaskNotification taskNotification = new ExtActTaskNotification();
                taskNotification.setProcInstId(taskCc.getProcInstId());
                taskNotification.setTaskId(taskCc.getTaskId());
                String abstractInfo = ProcessMessageUtils.buildTaskCcAbstract(processInstance, taskCc);
                // The link embeds a fresh login token for the recipient, signed from the user's
                // name and password and stored in Redis by createLoginToken.
                String url = ProcessMessageUtils.buildTokenLoginUrl(emailParam, createLoginToken(sysUser.getUsername(), sysUser.getPassword()), abstractInfo);
                emailParam.put("url", url);
                sysBaseAPI.sendHtmlTemplateEmail(sysUser.getEmail(), ccRemarks, EmailTemplateEnum.BPM_CC_EMAIL, emailParam);
            } catch (Exception ex) {
                ex.printStackTrace();
                log.error("--------邮件通知异常----------", ex.getMessage());
            }
        }
        //2：站内信
        log.info("--------抄送，推送系统公告通知----------");
        Map<String, Object> templateParam = new HashMap<>();
        templateParam.put("bpm_name", processName);
        templateParam.put("bpm_task", taskCc.getTaskName());
        templateParam.put("remark", ccRemarks);
        templateParam.put("datetime", DateUtils.formatDateTime());
        templateParam.put("msg_abstract", ProcessMessageUtils.buildTaskCcAbstract(processInstance, taskCc));
        // The detail URL uses the cc row id, which exists because the row was inserted before this
        // call.
        templateParam.put("url", ProcessMessageUtils.buildAppTaskDetailUrl(taskCc.getProcInstId(), taskCc.getId(), taskCc.getTaskDefKey()));
        // Builds an announcement from the sender to the recipient, with template code "bpm_cc" and
        // the cc row id as its business id.
        BusTemplateMessageDTO bustemMessageDTO = new BusTemplateMessageDTO(ccFromUserName, taskCc.getCcUserName(), "流程抄送提醒", templateParam, "bpm_cc", SysAnnmentTypeEnum.BPM_VIEW.getType(), taskCc.getId());
        sysBaseAPI.sendBusTemplateAnnouncement(bustemMessageDTO);
    }


    /**
     * 创建系统内部访问用token，有效期3.5天
     */
    private String createLoginToken(String username, String password) {
        // Signs a JWT and stores it in Redis under "prefix_user_token:" plus the token, with the
        // token itself as the value. The key expires after 302400 seconds, which is 302400 / 86400
        // = 3.5 days.
        String token = JwtUtil.sign(username, password);
        // set and expire are separate calls, so between them the key briefly exists with no
        // expiry.
        redisUtil.set("prefix_user_token:" + token, token);
        redisUtil.expire("prefix_user_token:" + token, 302400L);
        return token;
    }
}
