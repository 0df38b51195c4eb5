/*
 * Copies the business record behind a process instance into the task's process variables, then
 * recomputes the business title and may signal another process to start. The record comes from one
 * of three sources, chosen by the form-table-name and desform-code variables: a design-flow data
 * row, a low-code form, or an online form table. For the low-code sources, a JSON copy of the form
 * keeps the variables' previous values, and that copy is handed to the signal API. All services
 * are looked up once from the Spring context into static fields, so the context must be ready when
 * this class is loaded.
 */
package org.jeecg.modules.extbpm.listener.task;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.flowable.engine.delegate.TaskListener;
import org.flowable.task.service.delegate.DelegateTask;
import org.jeecg.common.desform.api.IDesformBaseApi;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.miniflow.ISignalProcessStartApi;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.bpm.assignee.FlowUtil;
import org.jeecg.modules.bpm.service.ActivitiService;
import org.jeecg.modules.extbpm.process.common.ProcessConstants;
import org.jeecg.modules.extbpm.process.entity.ExtActDesignFlowData;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.mapper.ExtActDesignFlowDataMapper;
import org.jeecg.modules.extbpm.process.service.IExtActProcessService;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * 业务数据更新，把业务数据转成变量写入流程
 */
@Slf4j
public class TaskUpdateFormDataListener implements TaskListener {
    private static final long serialVersionUID = 1L;
    private static IExtActProcessService extActProcessService = (IExtActProcessService)SpringContextUtils.getBean(IExtActProcessService.class);
    private static ExtActDesignFlowDataMapper extActDesignFlowDataMapper= (ExtActDesignFlowDataMapper) SpringContextUtils.getBean(ExtActDesignFlowDataMapper.class);
    private static IDesformBaseApi desformBaseApi = (IDesformBaseApi)SpringContextUtils.getBean(IDesformBaseApi.class);
    /**
     * Stays null when no ISignalProcessStartApi bean exists, and the signal step below checks for
     * that before calling it.
     */
    private static ISignalProcessStartApi signalProcessStartApi;

    //写一个非空判断，这个为不为空都不影响正常使用。
    static {
        try {
            // Catching the missing-bean exception here keeps class initialization from failing
            // when the optional module is not deployed.
            signalProcessStartApi = (ISignalProcessStartApi) SpringContextUtils.getBean(ISignalProcessStartApi.class);
        } catch (NoSuchBeanDefinitionException e) {
            // 如果Bean不存在，则设置为null
        }
    }
    private static ActivitiService activitiService= (ActivitiService)SpringContextUtils.getBean(ActivitiService.class);
    @Override
    public void notify(DelegateTask delegateTask) {
        //该任务监听器不适用于首节点 。由 TaskCreatedAutoSubmitListener 监听器处理。
        if(FlowUtil.isStartTask(delegateTask)){
            // 判断是否自动提交
            List histListNode=activitiService.getHistTaskNodeList(delegateTask.getProcessInstanceId());
            // On the start task, an empty history means the task was just created and is left to
            // the auto-submit listener. A non-empty history means the flow came back to the start
            // node, so the data is synced as for any other task.
            if(histListNode==null||histListNode.isEmpty()){
                return;
            }
        }

        String processInstanceId = delegateTask.getProcessInstanceId();
        String bpmDataId=(String) delegateTask.getVariable(ProcessConstants.BPM_DATA_ID);
        String businessKey=(String) delegateTask.getVariable(ProcessConstants.FORM_TABLE_NAME);
        String bpmDesFormCode=(String) delegateTask.getVariable(ProcessConstants.DESFORM_CODE);
        String definitionId = delegateTask.getProcessDefinitionId();
        // Definition ids have the form key:version:id, so "leave:3:1001" yields "leave". An id
        // without a colon is used whole.
        String processKey =  definitionId;
        if(definitionId.contains(":")){
            processKey =  definitionId.substring(0, definitionId.indexOf(":"));
        }

        Map dataForm = new HashMap<>();
        DesignFormDataVo oldFormDataVo = new DesignFormDataVo();
        // If none of the three branches matches, dataForm stays empty and the method returns just
        // below, before the title and signal steps.
        if("EXT_ACT_DESIGN_FLOW_DATA".equals(businessKey)){
            ExtActDesignFlowData extActDesignFlowData = extActDesignFlowDataMapper.selectById(bpmDataId);
            DesignFormDataVo designFormDataVo = desformBaseApi.getDataById(extActDesignFlowData.getDesformCode(),extActDesignFlowData.getDesformDataId());
            dataForm = designFormDataVo.getDesformData();
            // The JSON round trip gives an independent copy. Writing old values into it at the
            // loop below neither alters dataForm nor disturbs the iteration over it.
            oldFormDataVo = JSON.parseObject(JSON.toJSONString(designFormDataVo),DesignFormDataVo.class);
        }else if(!"EXT_ACT_DESIGN_FLOW_DATA".equals(businessKey)&&oConvertUtils.isNotEmpty(bpmDesFormCode)){
            //低代码表单发起流程
            DesignFormDataVo designFormDataVo = desformBaseApi.getTranslateDataById(bpmDesFormCode,bpmDataId);
            dataForm = designFormDataVo.getDesformData();
            oldFormDataVo = JSON.parseObject(JSON.toJSONString(designFormDataVo),DesignFormDataVo.class);
        }else if(oConvertUtils.isNotEmpty(businessKey)&&oConvertUtils.isNotEmpty(bpmDataId)){
            //走onl表单查询数据
            dataForm = extActProcessService.getDataById(businessKey, bpmDataId);
        }
         // Null or empty form data ends the listener, so the title is not recomputed and no signal
         // is sent.
         if(dataForm == null || dataForm.isEmpty()) return;

        for(Object obj : dataForm.entrySet()){
            Map.Entry entry = (Map.Entry) obj;
            Object mapKey = entry.getKey();
            Object mapValue = entry.getValue();
            if(oldFormDataVo!=null&&oldFormDataVo.getDesformData()!=null){
                // The current variable is stored into the copy before it is overwritten, so the
                // copy ends up holding the prior values. Example: a variable amount=100 with form
                // value 200 gives 100 in the copy and 200 in the variable.
                oldFormDataVo.getDesformData().put((String) mapKey,delegateTask.getVariable((String) mapKey));
            }

            log.info(" 同步更变流程变量 execution.setVariable => "+mapKey+":"+mapValue);
            delegateTask.setVariable((String)mapKey, mapValue);
        }

        try{
            log.info("开始处理更新流程变量 bpm_biz_title");
            // The title expression is found by process key and resolved against the fresh form
            // data. Any failure is only logged, so the signal step still runs.
            String titleExp = extActProcessService.getTitleExpByProcessDefId(processKey);
            if(oConvertUtils.isNotEmpty(titleExp)){
                String resultTitle = FlowUtil.resolveExpression(dataForm,titleExp);
                // 更新流程变量 bpm_biz_title
                delegateTask.setVariable("bpm_biz_title", resultTitle);
                log.info("流程变量 bpm_biz_title 已更新为: {}", resultTitle);
            }
        }catch (Exception e){
            log.error("更新流程变量 bpm_biz_title 失败", e);
        }
        try{
            if(oConvertUtils.isNotEmpty(bpmDesFormCode)){
                ExtActProcess extActProcess = extActProcessService.getExtActProcessByKey(processKey);
                // A signal is sent only for low-code form data whose process is configured to
                // trigger others ("1"). It passes action "update" and the copy with the old
                // values.
                if(extActProcess!=null&&"1".equals(extActProcess.getTriggerOtherProcess())){
                    String action = "update";
                    if(signalProcessStartApi==null){
                        log.warn("低代码模式无简流模块，不支持触发流程信号！");
                    }else{
                        signalProcessStartApi.signalStartProcess(action,bpmDataId,oldFormDataVo, bpmDesFormCode,null);
                    }
                }
            }
        }catch (NoSuchBeanDefinitionException e){
            // Covers the optional bean being missing at call time, and logs it as a warning rather
            // than failing the task.
            log.warn("低代码模式无简流模块，不支持触发流程信号！");
        }
    }
}
