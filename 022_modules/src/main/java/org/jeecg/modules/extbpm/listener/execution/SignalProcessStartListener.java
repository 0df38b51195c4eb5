/*
 * Gathers a started process's business record and passes it to
 * IExtActProcessService.startSignalMutilProcess. notify reads the data id, table name, form type,
 * URLs and user from process variables, then sets the instance's business key to the data id. It
 * finds the ExtActProcess by definition key and the ExtActProcessForm by table name and process
 * id. Record data comes from the form designer API through getJsonDataById, or from the table
 * itself through getDataById. Both drop Clob and Blob values and lower-case the keys. Spring beans
 * are looked up once into static fields that every instance shares.
 */
package org.jeecg.modules.extbpm.listener.execution;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.sql.Blob;
import java.sql.Clob;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import lombok.extern.slf4j.Slf4j;

import org.flowable.engine.RuntimeService;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.ExecutionListener;
import org.flowable.engine.runtime.ProcessInstance;
import org.jeecg.common.desform.api.IDesformBaseApi;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.common.ProcessConstants;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;
import org.jeecg.modules.extbpm.process.mapper.ExtActProcessFormMapper;
import org.jeecg.modules.extbpm.process.mapper.ExtActProcessMapper;
import org.jeecg.modules.extbpm.process.service.IExtActProcessService;

@Slf4j
public class SignalProcessStartListener implements ExecutionListener {
	
	private static final long serialVersionUID = 1L;

	private static ExtActProcessMapper extActProcessMapper;

	private static ExtActProcessFormMapper extActProcessFormMapper;

	private static IDesformBaseApi desformBaseApi;

	private static IExtActProcessService extActProcessService;

	/** 工作流运行时service */
	private static RuntimeService runtimeService;

	static {
		// These lookups run in the static initializer when the class loads, so the Spring context
		// has to be available by then.
		extActProcessMapper = SpringContextUtils.getBean(ExtActProcessMapper.class);
		extActProcessFormMapper = SpringContextUtils.getBean(ExtActProcessFormMapper.class);
		desformBaseApi = SpringContextUtils.getBean(IDesformBaseApi.class);
		extActProcessService = SpringContextUtils.getBean(IExtActProcessService.class);
		runtimeService = SpringContextUtils.getBean(RuntimeService.class);
	}

	@Override
	public void notify(DelegateExecution execution) {
		log.info("SignalProcessStartListener notify start ...");
		String id = oConvertUtils.getString(execution.getVariable(ProcessConstants.DATA_ID));
        String tableName = oConvertUtils.getString(execution.getVariable(ProcessConstants.TABLE_NAME));
        String bpmFormType = oConvertUtils.getString(execution.getVariable(ProcessConstants.FORM_TYPE));
        String formUrl = oConvertUtils.getString(execution.getVariable(ProcessConstants.FORM_URL));
		String formUrlMobile = oConvertUtils.getString(execution.getVariable(ProcessConstants.FORM_URL_MOBILE));
        String username = oConvertUtils.getString(execution.getVariable(ProcessConstants.USERNAME));
        String processInstanceId = execution.getProcessInstanceId();
        // The business key is set to the data id before the process and form lookups run.
        runtimeService.updateBusinessKey(processInstanceId,id);
		String processDefinitionKey = null;
		String processDefinitionName = null;
		log.info("data id = {}", id);
		log.info("tableName = {}", tableName);
		log.info("bpmFormType = {}", bpmFormType);
		log.info("processInstanceId = {}", processInstanceId);
		try{
			// The cast expects the execution to be the process instance itself. If it fails, the
			// exception is printed, key and name stay null, and the process lookup below runs with
			// a null key.
			ProcessInstance processInstance = (ProcessInstance) execution;
			processDefinitionKey = processInstance.getProcessDefinitionKey(); 
			processDefinitionName = processInstance.getProcessDefinitionName();
			log.info("getProcessDefinitionKey = {}", processDefinitionKey);
			log.info("getProcessDefinitionName = {}", processDefinitionName);
		}catch(Exception e){
			e.printStackTrace();
		}
		LambdaQueryWrapper<ExtActProcess> queryWrapper = new LambdaQueryWrapper<>();
    	queryWrapper.eq(ExtActProcess::getProcessKey, processDefinitionKey);
    	// selectOne expects at most one process per key. extActProcess is dereferenced right away,
    	// so the key must match a row.
    	ExtActProcess extActProcess = this.extActProcessMapper.selectOne(queryWrapper);
		log.info("process Des Id = {}", extActProcess.getId());
		ExtActProcessForm extActProcessForm = null;
		LambdaQueryWrapper<ExtActProcessForm> extActProcessFormQueryWrapper = new LambdaQueryWrapper<>();
    	extActProcessFormQueryWrapper.eq(ExtActProcessForm::getFormTableName, tableName);
    	extActProcessFormQueryWrapper.eq(ExtActProcessForm::getProcessId, extActProcess.getId());
    	// The form binding needs both the table name and the process id to match. It may be null
    	// and is passed on as it is.
    	extActProcessForm = this.extActProcessFormMapper.selectOne(extActProcessFormQueryWrapper);
		Map dataForm = null;
		// For designer forms the table name serves as the form code. The id and form code are also
		// stored under the designer keys.
		if(ProcessConstants.FORM_TYPE_DESFORM.equals(bpmFormType)){
			dataForm = getJsonDataById(tableName, id, execution);
			
			dataForm.put(ProcessConstants.DES_DATA_ID, id);
			dataForm.put(ProcessConstants.DES_FORM_CODE,tableName);
		}else{
			dataForm = getDataById(tableName, id);
			
		}
		if(dataForm == null){
			dataForm = new HashMap<>();
		}
		// With no username variable, the record's create_by column is used. That key is lower-case
		// because both readers lower-case their keys.
		if(oConvertUtils.isEmpty(username)){
			username = oConvertUtils.getString(dataForm!=null?dataForm.get("create_by"):null);
		}
        log.info("获取登录人： {}", username);
        dataForm.put(ProcessConstants.DATA_ID,id);
		dataForm.put(ProcessConstants.FORM_URL,formUrl);
		// An empty mobile URL falls back to the desktop form URL.
		if(oConvertUtils.isNotEmpty(formUrlMobile)){
			dataForm.put(ProcessConstants.FORM_URL_MOBILE,formUrlMobile);
		}else{
			dataForm.put(ProcessConstants.FORM_URL_MOBILE,formUrl);
		}
        // These puts come after the record's columns, so they overwrite any column with the same
        // key.
        dataForm.put(ProcessConstants.TABLE_NAME,tableName);

        extActProcessService.startSignalMutilProcess(username,id, dataForm, extActProcessForm, execution);
	}
	
	/**
	 * 根据主表和主键id读取表单HTML的表单数据
	 * @param desFormCode
	 * @param id
	 * @param execution
	 * @return
	 */
	public Map<String,Object> getJsonDataById(String desFormCode,String id,DelegateExecution execution){
		Map result = new HashMap<>();
		// Reads translated designer data for this form code and id. If it is missing, the
		// BPM_DELETE_DATA process variable, when non-empty, is converted into the same view object
		// instead.
		DesignFormDataVo designFormDataVo = desformBaseApi.getTranslateDataById(desFormCode,id);
		if(designFormDataVo==null || designFormDataVo.getDesformData()==null){
			JSONObject bpmDeleteData = execution.getVariable("BPM_DELETE_DATA", JSONObject.class);
			//表单数据不存在时，取流程变量中保存的数据
			if(oConvertUtils.isNotEmpty(bpmDeleteData)){
				designFormDataVo = JSONObject.toJavaObject(bpmDeleteData, DesignFormDataVo.class);
			}
		}
		// Keys differing only by case collapse into one entry, and the entry iterated last wins.
		// With no data from either source, the map holds only "id".
		if(designFormDataVo!=null && designFormDataVo.getDesformData()!=null){
			Iterator<Entry<String, Object>> it = designFormDataVo.getDesformData().entrySet().iterator();
			Map.Entry<String, Object> entry;
			while (it.hasNext()) {
				entry = (Map.Entry<String, Object>) it.next();
				if(entry.getValue()!=null && (entry.getValue() instanceof Clob || entry.getValue() instanceof Blob)){
				   continue;//跳过clob和blob类型的值
				}
				result.put(entry.getKey().toLowerCase(), entry.getValue());
			}
		}else{
			result.put("id", id);
		}
		return result;
	}

	/**
	 * 根据主表和主键id读取原表数据
	 *
	 * @param tableName
	 * @param id
	 * @return
	 */
	public Map<String, Object> getDataById(String tableName, String id) {
		Map result = new HashMap<>();
		// The returned map is iterated at once, so the mapper has to return a non-null map for
		// this table and id.
		Map data = this.extActProcessMapper.getDataById(tableName, id);
		Iterator<Entry<String, Object>> it = data.entrySet().iterator();
		Map.Entry<String, Object> entry;
		while (it.hasNext()) {
			entry = (Map.Entry<String, Object>) it.next();
			// Same filtering as getJsonDataById: Clob and Blob values are skipped and keys are
			// lower-cased, so a column ID becomes id.
			if (entry.getValue() != null && (entry.getValue() instanceof Clob || entry.getValue() instanceof Blob)) {
				continue;// 跳过clob和blob类型的值
			}
			result.put(entry.getKey().toLowerCase(), entry.getValue());
		}
		return result;
	}

}
