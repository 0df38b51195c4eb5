/*
 * Handles the end of a voided process instance by marking its business data and flow record with
 * the invalid status. onProcessEnd takes the business key from the running instance and looks up
 * the ExtActFlowData row by that key and the instance id. It then updates the business table
 * and/or the form-designer data, saves the flow record as invalid and clears Redis entries tied to
 * the instance. Process variables are read through RuntimeService, so this must run while the
 * instance can still be found; otherwise it returns early and changes nothing.
 */
package org.jeecg.modules.extbpm.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import lombok.extern.slf4j.Slf4j;

import org.flowable.engine.RuntimeService;
import org.flowable.engine.runtime.ProcessInstance;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.common.ProcessConstants;
import org.jeecg.modules.extbpm.process.entity.ExtActFlowData;
import org.jeecg.modules.extbpm.process.mapper.ExtActFlowDataMapper;
import org.jeecg.modules.extbpm.process.mapper.ExtActProcessMapper;
import org.jeecg.modules.extbpm.process.service.IExtActFormDataService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 流程作废监听事件
 */
@Slf4j
@Service("invalidProcessEndService")
public class InvalidProcessEndService {

    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private ExtActProcessMapper extActProcessMapper;
    @Autowired
    private ExtActFlowDataMapper extActFlowDataMapper;
    @Autowired
    private IExtActFormDataService extActFormDataService;
    @Autowired
    private RedisUtil redisUtil;

    public void onProcessEnd(String procInstId) {
        String formDataId = null;
        // A null result, such as for an instance that has already ended, leaves formDataId null
        // and stops the method below.
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(procInstId).singleResult();
        if(processInstance != null){
            formDataId = processInstance.getBusinessKey();
        }
        log.info("作废流程结束监听，处理procInstId = {}", procInstId);
        log.info("作废流程结束监听，formDataId = {}", formDataId);
        if(oConvertUtils.isEmpty(formDataId)){
            return;
        }
        // The designer form code decides which stores get the status: when it is empty a plain
        // business table is updated, and when it is set the designer and online form data are
        // updated.
        String desFormCode = oConvertUtils.getString(runtimeService.getVariable(procInstId, ProcessConstants.BPM_DESFORM_CODE));
        String bpmDesDataId = oConvertUtils.getString(runtimeService.getVariable(procInstId, ProcessConstants.BPM_DESFORM_DATA_ID));
        LambdaQueryWrapper<ExtActFlowData> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(ExtActFlowData::getFormDataId, formDataId);
        queryWrapper.eq(ExtActFlowData::getProcessInstId, procInstId);
        // Matches on both the business key and the instance id; when no flow record is found
        // nothing is updated and the caches are left alone.
        ExtActFlowData extActFlowData = extActFlowDataMapper.selectOne(queryWrapper);
        if(extActFlowData != null){
            String tableName = extActFlowData.getFormTableName().toUpperCase();
            log.debug("-------tableName--------" + tableName);
            // The business table is written when there is no designer form code, or when the
            // record points at the EXT_ACT_DESIGN_FLOW_DATA table even though a form code is
            // present.
            if(oConvertUtils.isEmpty(desFormCode) || "EXT_ACT_DESIGN_FLOW_DATA".equals(tableName)){
                // 更新业务表审批状态
                String col = extActFlowData.getBpmStatusField();
                // The status column defaults to BPM_STATUS and is otherwise upper-cased like the
                // table name.
                if(oConvertUtils.isEmpty(col)){
                    col = "BPM_STATUS";
                } else {
                    col = col.toUpperCase();
                }
                extActProcessMapper.updateBpmStatusById(tableName, formDataId, col, ProcessConstants.BPM_STATUS_INVALID);
            }
            // 更新表单设计器及Online单据数据状态
            if(oConvertUtils.isNotEmpty(desFormCode)){
                // Receives the raw configured status field, not the upper-cased or defaulted
                // column used above.
                extActFormDataService.updateDesformAndOnlineDataStatus(desFormCode,bpmDesDataId, extActFlowData.getBpmStatusField(), ProcessConstants.BPM_STATUS_INVALID);
            }
            // 更新流程数据状态（作废状态）
            extActFlowData.setBpmStatus(ProcessConstants.BPM_STATUS_INVALID);
            extActFlowDataMapper.updateById(extActFlowData);
            // 清除与代办任务关联的缓存数据
            removeRuntimeCache(procInstId);
        }
    }

    private void removeRuntimeCache(String procInstId) {
        // For designer forms the focus cache key uses the designer data id instead of the business
        // data id, as "flow:runtimeData:focus:notice:" followed by that id. The delay cache key
        // uses the instance id.
        String bpmDataId = oConvertUtils.getString(runtimeService.getVariable(procInstId, ProcessConstants.BPM_DATA_ID));
        String bpmFormType = oConvertUtils.getString(runtimeService.getVariable(procInstId, ProcessConstants.BPM_FORM_TYPE));
        // 该表单类型下业务数据ID取表单设计器数据ID
        if (ProcessConstants.FORM_TYPE_DESFORM.equalsIgnoreCase(bpmFormType)) {
            bpmDataId = oConvertUtils.getString(runtimeService.getVariable(procInstId, ProcessConstants.BPM_DESFORM_DATA_ID));
        }
        // 移除focus收藏节点缓存
        String focusRedisKey = String.format("%s%s", "flow:runtimeData:focus:notice:", bpmDataId);
        redisUtil.removeAll(focusRedisKey);
        // 移除delay延迟节点缓存
        String delayRedisKey = String.format("%s%s", "flow:runtimeData:task:delay:", procInstId);
        redisUtil.removeAll(delayRedisKey);
    }


}
