/*
 * Spring component that implements the shared BPM extension interface: it passes process starts
 * and drafts through to the process service, applies delete, suspend and activate actions to every
 * process definition of one low-code app, and builds approval-comment lists from the approval log
 * table. The batch methods each follow the same pattern: list the process rows whose lowAppId
 * matches, then act on each row in turn. The approval-comment query finds the process instance
 * either directly or through a still-open task.
 */
package org.jeecg.modules.extbpm.process.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.flowable.engine.RepositoryService;
import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.task.api.Task;
import org.jeecg.common.api.dto.ApprovalCommentDTO;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.bpm.api.IBpmBaseExtApi;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.bpm.service.ActivitiService;
import org.jeecg.modules.bpm.service.process.ActProcessService;
import org.jeecg.modules.extbpm.process.entity.ExtActBpmLog;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.service.IExtActBpmLogService;
import org.jeecg.modules.extbpm.process.service.IExtActProcessService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *  扩展接口实现类
 */
@Slf4j
@Component("bpmBaseExtApiImpl")
public class BpmBaseExtApiImpl implements IBpmBaseExtApi {

    @Autowired
    private IExtActProcessService extActProcessService;
    @Autowired
    private ActProcessService actProcessService;
    @Autowired
    protected RepositoryService repositoryService;
    @Autowired
    protected ActivitiService activitiService;
    @Autowired
    protected IExtActBpmLogService extActBpmLogService;

    /**
     * Passes jsonData ahead of username, because the service method takes them in that order,
     * which differs from this method's parameter order.
     */
    public Result<String> startMutilProcess(String flowCode,String id,String formUrl,String formUrlMobile,String username,String jsonData) throws Exception {
        return extActProcessService.startMutilProcessReturnResult(flowCode,id,formUrl,formUrlMobile,jsonData,username);
    }

    public Result<String> startDesFormMutilProcess(String flowCode, String id, String formUrl, String formUrlMobile, String username, String jsonData) throws Exception {
        return extActProcessService.startDesFormMutilProcessReturnResult(flowCode,id,formUrl,formUrlMobile,jsonData,username);
    }

    public Result<String> saveMutilProcessDraft(String flowCode, String id, String formUrl, String formUrlMobile, String username, String jsonData) throws Exception {
        return extActProcessService.saveMutilProcessDraftReturnResult(flowCode,id,formUrl,formUrlMobile,username);
    }


    /**
     *
     * 删除某应用下的所有流程
     * @param appId
     * @throws Exception
     */
    @Override
    public Boolean batchDeleteProcessByAppId(String appId) throws Exception {
        // The select callback drops the processXml and processJson properties, so the listed
        // entities reach deleteProcess with those fields not loaded.
        LambdaQueryWrapper<ExtActProcess> extActProcessQueryWrapper = new LambdaQueryWrapper<ExtActProcess>()
                .select(ExtActProcess.class,info->!info.getProperty().equals("processXml")&&!info.getProperty().equals("processJson"));
        extActProcessQueryWrapper.eq(ExtActProcess::getLowAppId,appId);
        List<ExtActProcess> ls = extActProcessService.list(extActProcessQueryWrapper);
        // An exception from deleteProcess leaves this loop and propagates, so rows after the
        // failing one are not deleted; true is returned only when every row succeeded.
        for(ExtActProcess process : ls){
            extActProcessService.deleteProcess(process);
        }

        return true;
    }

    /**
     * 根据应用ID关闭所有流程
     */
    public Boolean batchCloseProcessByAppId(String appId) throws Exception {
        LambdaQueryWrapper<ExtActProcess> extActProcessQueryWrapper = new LambdaQueryWrapper<>();
        extActProcessQueryWrapper.eq(ExtActProcess::getLowAppId,appId);
        List<ExtActProcess> ls = extActProcessService.list(extActProcessQueryWrapper);
        // Suspends by process key, unlike activation, which looks up the latest definition; one
        // failing key stops the loop and the exception propagates.
        for(ExtActProcess process : ls){
            actProcessService.suspendProcessDefinitionByKey(process.getProcessKey());

        }
        return true;
    }

    /**
     * 根据应用ID激活当前应用下的所有流程
     */
    @Override
    public Boolean batchActivateProcessByAppId(String appId) throws Exception {
        LambdaQueryWrapper<ExtActProcess> extActProcessQueryWrapper = new LambdaQueryWrapper<>();
        extActProcessQueryWrapper.eq(ExtActProcess::getLowAppId,appId);
        List<ExtActProcess> ls = extActProcessService.list(extActProcessQueryWrapper);
        for(ExtActProcess extActProcessEntity : ls){
            // Each row's failure is caught and logged, so the loop continues with the other rows
            // and the method still returns true even if some activations failed.
            try{
                // The update entity sets only openStatus, and the wrapper matches on processKey,
                // so every row sharing this key is marked open.
                ExtActProcess extActProcess = new ExtActProcess();
                extActProcess.setOpenStatus(Integer.parseInt("1"));
                LambdaQueryWrapper<ExtActProcess> queryWrapper = new LambdaQueryWrapper<>();
                queryWrapper.eq(ExtActProcess::getProcessKey, extActProcessEntity.getProcessKey());
                extActProcessService.update(extActProcess, queryWrapper);
                ProcessDefinition processDefinition = this.repositoryService.createProcessDefinitionQuery()
                        .processDefinitionKey(extActProcessEntity.getProcessKey())
                        .latestVersion()
                        .singleResult();
                if (processDefinition != null) {
                    boolean suspended = this.repositoryService.isProcessDefinitionSuspended(processDefinition.getId());
                    if (suspended) {
                        // Passing true also activates that definition's process instances, and the
                        // null date makes activation immediate.
                        this.repositoryService.activateProcessDefinitionById(processDefinition.getId(), true, null);
                    }
                }else{
                    // Deploying is the fallback when no definition with this key exists yet in the
                    // engine.
                    extActProcessService.deployProcess(extActProcessEntity);
                }
            }catch(Exception e){
                log.error("【激活应用流程】批量发布流程失败，流程key:{}，流程name:{}",extActProcessEntity.getProcessKey(),extActProcessEntity.getProcessName(),e);
            }
        }

        return true;
    }

    /**
     * 获取流程的审批意见
     * @param taskId id
     * @return
     */
    @Override
    public Result<List<ApprovalCommentDTO>> getProcessApprovalComments(String taskId,String procInstId) {
        // A raw Result is built here so that both the failure results and the typed comment list
        // can be returned from the same object.
        Result result = new Result<>();
        // 判断参数，taskId和procInstId必须传其一
        if (oConvertUtils.isEmpty(taskId) && oConvertUtils.isEmpty(procInstId)) {
            result.setSuccess(false);
            result.setMessage("taskId 或 procInstId 必须传其一");
            return result;
        }
        // 如果taskId不为空，判断任务是否被处理，并取其流程实例ID
        if (oConvertUtils.isNotEmpty(taskId)){
            Task task = activitiService.getTask(taskId);
            // A null task is reported as already handled, so a taskId only works while its task is
            // still open.
            if (task == null) {
                result.setSuccess(false);
                result.setMessage("任务已被处理！");
                return result;
            }else{
                procInstId = task.getProcessInstanceId();
            }
        }

        LambdaQueryWrapper<ExtActBpmLog> queryWrapper = new LambdaQueryWrapper<>();
        // 根据流程实例ID查询所有审批日志
        queryWrapper.eq(ExtActBpmLog::getProcInstId, procInstId);
        //审批节点日志，排除非起草人、审批人的接口日志
        queryWrapper.isNull(ExtActBpmLog::getPrivateType);
        // 过滤掉系统任务数据
        queryWrapper.ne(ExtActBpmLog::getOpUserId,"System Job");
        // 排序
        queryWrapper.orderByAsc(ExtActBpmLog::getOpTime).orderByAsc(ExtActBpmLog::getTaskId);
        // Sorting by opTime and then taskId keeps the list chronological and gives a stable order
        // to entries logged at the same time.
        List<ExtActBpmLog> bpmLogList = extActBpmLogService.list(queryWrapper);
        // 构造返回结果
        List<ApprovalCommentDTO> approvalComments = new ArrayList<>();
        for (ExtActBpmLog bpmLog : bpmLogList) {
            ApprovalCommentDTO dto = new ApprovalCommentDTO();
            dto.setTaskId(bpmLog.getTaskId());
            dto.setTaskName(bpmLog.getTaskName());
            dto.setApproverId(bpmLog.getOpUserId());
            dto.setApproverName(bpmLog.getOpUserName());
            dto.setApprovalComment(bpmLog.getRemarks());
            dto.setApprovalTime(bpmLog.getOpTime());
            approvalComments.add(dto);
        }
        // 成功
        result.setResult(approvalComments);
        result.setSuccess(true);
        return result;
    }

}
