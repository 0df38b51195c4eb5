/*
 * Deletes every flow-data row bound to one process instance, together with the business data
 * behind each row. For each row, the designer form code and data id are read from the process
 * variables. They come from runtime variables while the instance is running and from history once
 * it has ended. The row's business table, the designer record and its online-table row are then
 * deleted as the code and table name dictate, and the flow-data row goes last. Table names reach
 * the mapper only after checkIdentifier accepts them.
 */
package org.jeecg.modules.extbpm.process.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.flowable.engine.HistoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.variable.api.history.HistoricVariableInstance;
import org.jeecg.common.desform.api.IDesformBaseApi;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.common.ProcessConstants;
import org.jeecg.modules.extbpm.process.entity.ExtActFlowData;
import org.jeecg.modules.extbpm.process.mapper.ExtActDesignFlowDataMapper;
import org.jeecg.modules.extbpm.process.mapper.ExtActFlowDataMapper;
import org.jeecg.modules.extbpm.process.mapper.ExtActProcessMapper;
import org.jeecg.modules.extbpm.process.service.IExtActFlowDataService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * @Description: 流程业务数据服务实现类
 */
@Slf4j
@Service("extActFlowDataService")
public class ExtActFlowDataServiceImpl extends ServiceImpl<ExtActFlowDataMapper, ExtActFlowData> implements IExtActFlowDataService {

    /**
     * Accepts a name of letters, digits and underscores with at most one dot-qualified part. For
     * example, act_form and db1.act_form pass, while a name with spaces, quotes, semicolons or two
     * dots fails.
     */
    private static final Pattern SQL_IDENTIFIER = Pattern.compile("^[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)?$");

    @Autowired
    private HistoryService historyService;
    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private ExtActProcessMapper extActProcessMapper;

    @Autowired
    private ExtActDesignFlowDataMapper extActDesignFlowDataMapper;

    @Lazy
    @Autowired
    private IDesformBaseApi desformBaseApi;

    /**
     * 根据流程实例id删除流程绑定的数据
     *
     * @param processInstanceId
     */
    @Override
    public void deleteBpmFormDataByProcessInstId(String processInstanceId) {
        LambdaQueryWrapper<ExtActFlowData> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(ExtActFlowData::getProcessInstId, processInstanceId);
        // An instance id with no bound rows gives an empty list, and nothing is deleted.
        List<ExtActFlowData> extActFlowDataList = list(queryWrapper);

        //删除业务表，设计器表单，在线表单
        if (extActFlowDataList != null && extActFlowDataList.size() > 0) {
            for (ExtActFlowData extActFlowData : extActFlowDataList) {
                //定义表单设计器编码
                String desFormCode = null;
                //定义表单设计器业务id
                String bpmDesDataId = null;
                //业务表数据id
                String bpmDataId = null;

                //根据流程实例获取流程
                ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
                //当流程没有结束时，从运行时变量获取
                if (processInstance != null) {
                    desFormCode = oConvertUtils.getString(runtimeService.getVariable(processInstanceId, ProcessConstants.BPM_DES_FORM_CODE));
                    bpmDesDataId = oConvertUtils.getString(runtimeService.getVariable(processInstanceId, ProcessConstants.BPM_DES_DATA_ID));
                } else {
                    //流程已结束，从历史变量获取表单设计器编码和数据id
                    HistoricVariableInstance formCodeVariable = historyService.createHistoricVariableInstanceQuery().processInstanceId(processInstanceId).variableName(ProcessConstants.BPM_DES_FORM_CODE).singleResult();
                    HistoricVariableInstance dataIdVariable = historyService.createHistoricVariableInstanceQuery().processInstanceId(processInstanceId).variableName(ProcessConstants.BPM_DES_DATA_ID).singleResult();
                    if (formCodeVariable != null) {
                        desFormCode = (String) formCodeVariable.getValue();
                    }
                    if (dataIdVariable != null) {
                        bpmDesDataId = (String) dataIdVariable.getValue();
                    }
                }

                //获取业务数据id
                String businessKey = extActFlowData.getFormDataId();

                //获取表名
                String tableName = extActFlowData.getFormTableName().toUpperCase();
                log.debug("-------tableName--------" + tableName);
                //1.删除业务数据
                if (oConvertUtils.isEmpty(desFormCode) || "EXT_ACT_DESIGN_FLOW_DATA".equals(tableName)) {
                    extActProcessMapper.deleteBpmFormDataById(checkIdentifier(tableName.toLowerCase()), businessKey);
                }
                //2.删除表单设计器数据和在线表模型
                if (oConvertUtils.isNotEmpty(desFormCode)) {
                    this.deleteDesFormAndOnlineData(desFormCode, bpmDesDataId);
                }
                //3.删除流程记录数据
                this.removeById(extActFlowData.getId());
            }
        }
    }

    /**
     * 删除表单设计器的数据和在线表单的数据
     *
     * @param desFormCode
     * @param bpmDesDataId
     */
    public void deleteDesFormAndOnlineData(String desFormCode, String bpmDesDataId) {
        // 1.查询表单设计器的数据，通过 form code 查询表名称
        String dbTableName = extActDesignFlowDataMapper.getDesignFormRelationTableName(desFormCode);

        //查询表单设计器的数据
        DesignFormDataVo designFormDataDto = desformBaseApi.getDataById(desFormCode, bpmDesDataId);

        //2.删除表单设计器的数据
        desformBaseApi.deleteDataById(desFormCode, bpmDesDataId);
        log.info("----  流程结束监听，修改表单设计器的数据  ---");
        log.info("--- dbTableName： " + dbTableName);
        log.info("--- bpmDesDataId： " + bpmDesDataId);
        String onlineFormDataId = designFormDataDto != null ? designFormDataDto.getOnlineFormDataId() : null;
        // The online row is deleted only when the form has a related table, the record existed and
        // it carries an online data id; otherwise only the designer data is removed.
        if (oConvertUtils.isNotEmpty(dbTableName) && designFormDataDto != null && oConvertUtils.isNotEmpty(onlineFormDataId)) {
            log.info("--- designFormDataDto.getOnlineFormDataId()： " + onlineFormDataId);
            extActProcessMapper.deleteBpmFormDataById(checkIdentifier(dbTableName.toLowerCase()), onlineFormDataId);
        }
    }

    /**
     * Returns the name unchanged when it matches SQL_IDENTIFIER; null or any other name throws
     * IllegalArgumentException before any SQL runs.
     */
    private static String checkIdentifier(String name) {
        if (name == null || !SQL_IDENTIFIER.matcher(name).matches()) {
            throw new IllegalArgumentException("Invalid identifier: " + name);
        }
        return name;
    }
}
