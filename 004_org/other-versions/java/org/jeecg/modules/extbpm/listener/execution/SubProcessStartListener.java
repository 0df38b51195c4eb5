/*
 * Copies title, table name, business key and BPM_DES_DATA_ID from the main process instance into
 * the sub-process execution that fires this listener. It does nothing when MAIN_PROCESS_ID is
 * empty, and it never copies URLs. Every value read from the main instance goes through
 * oConvertUtils.getString, so casts are avoided. The updateBusinessKey call at the end always
 * applies the main instance's business key, even when a DATA_ID has overridden the BUSINESS_KEY
 * variable.
 */
package org.jeecg.modules.extbpm.listener.execution;

import lombok.extern.slf4j.Slf4j;

import org.flowable.engine.RuntimeService;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.ExecutionListener;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.common.ProcessConstants;

@Slf4j
public class SubProcessStartListener implements ExecutionListener {

    private static final long serialVersionUID = 1L;

    @Override
    public void notify(DelegateExecution execution) {
        RuntimeService runtimeService = SpringContextUtils.getBean(RuntimeService.class);
        // Reading the id through getString tolerates a missing or non-String variable, which the
        // empty check below then filters out.
        String mainProcessId = oConvertUtils.getString(execution.getVariable(ProcessConstants.MAIN_PROCESS_ID));
        log.info("------------主流程的ID--------------["+mainProcessId+"]");
        if(oConvertUtils.isNotEmpty(mainProcessId)){
            String bizTitle = oConvertUtils.getString(runtimeService.getVariable(mainProcessId, ProcessConstants.BIZ_TITLE));
            String businessKey = oConvertUtils.getString(runtimeService.getVariable(mainProcessId, ProcessConstants.BUSINESS_KEY));
            String BPM_DES_DATA_ID =  oConvertUtils.getString(runtimeService.getVariable(mainProcessId, ProcessConstants.BPM_DES_DATA_ID));
            execution.setVariable(ProcessConstants.BIZ_TITLE, bizTitle);
            String tableName = oConvertUtils.getString(runtimeService.getVariable(mainProcessId, ProcessConstants.TABLE_NAME));
            execution.setVariable(ProcessConstants.TABLE_NAME, tableName);

            //判断 子流程是否有传入 的数据ID，如果有，优先以数据ID为主
            if(execution.hasVariable(ProcessConstants.DATA_ID)){
                // hasVariable only tests that the variable exists, so a DATA_ID set to null or ""
                // still replaces BUSINESS_KEY here.
                log.info("----------传入子流程的，数据ID--------------[ "+ execution.getVariable(ProcessConstants.DATA_ID)+"]");
                execution.setVariable(ProcessConstants.BUSINESS_KEY, execution.getVariable(ProcessConstants.DATA_ID));
                //更新来源数据ID
                if(oConvertUtils.isNotEmpty(BPM_DES_DATA_ID)){
                    // The source data id follows DATA_ID only if the main instance carried a
                    // non-empty BPM_DES_DATA_ID.
                    execution.setVariable(ProcessConstants.BPM_DES_DATA_ID, execution.getVariable(ProcessConstants.DATA_ID));
                }
            }else {
                // This is the fallback when DATA_ID is absent; getString may yield an empty value
                // if the main instance has no business key.
                execution.setVariable(ProcessConstants.BUSINESS_KEY, businessKey);
                //设置来源数据ID
                if(oConvertUtils.isNotEmpty(BPM_DES_DATA_ID)){
                    execution.setVariable(ProcessConstants.BPM_DES_DATA_ID, BPM_DES_DATA_ID);
                }
            }
            //用父流程businessKey更新当前流程实例的businessKey
            runtimeService.updateBusinessKey(execution.getProcessInstanceId(), businessKey);
        }
    }
}
