/*
 * Prepares a starting sub-process from the main instance named by MAIN_PROCESS_ID. It copies the
 * main instance's title and table name. It also copies the main desktop and mobile form URLs when
 * the sub-process has no form URL of its own. DATA_ID takes SUB_DATA_ID when that variable is
 * non-empty, otherwise the main data id. The designer data id follows the same choice, but only
 * when the main instance has one. The sub-instance's business key is always set to the main data
 * id.
 */
package org.jeecg.modules.extbpm.listener.execution;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.ExecutionListener;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.common.ProcessConstants;

/**
 * <p> 子流程HQ的监听器。 </p>
 */
@Slf4j
public class SubProcessHqStartListener implements ExecutionListener {

    private static final long serialVersionUID = 1L;

    @Override
    public void notify(DelegateExecution execution) {
    	RuntimeService runtimeService = SpringContextUtils.getBean(RuntimeService.class);
        String mainProcessId = (String) execution.getVariable(ProcessConstants.MAIN_PROCESS_ID);
        String url = (String)execution.getVariable(ProcessConstants.FORM_URL) ;


        // Each runtimeService.getVariable call reads the main instance's variables by this id. The
        // (String) casts throw ClassCastException if a value is not a String, for example a
        // numeric data id.
        String bizTitle = (String) runtimeService.getVariable(mainProcessId, ProcessConstants.BIZ_TITLE);

        if(StringUtils.isEmpty(url)){
            //子流程未设置url地址时，使用主流程的表单地址
            url = (String)runtimeService.getVariable(mainProcessId,ProcessConstants.FORM_URL);
            String mobileUrl = (String)runtimeService.getVariable(mainProcessId,ProcessConstants.FORM_URL_MOBILE);
            execution.setVariable(ProcessConstants.FORM_URL, url);
            execution.setVariable(ProcessConstants.FORM_URL_MOBILE, mobileUrl);
        }
        execution.setVariable(ProcessConstants.BIZ_TITLE, bizTitle);

        String businessKey = (String) runtimeService.getVariable(mainProcessId, ProcessConstants.DATA_ID);
        String BPM_DES_DATA_ID = oConvertUtils.getString(runtimeService.getVariable(mainProcessId, ProcessConstants.DES_DATA_ID));
        String tableName = (String) runtimeService.getVariable(mainProcessId, ProcessConstants.TABLE_NAME);
        execution.setVariable(ProcessConstants.TABLE_NAME, tableName);
        //当子流程传入的业务数据ID不为空时，使用传入的变量
        log.info("----------"+"传入子流程的数据ID"+"--------------: "+execution.getVariable(ProcessConstants.SUB_DATA_ID));
        // Here an empty SUB_DATA_ID counts as absent. SubProcessStartListener instead only checks
        // that the variable exists.
        if(oConvertUtils.isNotEmpty(execution.getVariable(ProcessConstants.SUB_DATA_ID))){
            execution.setVariable(ProcessConstants.DATA_ID,execution.getVariable(ProcessConstants.SUB_DATA_ID));
            //主流程有表单设计器数据ID时，同样使用传入的数据ID
            if(oConvertUtils.isNotEmpty(BPM_DES_DATA_ID)){
            	execution.setVariable(ProcessConstants.DES_DATA_ID,execution.getVariable(ProcessConstants.SUB_DATA_ID));
            }
        }else{
        	execution.setVariable(ProcessConstants.DATA_ID, businessKey);
            if (oConvertUtils.isNotEmpty(BPM_DES_DATA_ID)) {
            	execution.setVariable(ProcessConstants.DES_DATA_ID, BPM_DES_DATA_ID);
            }
        }
        // The business key stays the main data id even when SUB_DATA_ID has replaced DATA_ID.
        runtimeService.updateBusinessKey(execution.getProcessInstanceId(), businessKey);
    }
}
