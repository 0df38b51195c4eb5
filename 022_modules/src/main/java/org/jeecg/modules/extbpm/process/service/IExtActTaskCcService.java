package org.jeecg.modules.extbpm.process.service;

import com.baomidou.mybatisplus.extension.service.IService;

import javax.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.List;

import org.flowable.bpmn.model.FlowNode;
import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.bpm.dto.CountersignRoleCheckDTO;
import org.jeecg.modules.extbpm.process.entity.ExtActTaskCc;

/**
 * Besides the CC entity, this service also handles task completion and traversal of the BPMN
 * model.
 */
public interface IExtActTaskCcService extends IService<ExtActTaskCc> {

    /**
     * 审批流程节点完成服务方法
     * @param processVariablesParams
     * @param request
     * @return
     */
    public Result<Object> processComplete(HashMap<String, String> processVariablesParams, HttpServletRequest request);
    /**
     * 判断某环节是否在子流程中
     * @param activityId 节点ID
     * @param processDefId 流程定义ID
     * @return 是否在子流程中
     */
    public boolean checkActivitySubprocessByActivityId(String activityId, String processDefId);

    /**
     * 查找符合条件的网关节点<br>
     * 条件：节点类型为线;该节点没有在查找过程被查找到过;或者(节点类型为网关或者事件;该节点没有在查找过程被查找到过;该节点有唯一输出线;该节点的唯一输出线满足上述条件)
     * @param activityId 节点ID
     * @param processDefId 流程定义ID
     * @return 递归查找过程中符合条件的网关FlowElement
     */
    public List<FlowNode> findFlowNodesByActivityId(String activityId, String processDefId);

    /**
     * 判定下一节点是否为会签角色
     * @param currentTaskId
     * @param procInstId
     * @return
     */
    public Result<CountersignRoleCheckDTO> checkNextNodeIsCountersignRole(String currentTaskId, String procInstId);


}
