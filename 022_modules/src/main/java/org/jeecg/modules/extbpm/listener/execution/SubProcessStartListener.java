/*
 * Copies context from the main process instance into a starting sub-process: its title, table
 * name, data id and, when the main instance has one, its designer data id. It then sets the
 * sub-instance's business key to the main data id. Values are read through oConvertUtils.getString
 * rather than cast.
 */
package org.jeecg.modules.extbpm.listener.execution;

import lombok.extern.slf4j.Slf4j;

import org.flowable.engine.RuntimeService;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.ExecutionListener;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.common.ProcessConstants;

/**
 * <p> 子流程数据业务数据id的监听器。 </p>
 */
@Slf4j
public class SubProcessStartListener implements ExecutionListener {

    private static final long serialVersionUID = 1L;
    @Override
    public void notify(DelegateExecution execution) {
        RuntimeService runtimeService = SpringContextUtils.getBean(RuntimeService.class);
        String mainProcessId = oConvertUtils.getString(execution.getVariable(ProcessConstants.MAIN_PROCESS_ID));
        log.info("------------" + "主流程的ID" + "--------------[" + mainProcessId + "]");
        // Without a main process id nothing is copied and the business key is left unchanged.
        if(oConvertUtils.isNotEmpty(mainProcessId)){
            String bizTitle = oConvertUtils.getString(runtimeService.getVariable(mainProcessId, ProcessConstants.BIZ_TITLE));
            String businessKey = oConvertUtils.getString(runtimeService.getVariable(mainProcessId, ProcessConstants.DATA_ID));
            String BPM_DES_DATA_ID = oConvertUtils.getString(runtimeService.getVariable(mainProcessId, ProcessConstants.DES_DATA_ID));
            execution.setVariable(ProcessConstants.BIZ_TITLE,bizTitle);
            String tableName = oConvertUtils.getString(runtimeService.getVariable(mainProcessId, ProcessConstants.TABLE_NAME));
            execution.setVariable(ProcessConstants.TABLE_NAME, tableName);
            //当子流程传入了业务数据ID时，使用传入的变量
            if(execution.hasVariable(ProcessConstants.SUB_DATA_ID)){
                log.info("----------" + "传入子流程的，数据ID" + "--------------[ " + execution.getVariable(ProcessConstants.SUB_DATA_ID) + "]");
                execution.setVariable(ProcessConstants.DATA_ID,execution.getVariable(ProcessConstants.SUB_DATA_ID));
                //主流程有表单设计器数据ID时，同样使用传入的数据ID
                if(oConvertUtils.isNotEmpty(BPM_DES_DATA_ID)){
                	execution.setVariable(ProcessConstants.DES_DATA_ID,execution.getVariable(ProcessConstants.SUB_DATA_ID));
                }
            }else{
                execution.setVariable(ProcessConstants.DATA_ID, businessKey);
                if (oConvertUtils.isNotEmpty(BPM_DES_DATA_ID)) {
                    execution.setVariable(ProcessConstants.DES_DATA_ID,BPM_DES_DATA_ID);
                }
            }
            // The business key uses the main data id whichever DATA_ID was chosen above.
            runtimeService.updateBusinessKey(execution.getProcessInstanceId(), businessKey);
        }
    }
}
