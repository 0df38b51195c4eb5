package org.jeecg.modules.extbpm.process.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;
import java.util.Map;

import org.flowable.task.api.Task;
import org.jeecg.modules.extbpm.process.enums.ProcessAction;
import org.jeecg.modules.extbpm.process.entity.ExtActBpmLog;

/**
 * @Description: 流程日志记录服务类
 */
public interface IExtActBpmLogService extends IService<ExtActBpmLog> {

    /**
     * 记录流程操作日志
     * @param processInstanceId
     * @param variables
     * @param task
     * @param remarks
     * @param operateType
     * @param opUserId
     * @param opUserName
     */
    public void saveTaskHandBpmLog(String processInstanceId, Map variables, Task task, String remarks, String operateType, String opUserId, String opUserName);

    /**
     * 记录流程操作私有日志，用于减签、流程撤回等
     * @param processInstanceId
     * @param task
     * @param remarks
     * @param operateType 对应ProcessAction
     * @param opUserId
     * @param processAction
     * @param privateType
     * @param opUserName
     */
    public void saveTaskPrivateLog(String processInstanceId, Task task, String remarks, String operateType, String opUserId, ProcessAction processAction, Integer privateType, String opUserName);

    /**
     * 记录流程操作日志
     * @param processInstanceId
     * @param task
     * @param remarks
     * @param opUserName
     */
    public void saveTaskLog(String processInstanceId,  Task task, String remarks, String opUserName);

    /**
     * 记录加签流程日志
     * @param processInstanceId
     * @param taskId
     * @param task
     * @param remarks
     * @param operateType
     * @param opUserName
     */
    public void saveAddSignTaskHandBpmLog(String processInstanceId, String taskId, Task task, String remarks, String operateType, String opUserName);

    /**
     * 根据流程实例Id查询流程日志记录
     * @param processInstanceId
     * @return
     */
    public List<ExtActBpmLog> getBpmLogsbyProcessId(String processInstanceId);

    /**
     * 发送任务抄送通知
     * @param taskId
     * @param processInstanceId
     * @param task
     * @param ccUserNames
     * @param opUserName
     */
    public void taskCc(String taskId, String processInstanceId, Task task, String ccUserNames, String opUserName);

    /**
     * 流程抄送
     * @param processInstanceId 流程实例ID
     * @param taskName          流程任务节点
     * @param activityId        流程节点ID
     * @param ccUserNames       抄送人
     * @param opUserName        操作人
     */
    public void flowCc(String processInstanceId, String taskName, String activityId, String ccUserNames, String opUserName);

    /**
     * 任务代理人抄送
     * @param task
     * @param agentOriginalAssignee
     * @param processInstanceId
     * @param taskName
     */
    public void taskCcAgent(Task task, String agentOriginalAssignee, String processInstanceId, String taskName);

    /**
     * Takes a process instance id rather than a task id, so the result is per process and not per
     * task.
     */
    public String getTaskLastComment(String procInstId);
}
