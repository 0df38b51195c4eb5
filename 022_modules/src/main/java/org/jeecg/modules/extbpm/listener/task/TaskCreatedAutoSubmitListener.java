/*
 * Auto-completes the first task of a newly started process on behalf of the applicant, then saves
 * an approval log entry marked as agreed. It acts only on the start task when the instance has no
 * task history. A start task reached later, for example after being sent back, is left for manual
 * handling. notify wraps the work and prints any exception, so failures do not propagate to the
 * engine.
 */
package org.jeecg.modules.extbpm.listener.task;

import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.delegate.TaskListener;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.task.service.delegate.DelegateTask;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.bpm.assignee.FlowUtil;
import org.jeecg.modules.bpm.service.ActivitiService;
import org.jeecg.modules.extbpm.process.entity.ExtActBpmLog;
import org.jeecg.modules.extbpm.process.service.IExtActBpmLogService;

/**
 * 首个节点， 来自于启动流程的申请人节点自动提交。
 */
@Slf4j
public class TaskCreatedAutoSubmitListener implements TaskListener {
    private static final long serialVersionUID = 1L;
    private static ISysBaseAPI sysBaseAPI = SpringContextUtils.getBean(ISysBaseAPI.class);
    private static IExtActBpmLogService extActBpmLogService=SpringContextUtils.getBean(IExtActBpmLogService.class);
    protected static RuntimeService  runtimeService=SpringContextUtils.getBean(RuntimeService.class);
    private static ActivitiService activitiService=SpringContextUtils.getBean(ActivitiService.class);
    private static TaskService taskService=SpringContextUtils.getBean(TaskService.class);
    @Override
    public void notify(DelegateTask delegateTask) {
       try {
           // Any exception, including one from saving the log, is printed and swallowed, so
           // process start is not rolled back by this listener.
           this.onCreate(delegateTask);
       }catch (Exception ex){
           ex.printStackTrace();
       }
    }
    /**
     * 创建首个节点， 来自于启动流程的申请人节点自动提交。
     * @param delegateTask
     * @throws Exception
     */
    private void onCreate(DelegateTask delegateTask) throws Exception{
        //该任务监听器仅仅适用于首节点。
        if(!FlowUtil.isStartTask(delegateTask)){
            return;
        }
        //判断是否自动提交
        List histListNode=activitiService.getHistTaskNodeList(delegateTask.getProcessInstanceId());
        // A non-empty history means the flow returned to the start node, so the task must wait for
        // the applicant.
        if(histListNode!=null&&histListNode.size()>0){
            return;
        }else {
            String applyUserId = (String) delegateTask.getVariable("applyUserId");
            // The applicant is assigned before completion so the completed task records them as
            // assignee. This relies on the applyUserId variable being set when the process starts.
            taskService.setAssignee(delegateTask.getId(),applyUserId);
            String processInstanceId=delegateTask.getProcessInstanceId();
            //完成该任务节点。
            taskService.complete(delegateTask.getId(),delegateTask.getVariables());
            //审批人 用户名，姓名
            String username = JwtUtil.getUserNameByToken(SpringContextUtils.getHttpServletRequest());
            LoginUser user = sysBaseAPI.getUserByName(username);
            // After completion the instance may already have ended and the query returns null. In
            // that case the business key and process name stay unset in the log.
            ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
            ExtActBpmLog bpmlog=new ExtActBpmLog();
            if(processInstance!=null) {
                bpmlog.setBusinessKey(processInstance.getBusinessKey());
                bpmlog.setProcName(processInstance.getName());
            }
            bpmlog.setOpTime(new Date());
            bpmlog.setOpUserId(username);
            if(user!=null){
                bpmlog.setOpUserName(user.getRealname());
            }
            bpmlog.setProcInstId(processInstanceId);
            bpmlog.setRemarks("同意");
            bpmlog.setTaskDefKey(delegateTask.getTaskDefinitionKey());
            bpmlog.setTaskId(delegateTask.getId());
            bpmlog.setTaskName(delegateTask.getName());
            //保存审批记录
            extActBpmLogService.save(bpmlog);
        }
    }
}
