/*
 * Writes audit rows for workflow task actions and reads them back by process instance. Each of the
 * three save methods builds one log row and inserts it through the inherited mapper. The row takes
 * the business key and name of the Flowable instance while it is still running, the acting user's
 * real name from the system user lookup, the remarks, and the task's key, id and name.
 * saveTaskHandBpmLog also writes carbon-copy rows, each followed by an email and an in-app notice,
 * before its log row, and attachment rows after it, linked by the new log's id. saveTaskLog can
 * fill in a missing user from the request token and a missing task from the instance's first
 * active task.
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

import org.flowable.engine.HistoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.history.HistoricProcessInstance;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.task.api.Task;
import org.jeecg.common.api.dto.message.BusTemplateMessageDTO;
import org.jeecg.common.constant.enums.EmailTemplateEnum;
import org.jeecg.common.constant.enums.SysAnnmentTypeEnum;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.entity.ExtActBpmFile;
import org.jeecg.modules.extbpm.process.entity.ExtActBpmLog;
import org.jeecg.modules.extbpm.process.entity.ExtActTaskCc;
import org.jeecg.modules.extbpm.process.entity.ExtActTaskNotification;
import org.jeecg.modules.extbpm.process.mapper.ExtActBpmFileMapper;
import org.jeecg.modules.extbpm.process.mapper.ExtActBpmLogMapper;
import org.jeecg.modules.extbpm.process.mapper.ExtActTaskCcMapper;
import org.jeecg.modules.extbpm.process.service.IExtActBpmLogService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * @Description: 流程日志服务实现
 */
@Service("extActBpmLogService")
public class ExtActBpmLogServiceImpl extends ServiceImpl<ExtActBpmLogMapper, ExtActBpmLog> implements IExtActBpmLogService {

    private static final Logger logger = LoggerFactory.getLogger(ExtActBpmLogServiceImpl.class);
    /**
     * Injected lazily, so Spring supplies a proxy here and resolves the real bean on first use
     * rather than while this service is being created.
     */
    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseAPI;
    @Autowired
    private ExtActTaskCcMapper extActTaskCcMapper;
    @Autowired
    private ExtActBpmFileMapper extActBpmFileMapper;
    /**
     * Used for running instances only; once a process has ended its instance query returns null,
     * and sendCcNotice then falls back to historyService.
     */
    @Autowired
    protected RuntimeService runtimeService;
    @Autowired
    protected HistoryService historyService;
    /**
     * Used only by saveTaskLog, to find an active task when none is passed in.
     */
    @Autowired
    protected TaskService taskService;
    /**
     * Holds the tokens created by generateUserToken for notice emails.
     */
    @Autowired
    protected RedisUtil redisUtil;

    /**
     * 描述: 保存流程日志
     * 要求: 保存的额外信息通过map传递，该map里可以为抄送人、原因、附件等
     */
    @Override
    public void saveTaskHandBpmLog(String username, Map map, Task task, String processInstanceId, String rejectDescription) {
        // May be null for an unknown username; the log is still written, just without opUserName.
        LoginUser sysUser = sysBaseAPI.getUserByName(username);
        // Carbon-copy rows and their notices go out before the log row, and saveCcUsers returns at
        // once when the ccUserIds entry is empty.
        saveCcUsers(oConvertUtils.getString(map.get("ccUserIds")), task, username);
        // Flowable's singleResult returns null when no running instance matches, for example after
        // the process has ended, so business key and process name stay unset in that case.
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery()
                .processInstanceId(processInstanceId)
                .singleResult();
        String reason = oConvertUtils.getString(map.get("reason"));
        ExtActBpmLog log = new ExtActBpmLog();
        if (null != processInstance) {
            log.setBusinessKey(processInstance.getBusinessKey());
            log.setProcName(processInstance.getName());
        }
        log.setOpTime(new Date());
        log.setOpUserId(username);
        if (null != sysUser) {
            log.setOpUserName(sysUser.getRealname());
        }
        log.setProcInstId(processInstanceId);
        // Appends the reject text to the reason. For example, reason "ok" and rejectDescription
        // "missing page" become "ok" followed by a run of spaces and "『 missing page 』".
        if (oConvertUtils.isNotEmpty(rejectDescription)) {
            reason += "       『 " + rejectDescription + " 』";
        }
        log.setRemarks(reason);
        // task is dereferenced with no check, so callers must pass a non-null task here, unlike
        // saveTaskLog.
        log.setTaskDefKey(task.getTaskDefinitionKey());
        log.setTaskId(task.getId());
        log.setTaskName(task.getName());
        baseMapper.insert(log);
        // 保存流程附件
        String fileListJson = oConvertUtils.getString(map.get("fileList"));
        // Attachments are written after the insert because each file row stores log.getId() as its
        // bpmLogId.
        saveFiles(log.getId(), fileListJson);
    }

    /**
     * 描述: 保存流程日志
     */
    @Override
    public void saveTaskLog(String username, Task task, String processInstanceId, String comment) {
        ExtActBpmLog extActBpmLog = new ExtActBpmLog();
        if (oConvertUtils.isEmpty(username)) {
            // A blank username is replaced by the one in the current HTTP request's JWT, so this
            // path needs a request in scope.
            username = JwtUtil.getUserNameByToken(SpringContextUtils.getHttpServletRequest());
        }
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery()
                .processInstanceId(processInstanceId)
                .singleResult();
        LoginUser sysUser = sysBaseAPI.getUserByName(username);
        if (null != processInstance) {
            extActBpmLog.setBusinessKey(processInstance.getBusinessKey());
            extActBpmLog.setProcName(processInstance.getName());
        }
        extActBpmLog.setOpTime(new Date());
        extActBpmLog.setOpUserId(username);
        if (null != sysUser) {
            extActBpmLog.setOpUserName(sysUser.getRealname());
        }
        extActBpmLog.setProcInstId(processInstanceId);
        extActBpmLog.setRemarks(comment);
        // With no task given, the first active task of the instance is used. The list order is not
        // specified, so with parallel tasks any one of them may be picked. If none is active, the
        // task fields stay empty.
        if (task == null) {
            List<Task> activeTasks = taskService.createTaskQuery()
                    .processInstanceId(processInstanceId)
                    .active()
                    .list();
            task = activeTasks.isEmpty() ? null : activeTasks.get(0);
        }
        if (task != null) {
            extActBpmLog.setTaskDefKey(task.getTaskDefinitionKey());
            extActBpmLog.setTaskId(task.getId());
            extActBpmLog.setTaskName(task.getName());
        }
        baseMapper.insert(extActBpmLog);
    }

    /**
     * 描述: 保存流程日志
     */
    @Override
    public void saveBpmLog(String username, String reason, Task task, String processInstanceId, String rejectDescription) {
        // Same row as saveTaskHandBpmLog but with no carbon copies or files; task must again be
        // non-null.
        LoginUser sysUser = sysBaseAPI.getUserByName(username);
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery()
                .processInstanceId(processInstanceId)
                .singleResult();

        ExtActBpmLog log = new ExtActBpmLog();
        if (null != processInstance) {
            log.setBusinessKey(processInstance.getBusinessKey());
            log.setProcName(processInstance.getName());
        }
        log.setOpTime(new Date());
        log.setOpUserId(username);
        if (null != sysUser) {
            log.setOpUserName(sysUser.getRealname());
        }
        log.setProcInstId(processInstanceId);
        if (oConvertUtils.isNotEmpty(rejectDescription)) {
            reason += "       『 " + rejectDescription + " 』";
        }
        log.setRemarks(reason);
        log.setTaskDefKey(task.getTaskDefinitionKey());
        log.setTaskId(task.getId());
        log.setTaskName(task.getName());
        baseMapper.insert(log);
    }

    /**
     * 功能描述: <br>
     * 〈获取流程历史评论及日志〉
     */
    @Override
    public List<ExtActBpmLog> getBpmLogsbyProcessId(String processInstanceId) {
		// Matches every log row of the instance with no ORDER BY, so the order of the result is
		// whatever the database returns.
		LambdaQueryWrapper<ExtActBpmLog> bpmLog = new LambdaQueryWrapper<ExtActBpmLog>();
		bpmLog.eq(ExtActBpmLog::getProcInstId, processInstanceId);
		List<ExtActBpmLog> result = baseMapper.selectList(bpmLog);
        return result;
    }

    /**
     * 功能描述: <br>
     * 〈保存任务附件〉
     */
    private void saveFiles(String bpmLogId, String fileListJson) {
        // Expects a JSON array of objects with fileName, filePath and fileSize, each becoming one
        // row tied to bpmLogId. An empty string or an empty array writes nothing.
        if (oConvertUtils.isNotEmpty(fileListJson)) {
            JSONArray array = JSONArray.parseArray(fileListJson);
            if (null != array && array.size() > 0) {
                for (int i = 0; i < array.size(); i++) {
                    ExtActBpmFile file = new ExtActBpmFile();
                    JSONObject obj = array.getJSONObject(i);
                    file.setBpmLogId(bpmLogId);
                    file.setFileName(obj.getString("fileName"));
                    file.setFilePath(obj.getString("filePath"));
                    file.setFileSize(obj.getString("fileSize"));
                    extActBpmFileMapper.insert(file);
                }
            }
        }
    }

    /**
     * 功能描述: <br>
     * 〈提交任务时保存历史抄送信息〉
     */
    private void saveCcUsers(String ccUserIds, Task task, String fromUserName) {
        if (oConvertUtils.isEmpty(ccUserIds)) {
            return;
        }
        // split does not trim. For example, "alice,bob" gives two rows and two notices, while
        // "alice, bob" stores " bob" with a leading space. An inner empty entry such as "a,,b"
        // yields an empty user name.
        String[] userIdList = ccUserIds.split(",");
        ExtActTaskCc cc = null;
        for (String ccUserName : userIdList) {
            cc = new ExtActTaskCc();
            cc.setProcDefId(task.getProcessDefinitionId());
            cc.setProcInstId(task.getProcessInstanceId());
            cc.setExecutionId(task.getExecutionId());
            cc.setTaskDefKey(task.getTaskDefinitionKey());
            cc.setTaskId(task.getId());
            cc.setTaskName(task.getName());
            cc.setFromUserName(fromUserName);
            cc.setCcUserName(ccUserName);
            // Inserted before the notice, which passes cc.getId() as the announcement's business
            // id.
            extActTaskCcMapper.insert(cc);
            //发送邮件和系统消息通知
            sendCcNotice(fromUserName, cc);
        }
    }

    /**
     * Looks up the process name, sends an email when the recipient has one, then always sends an
     * in-app notice. Email errors are swallowed, so they never block the notice or the remaining
     * carbon-copy users.
     */
    private void sendCcNotice(String fromUserName, ExtActTaskCc cc) {
        logger.info("--------邮件通知----------");
        LoginUser sysUser = sysBaseAPI.getUserByName(cc.getCcUserName());
        String bpmName = null;
        // The name comes from the running instance if there is one, else from the historic
        // instance, else it stays null.
        ProcessInstance runProcessInstance = runtimeService.createProcessInstanceQuery()
                .processInstanceId(cc.getProcInstId())
                .singleResult();
        if (runProcessInstance != null) {
            bpmName = runProcessInstance.getProcessDefinitionName();
        } else {
            HistoricProcessInstance processInstance = historyService.createHistoricProcessInstanceQuery()
                    .processInstanceId(cc.getProcInstId())
                    .singleResult();
            if (processInstance != null) {
                bpmName = processInstance.getProcessDefinitionName();
            }
        }
        // Email goes out only when the user exists and has an email address set.
        if (sysUser != null && sysUser.getEmail() != null) {
            try {
                JSONObject data = new JSONObject();
                data.put("bpm_name", bpmName);
                data.put("bpm_task", cc.getTaskName());
                data.put("remark", "抄送任务");
                data.put("datetime", DateUtils.formatDateTime());
                ExtActTaskNotification notification = new ExtActTaskNotification();
                notification.setProcInstId(cc.getProcInstId());
                notification.setTaskId(cc.getTaskId());
                String msgAbstract = org.jeecg.modules.extbpm.b.a.a(runProcessInstance, cc);
                // The returned value becomes the email's url entry, built from the data, a freshly
                // minted token for the recipient and the message abstract.
                String url = org.jeecg.modules.extbpm.b.a.a(data, generateUserToken(sysUser.getUsername(), sysUser.getPassword()), msgAbstract);
                data.put("url", url);
                sysBaseAPI.sendHtmlTemplateEmail(sysUser.getEmail(), "任务抄送提醒", EmailTemplateEnum.BPM_CUIBAN_EMAIL, data);
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("--------邮件通知异常----------", e.getMessage());
            }
        }
        logger.info("--------系统页面通知----------");
        // Sent whether or not the email went out, from fromUserName to the carbon-copy user, using
        // template code "bpm_cc" and the BPM_VIEW announcement type.
        Map<String, Object> data = new HashMap<String, Object>(5);
        data.put("bpm_name", bpmName);
        data.put("bpm_task", cc.getTaskName());
        data.put("remark", "抄送任务");
        data.put("datetime", org.jeecg.common.util.DateUtils.formatDateTime());
        //消息摘要
        data.put("msg_abstract", org.jeecg.modules.extbpm.b.a.a(runProcessInstance, cc));
        BusTemplateMessageDTO message = new BusTemplateMessageDTO(fromUserName, cc.getCcUserName(), "流程抄送提醒", data, "bpm_cc", SysAnnmentTypeEnum.BPM_VIEW.getType(), cc.getId());
        sysBaseAPI.sendBusTemplateAnnouncement(message);
    }


    /**
     * Signs a JWT from username and password, then stores it in Redis under "prefix_user_token:"
     * plus the token. The expiry is 302400, which in seconds is 3.5 days (3.5 × 86400).
     */
    private String generateUserToken(String username, String password) {
        String token = JwtUtil.sign(username, password);
        redisUtil.set("prefix_user_token:" + token, token);
        redisUtil.expire("prefix_user_token:" + token, 302400L);
        return token;
    }
}
