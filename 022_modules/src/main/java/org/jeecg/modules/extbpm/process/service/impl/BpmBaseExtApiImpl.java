/*
 * Spring bean named bpmBaseExtApiImpl that implements IBpmBaseExtApi. It passes process starts and
 * draft saves to IExtActProcessService. Its batch methods select every ExtActProcess row bound to
 * a low-code app id, then delete, close or activate each one. Activation opens the rows, resumes
 * the latest Flowable definition if it is suspended, and deploys the process first if it has never
 * been deployed. Approval comments come from the public ExtActBpmLog rows of a task's or an
 * instance's process, in time order.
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
import org.jeecg.common.miniflow.ISignalProcessStartApi;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.bpm.service.ActivitiService;
import org.jeecg.modules.bpm.service.impl.ActProcessService;
import org.jeecg.modules.extbpm.process.entity.ExtActBpmLog;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.service.IExtActBpmLogService;
import org.jeecg.modules.extbpm.process.service.IExtActProcessService;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Slf4j
@Component("bpmBaseExtApiImpl")
public class BpmBaseExtApiImpl implements IBpmBaseExtApi {

    @Autowired
    private IExtActProcessService extActProcessService;
    @Autowired
    private ActProcessService actProcessService;
    @Lazy
    @Autowired
    private ISignalProcessStartApi signalProcessStartApi;
    @Autowired
    protected RepositoryService repositoryService;
    @Autowired
    protected ActivitiService activitiService;
    @Autowired
    protected IExtActBpmLogService extActBpmLogService;

    /**
     * 在业务数据提交之后启动工作流程
     * @param flowCode
     * @param id
     * @param formUrl
     * @param formUrlMobile
     * @param username
     * @param jsonData
     * @return
     * @throws Exception
     */
    public Result<String> startMutilProcess(String flowCode, String id, String formUrl, String formUrlMobile, String username, String jsonData)
            throws Exception {
        // The arguments are reordered: jsonData comes before the user, and username is passed as
        // procUserId.
        return extActProcessService.startMutilProcessReturnResult(flowCode, id, formUrl, formUrlMobile, jsonData, username);
    }

    /**
     * 在业务数据提交之后启动工作流程
     * @param flowCode
     * @param id
     * @param formUrl
     * @param formUrlMobile
     * @param username
     * @param jsonData
     * @return
     * @throws Exception
     */
    public Result<String> startDesFormMutilProcess(String flowCode, String id, String formUrl, String formUrlMobile, String username, String jsonData)
            throws Exception {
        return extActProcessService.startDesFormMutilProcessReturnResult(flowCode, id, formUrl, formUrlMobile, jsonData, username);
    }

    /**
     * 在业务数据提交之后保存流程草稿数据
     * @param flowCode
     * @param id
     * @param formUrl
     * @param formUrlMobile
     * @param username
     * @param jsonData
     * @return
     * @throws Exception
     */
    public Result<String> saveMutilProcessDraft(String flowCode, String id, String formUrl, String formUrlMobile, String username, String jsonData)
            throws Exception {
        // username is passed as the sysUserId argument of the draft service.
        return extActProcessService.saveMutilProcessDraftReturnResult(flowCode, id, formUrl, formUrlMobile, username);
    }

    /**
     * 根据appId批量删除关联的流程
     * @param appId
     * @return
     * @throws Exception
     */
    @Override
    public Boolean batchDeleteProcessByAppId(String appId) throws Exception{
        // The select predicate leaves out the processXml and processJson columns, so the listed
        // entities reach deleteProcess without those two fields.
        LambdaQueryWrapper<ExtActProcess> extActProcessQueryWrapper = new LambdaQueryWrapper<ExtActProcess>().select(ExtActProcess.class, info -> !info.getProperty().equals("processXml")&&!info.getProperty().equals("processJson"));
        extActProcessQueryWrapper.eq(ExtActProcess::getLowAppId, appId);
        List<ExtActProcess> ls = extActProcessService.list(extActProcessQueryWrapper);
        // If the list is empty, nothing is deleted and true is still returned; the first process
        // that throws stops the loop and the exception propagates.
        for (ExtActProcess process : ls) {
            extActProcessService.deleteProcess(process);
        }
        return true;
    }

    /**
     * 根据appId批量下线关联的流程
     * @param appId
     * @return
     * @throws Exception
     */
    public Boolean batchCloseProcessByAppId(String appId) throws Exception{
        LambdaQueryWrapper<ExtActProcess> extActProcessQueryWrapper = new LambdaQueryWrapper();
        extActProcessQueryWrapper.eq(ExtActProcess::getLowAppId, appId);
        List<ExtActProcess> ls = extActProcessService.list(extActProcessQueryWrapper);
        for (ExtActProcess process : ls) {
            // Closing is done by process key; unlike activation, an exception here ends the whole
            // batch.
            actProcessService.closeProcess(process.getProcessKey());
        }
        return true;
    }

    /**
     * 根据appId批量激活关联的流程，未发布过的流程先发布
     * @param appId
     * @return
     * @throws Exception
     */
    @Override
    public Boolean batchActivateProcessByAppId(String appId) throws Exception{
        LambdaQueryWrapper<ExtActProcess> extActProcessQueryWrapper = new LambdaQueryWrapper();
        extActProcessQueryWrapper.eq(ExtActProcess::getLowAppId, appId);
        List<ExtActProcess> ls = extActProcessService.list(extActProcessQueryWrapper);
        for (ExtActProcess extActProcessEntity : ls) {
            // Each process has its own try block, so a failure is logged and the loop goes on to
            // the next one, and the method still returns true.
            try {
                // Only openStatus is set (parseInt("1") gives 1), so MyBatis-Plus' default
                // non-null update strategy writes just that column.
                ExtActProcess extActProcess = new ExtActProcess();
                extActProcess.setOpenStatus(Integer.parseInt("1"));
                LambdaQueryWrapper<ExtActProcess> queryWrapper = new LambdaQueryWrapper<>();
                // The match is by process key rather than id, so every row that shares this key is
                // opened.
                queryWrapper.eq(ExtActProcess::getProcessKey, extActProcessEntity.getProcessKey());
                //更新流程状态为开启
                extActProcessService.update(extActProcess,queryWrapper);
                //查询流程最新版本，判断是否已挂起
                ProcessDefinition processDefinition = repositoryService.createProcessDefinitionQuery().processDefinitionKey(extActProcessEntity.getProcessKey()).latestVersion().singleResult();
                if (null != processDefinition) {
                    boolean suspended = repositoryService.isProcessDefinitionSuspended(processDefinition.getId());
                    if (suspended) {
                        //激活该流程定义及其流程实例
                        repositoryService.activateProcessDefinitionById(processDefinition.getId(), true, null);
                    }
                }else {//若流程未发布过，则先发布流程
                    // Trigger syncing only happens after a first deployment; processes that are
                    // already deployed skip it.
                    extActProcessService.deployProcess(extActProcessEntity);
                    try {
                        //按启动类型同步定时触发
                        String startType = extActProcessEntity.getStartType();
                        // Any other startType, including null, leads to no trigger syncing.
                        if ("dateFieldEvent".equals(startType)) {
                            //日期字段事件触发
                            signalProcessStartApi.batchSyncDateFieldTriggerProcessJob(extActProcessEntity.getProcessKey());
                        } else if ("timerEvent".equals(startType)) {
                            //定时事件触发-设置定时任务开始时间
                            signalProcessStartApi.setTimeTriggerProcessJobStartTime(extActProcessEntity.getProcessKey());
                        }
                    }catch (NoSuchBeanDefinitionException e){//非敲敲云零代码模式
                        log.warn("非敲敲云零代码模式，不需要同步定时！");
                    }
                }
            } catch (Exception e) {
                log.error("【激活应用流程】批量发布流程失败，流程key:{}，流程name:{}", extActProcessEntity.getProcessKey(), extActProcessEntity.getProcessName(),e);
            }
        }
        return true;
    }

    /**
     * 获取流程审批评论
     * @param taskId
     * @param procInstId
     * @return
     */
    @Override
    public Result<List<ApprovalCommentDTO>> getProcessApprovalComments(String taskId, String procInstId) {
        // A raw Result is used so it can be returned as Result<List<ApprovalCommentDTO>> without
        // generic conversion.
        Result result  = new Result<>();
        //参数校验
        if (oConvertUtils.isEmpty(taskId) && oConvertUtils.isEmpty(procInstId)) {
            result.setSuccess(false);
            result.setMessage("taskId 或 procInstId 必须传其一");
            return result;
        }
        //处理taskId
        if (oConvertUtils.isNotEmpty(taskId)) {
            Task task = activitiService.getTask(taskId);
            // A null task means no active task has this id, so it is reported as already handled.
            if (task == null) {
                result.setSuccess(false);
                result.setMessage("任务已被处理！");
                return result;
            }
            procInstId = task.getProcessInstanceId();
        }
        LambdaQueryWrapper<ExtActBpmLog> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(ExtActBpmLog::getProcInstId, procInstId);
        queryWrapper.isNull(ExtActBpmLog::getPrivateType);//只取公共日志，排除私有日志
        queryWrapper.ne(ExtActBpmLog::getOpUserId, "System Job");//排除系统操作
        // Task id breaks ties between logs that have the same operation time.
        queryWrapper.orderByAsc(ExtActBpmLog::getOpTime).orderByAsc(ExtActBpmLog::getTaskId);
        // No matching logs gives a successful result with an empty list.
        List<ExtActBpmLog> bpmLogList = extActBpmLogService.list(queryWrapper);
        List<ApprovalCommentDTO> approvalComments = new ArrayList<>();
        for (ExtActBpmLog bpmLog : bpmLogList) {
            ApprovalCommentDTO dto = new ApprovalCommentDTO();
            dto.setTaskId(bpmLog.getTaskId());
            dto.setTaskName(bpmLog.getTaskName());
            dto.setApproverId(bpmLog.getOpUserId());
            dto.setApproverName(bpmLog.getOpUserName());
            // The log's remarks become the approval comment, and the operator becomes the
            // approver.
            dto.setApprovalComment(bpmLog.getRemarks());
            dto.setApprovalTime(bpmLog.getOpTime());
            approvalComments.add(dto);
        }
        //设置结果
        result.setResult(approvalComments);
        result.setSuccess(true);
        return result;
    }

}
