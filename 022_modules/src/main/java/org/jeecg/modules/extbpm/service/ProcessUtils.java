/*
 * Provides lookups and operations for process configuration and the Flowable engine. Query methods
 * read the module's own tables through MyBatis-Plus: processes by key, start type and tenant,
 * nodes, per-deployment node settings and linked forms. Engine-facing methods fetch the latest
 * process definition and its BPMN model. The per-deployment lookups combine both, resolving the
 * latest definition of a process key and using its deployment id to pick the node settings.
 * stopProcessInstanceById ends a running instance by moving its executions to an end event.
 */
package org.jeecg.modules.extbpm.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.ObjectUtils;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.EndEvent;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.engine.runtime.Execution;
import org.flowable.engine.runtime.ProcessInstance;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNode;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNodeDeployment;
import org.jeecg.modules.extbpm.process.mapper.ExtActProcessFormMapper;
import org.jeecg.modules.extbpm.process.mapper.ExtActProcessMapper;
import org.jeecg.modules.extbpm.process.service.IExtActProcessNodeDeploymentService;
import org.jeecg.modules.extbpm.process.service.IExtActProcessNodeService;
import org.springframework.stereotype.Component;

/**
 * @Description: 流程工具类
 */
@RequiredArgsConstructor
@Component("processUtils")
public class ProcessUtils {
    /**
     * These final fields are filled by the constructor that Lombok's RequiredArgsConstructor
     * generates.
     */
    private final ExtActProcessMapper extActProcessMapper;
    private final IExtActProcessNodeService extActProcessNodeService;
    private final IExtActProcessNodeDeploymentService extActProcessNodeDeploymentService;

    private final ExtActProcessFormMapper extActProcessFormMapper;
    private final RepositoryService repositoryService;
    private final RuntimeService runtimeService;

    /**
     * 根据流程key获取流程，
     * @param processKey 流程key
     * @return
     */
    public ExtActProcess getExtActProcessByProcessKey(String processKey){
        QueryWrapper<ExtActProcess> queryWrapper = new QueryWrapper<>();
        queryWrapper.lambda().eq(true, ExtActProcess::getProcessKey, processKey);
        // selectOne returns null when nothing matches and fails when more than one row has this
        // key, so process keys are expected to be unique.
        return extActProcessMapper.selectOne(queryWrapper);
    }

    /**
     * 根据流程的启动类型来查询所有租户的流程（定时任务用）
     * @param startType 启动类型
     * @return extActProcessList
     */
    public List<ExtActProcess> getExtActProcessByStartType(String startType){
        QueryWrapper<ExtActProcess> queryWrapper = new QueryWrapper<>();
        queryWrapper.lambda().eq(true, ExtActProcess::getStartType, startType);
        return extActProcessMapper.selectList(queryWrapper);
    }

    /**
     * 根据流程的启动类型来查询对应的流程
     * @param startType 启动类型
     * @param tenantId 租户Id
     * @return extActProcessList
     */
    public List<ExtActProcess> getExtActProcessByStartType(String startType, Integer tenantId){
        QueryWrapper<ExtActProcess> queryWrapper = new QueryWrapper<>();

        queryWrapper.lambda().eq(true, ExtActProcess::getStartType, startType);
        // Both conditions are ANDed, so only processes of the given start type in that tenant are
        // returned.
        queryWrapper.lambda().eq(true, ExtActProcess::getTenantId, tenantId);
        return extActProcessMapper.selectList(queryWrapper);
    }

    /**
     *根据流程Id 查询 流程节点
     * @param processId
     * @param processNodeCode
     * @return
     */
    public ExtActProcessNode getExtActProcessNode(String processId, String processNodeCode){
        QueryWrapper<ExtActProcessNode> queryWrapper = new QueryWrapper<>();
        queryWrapper.lambda().eq(true, ExtActProcessNode::getProcessId, processId)
                .eq(true, ExtActProcessNode::getProcessNodeCode, processNodeCode);
        // getOne with false returns the first match instead of failing when several nodes share
        // the process id and code, and returns null when none match.
        return extActProcessNodeService.getOne(queryWrapper, false);
    }

    /**
     * 根据流程Id 查询 流程节点部署信息
     * @param processId 流程Id
     * @param deploymentId 部署Id
     * @param processNodeCode 节点编码
     * @return
     */
    public ExtActProcessNodeDeployment getExtActProcessNodeDeployment(String processId, String deploymentId, String processNodeCode){
        QueryWrapper<ExtActProcessNodeDeployment> queryWrapper = new QueryWrapper<>();
        queryWrapper.lambda().eq(true, ExtActProcessNodeDeployment::getProcessId, processId)
                .eq(true, ExtActProcessNodeDeployment::getProcessNodeCode, processNodeCode)
                .eq(true, ExtActProcessNodeDeployment::getDeploymentId, deploymentId);
        // Settings are stored per deployment, so the same node code can have a different row for
        // each deployed version. The first match is returned, or null.
        return extActProcessNodeDeploymentService.getOne(queryWrapper, false);
    }

    /**
     * 根据流程Id 查询流程最新部署配置信息
     * @param processId
     * @param processNodeCode
     * @return
     */
    public ExtActProcessNodeDeployment getExtActProcessNodeDeployment(String processId, String processNodeCode){
        ExtActProcess extActProcess = extActProcessMapper.selectById(processId);
        if (ObjectUtils.isNotEmpty(extActProcess)){
            Integer openStatus = extActProcess.getOpenStatus();
            // Only processes whose openStatus is 1 are looked up; any other status, a missing
            // process, or a key with no deployed definition yields null. For example, if the key's
            // latest version came from deployment D, the row for processId, D and the node code is
            // returned.
            if (openStatus.equals(1)){
                ProcessDefinition processDefinition = getLastProcessDefinition(extActProcess.getProcessKey());
                if (ObjectUtils.isNotEmpty(processDefinition)){
                    return getExtActProcessNodeDeployment(processId, processDefinition.getDeploymentId(), processNodeCode);
                }
            }
        }
        return null;
    }

    /**
     * 根据流程定义 查询流程最新部署配置信息
     * @param extActProcess 流程
     * @param processNodeCode 流程节点信息
     * @return
     */
    public ExtActProcessNodeDeployment getExtActProcessNodeDeployment(ExtActProcess extActProcess, String processNodeCode){
        // Works like the id-based variant, but starts from an already loaded process and skips the
        // database read.
        if (ObjectUtils.isNotEmpty(extActProcess)){
            Integer openStatus = extActProcess.getOpenStatus();
            if (openStatus.equals(1)){
                ProcessDefinition processDefinition = getLastProcessDefinition(extActProcess.getProcessKey());
                if (ObjectUtils.isNotEmpty(processDefinition)){
                    return getExtActProcessNodeDeployment(extActProcess.getId(),
                            processDefinition.getDeploymentId(), processNodeCode);
                }
            }
        }
        return null;
    }

    /**
     * 根据流程Id和表名查询流程表信息
     * @param processId
     * @param formCode
     * @return
     */
    public ExtActProcessForm selectProcessFormByProcessIdAndFormCode(String processId, String formCode){
        QueryWrapper<ExtActProcessForm> qw = new QueryWrapper<>();
        qw.lambda().eq(true, ExtActProcessForm::getProcessId, processId)
                .eq(true, ExtActProcessForm::getFormTableName, formCode);
        // Matches by both process id and table name; selectOne fails if more than one row matches.
        return  extActProcessFormMapper.selectOne(qw);
    }
    
    /**
     * 根据流程id查询表单
     *
     * @param processId
     * @return
     */
    public ExtActProcessForm selectProcessFormByProcessId(String processId){
        QueryWrapper<ExtActProcessForm> qw = new QueryWrapper<>();
        qw.lambda().eq(true, ExtActProcessForm::getProcessId, processId);
        // Only the process id filters here, so a process linked to several forms makes selectOne
        // fail.
        return extActProcessFormMapper.selectOne(qw);
    }

    /**
     * 根据流程操作Action和表名查询流程表信息
     * @param action
     * @param formCode
     * @return
     */
    public List<ExtActProcessForm> selectProcessFormByActionAndFormCode(String action, String formCode){
        QueryWrapper<ExtActProcessForm> qw = new QueryWrapper<>();
        // like wraps the action in wildcards, so it matches any triggerAction that contains it as
        // a substring; for example, "add" matches a stored "add,edit". The table name must match
        // exactly.
        qw.lambda().like(true, ExtActProcessForm::getTriggerAction, action)
                .eq(true, ExtActProcessForm::getFormTableName, formCode);
        return extActProcessFormMapper.selectList(qw);
    }


    /**
     * 查询所有节点id信息
     * @param processId
     * @return
     */
    public List<String> selectProcessNodeIds(String processId){
        QueryWrapper<ExtActProcessNode> qw = new QueryWrapper<>();
        // Only the id column is selected, and listObjs turns the first column of each row into a
        // string.
        qw.select("id");
        qw.lambda().eq(true, ExtActProcessNode::getProcessId, processId);
        return extActProcessNodeService.listObjs(qw, e -> e.toString());
    }


    /**
     * 根据key流程key查询最新流程定义
     * @param processKey
     * @return ProcessDefinition
     */
    public ProcessDefinition getLastProcessDefinition(String processKey) {
       // latestVersion keeps the highest version for the key; the result is null when the key was
       // never deployed.
       return repositoryService.createProcessDefinitionQuery().processDefinitionKey(processKey).latestVersion().singleResult();
    }

    /**
     * @param processDefId 流程定义id
     * @Description 根据流程定义id获取流程模型
     */
    public BpmnModel getBpmnModelByProcessDefId(String processDefId) {
        // 获取流程模型
        return repositoryService.getBpmnModel(processDefId);
    }

    /**
     * 移动executions到节点
     *
     * @param executionIds
     * @param activityId
     */
    protected void moveExecutionsToSingleActivityId(List<String> executionIds, String activityId) {
        // Moves every listed execution to the one target activity in a single change-state
        // operation.
        runtimeService.createChangeActivityStateBuilder()
                .moveExecutionsToSingleActivityId(executionIds, activityId).changeState();
    }

    /**
     * 查询结束事件节点
     * @param processDefId 流程定义
     * @return
     */
    public List<EndEvent> findEndFlowElement(String processDefId){
        // Only end events of the main process are returned; the result is null when no model
        // exists for the definition.
        BpmnModel bpmnModel = getBpmnModelByProcessDefId(processDefId);
        if (bpmnModel != null){
            org.flowable.bpmn.model.Process process = bpmnModel.getMainProcess();
            return process.findFlowElementsOfType(EndEvent.class);
        }
        return null;
    }

    /**
     * 终止流程
     * 根据 流程实例Id、执行id 取到BpmnModel, 拉取到所有节点， 找到结束节点，跳转到结束节点
     * @param processInstanceId 流程实例Id
     * @param executionId 执行id
     * @return
     */
    public boolean stopProcessInstanceById(String processInstanceId, String executionId){
        // Returns false without any change when the instance is not found, for example after it
        // has already ended.
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (ObjectUtils.isNotEmpty(processInstance)){
            // 查询结束事件
            List<EndEvent> endNodes = findEndFlowElement(processInstance.getProcessDefinitionId());
            // When the model has several end events, the first one found is the jump target.
            String endId = endNodes.get(0).getId();
            // Gathers the direct child executions of the instance plus the caller's execution id,
            // so all of them move together to the end event.
            List<Execution> executions = runtimeService.createExecutionQuery().parentId(processInstanceId).list();
            List<String> executionIds = new ArrayList<>();
            executions.forEach(execution -> executionIds.add(execution.getId()));
            executionIds.add(executionId);
            // 跳转到结束节点
            this.moveExecutionsToSingleActivityId(executionIds,endId);
            return true;
        }
        return false;
    }
}
