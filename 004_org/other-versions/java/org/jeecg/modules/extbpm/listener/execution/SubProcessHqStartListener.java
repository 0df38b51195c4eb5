/*
 * Copies context from a main process instance into the sub-process execution that fires this
 * listener. The main instance's id is read from the execution's MAIN_PROCESS_ID variable, and
 * every value is then fetched from it through Flowable's RuntimeService. The title, table name,
 * business key and BPM_DES_DATA_ID are copied over. URL and mobile URL are copied only when the
 * execution has no URL of its own. A non-empty DATA_ID on the execution takes the place of the
 * business key variable.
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
 * 子流程启动监听器，从主流程复制标题、地址、表名和业务数据ID到子流程
 */
@Slf4j
public class SubProcessHqStartListener implements ExecutionListener {

    private static final long serialVersionUID = 1L;

    @Override
    public void notify(DelegateExecution execution) {
        // 获取流程引擎服务
        RuntimeService runtimeService = SpringContextUtils.getBean(RuntimeService.class);
        
        // The cast requires a String, and this value is used as the execution id for every
        // RuntimeService lookup below.
        String mainProcessId = (String)execution.getVariable(ProcessConstants.MAIN_PROCESS_ID);
        String url = (String)execution.getVariable(ProcessConstants.URL);

        //主流程标题
        String bizTitle = (String)runtimeService.getVariable(mainProcessId, ProcessConstants.BIZ_TITLE);
        //子流程未设置地址时沿用主流程地址
        if(StringUtils.isEmpty(url)){
            //主流程url
            url = (String)runtimeService.getVariable(mainProcessId, ProcessConstants.URL);
            //主流程移动端url
            String mobileUrl = (String)runtimeService.getVariable(mainProcessId, ProcessConstants.MOBILE_URL);
            //设置子流程url
            execution.setVariable(ProcessConstants.URL, url);
            //设置子流程移动端url
            execution.setVariable(ProcessConstants.MOBILE_URL, mobileUrl);
        }
        //设置子流程标题
        execution.setVariable(ProcessConstants.BIZ_TITLE, bizTitle);
        //获取父流程businessKey
        String businessKey = (String)runtimeService.getVariable(mainProcessId, ProcessConstants.BUSINESS_KEY);
        //获取主流程 业务数据ID
        String BPM_DES_DATA_ID =  oConvertUtils.getString(runtimeService.getVariable(mainProcessId, ProcessConstants.BPM_DES_DATA_ID));
        //获取父流程 表名称
        String tableName = (String)runtimeService.getVariable(mainProcessId, ProcessConstants.TABLE_NAME);
        //设置子流程 表名称
        execution.setVariable(ProcessConstants.TABLE_NAME, tableName);
        log.info("----------传入子流程的数据ID--------------: "+ execution.getVariable(ProcessConstants.DATA_ID));

        //子流程有传入数据ID时以其作为业务主键，否则沿用主流程的业务主键
        if(oConvertUtils.isNotEmpty(execution.getVariable(ProcessConstants.DATA_ID))){
            // Example: DATA_ID "A1" and main business key "K9" give a BUSINESS_KEY variable of
            // "A1". The instance's real business key is still set to "K9" at the end of the
            // method.
            execution.setVariable(ProcessConstants.BUSINESS_KEY, execution.getVariable(ProcessConstants.DATA_ID));
            //更新来源数据ID
            if(oConvertUtils.isNotEmpty(BPM_DES_DATA_ID)){
                // BPM_DES_DATA_ID is rewritten to the DATA_ID only when the main instance had a
                // non-empty one; otherwise it is left unset.
                execution.setVariable(ProcessConstants.BPM_DES_DATA_ID, execution.getVariable(ProcessConstants.DATA_ID));
            }
         }else {
            // Without a DATA_ID, the variable and the instance business key both end up as the
            // main instance's key.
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
