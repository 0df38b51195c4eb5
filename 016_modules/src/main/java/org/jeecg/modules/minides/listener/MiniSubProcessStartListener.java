/*
 * Acts as a Flowable execution listener that copies context from a main process into the current
 * process instance. When JG_SUB_MAIN_PROCESS_ID is set, notify copies the title, sets BPM_DATA_ID
 * from handleDataId or from the main process, then reads this process's 'start' node config. From
 * that config it sets the form key, computes configured variables through getValue and copies
 * data-source ids into 'flow:task:get_data:<instance>:<node>' variables. getValue and
 * getVariableValue read the executionId and processInstanceId fields that notify stores first. The
 * instance's business key ends up as the chosen data id.
 */
package org.jeecg.modules.minides.listener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.ExecutionListener;
import org.flowable.engine.impl.persistence.entity.ExecutionEntity;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.common.WorkFlowGlobals;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNodeDeployment;
import org.jeecg.modules.extbpm.service.ProcessUtils;
import org.jeecg.modules.minides.enums.FormTableTypeEnums;
import org.jeecg.modules.minides.enums.SubProcessGetDataTypeEnums;
import org.jeecg.modules.minides.enums.SystemVariableEnums;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 子流程自定义逻辑监听⚡⚡⚡⚡
 * @describe：设置流程中的变量，传递数据，以便在其他地方使用所需的关键数据。这个函数在流程实例启动时执行，
 * 初始化一些全局变量，并在特定条件下更新这些变量，最后更新流程实例的业务键。
 *
 */
@Slf4j
public class MiniSubProcessStartListener implements ExecutionListener {
	
	private static final long serialVersionUID = 1L;
	/**
	 * 注入工作流 服务等
	 */
	private ProcessUtils processUtils;
	/**
	 * Collaborators are resolved from the Spring context on the first notify and kept in these
	 * fields.
	 */
	private RedisUtil redisUtil;
	private RuntimeService runtimeService;
	
	/**
	 * Set at the start of each notify and read by getValue and getVariableValue; they hold the
	 * execution most recently handled by this instance.
	 */
	private String executionId;
	private String processInstanceId;

	/**
	 * If field injection leaves this null, notify looks it up in the context instead.
	 */
	@Autowired
	private IDesignFormDataService designFormDataService;

	@Override
	public void notify(DelegateExecution execution) {
		ExecutionEntity executionEntity = (ExecutionEntity) execution;
		// 获取 processUtils 实例
		if(runtimeService == null){
			this.runtimeService = SpringContextUtils.getBean(RuntimeService .class);
		}
		if(processUtils == null){
			this.processUtils = (ProcessUtils) SpringContextUtils.getBean("processUtils") ;
		}
		if (redisUtil == null) {
			this.redisUtil = (RedisUtil) SpringContextUtils.getBean("redisUtil");
		}
		if (designFormDataService == null) {
			this.designFormDataService = SpringContextUtils.getBean(IDesignFormDataService.class);
		}
		//执行id
		this.executionId = execution.getId();
		//流程实例id
		this.processInstanceId = execution.getProcessInstanceId();

		//*************************获取流程相关数据******************************************************************
		// 从流程变量中获取主流程实例ID
		String mainProcessId = oConvertUtils.getString(execution.getVariable(WorkFlowGlobals.JG_SUB_MAIN_PROCESS_ID));
		log.info("------------主流程的ID--------------["+mainProcessId+"]");
		// Without a main process id, no variable is set and the business key is not updated.
		if(oConvertUtils.isNotEmpty(mainProcessId)){
			//获取主流程的标题
			String bizTitle = oConvertUtils.getString(runtimeService.getVariable(mainProcessId, WorkFlowGlobals.BPM_BIZ_TITLE));
			// 流程实例id
			String processInstanceId = executionEntity.getProcessInstanceId();
			// inHandleDataId becomes both BPM_DATA_ID and, at the end, the instance's business
			// key.
			String inHandleDataId  = null;
			execution.setVariable(WorkFlowGlobals.BPM_BIZ_TITLE, bizTitle);

			execution.setVariable(WorkFlowGlobals.APPLY_USER_ID, runtimeService.getVariable(mainProcessId, WorkFlowGlobals.BPM_DATA_ID));

			// A non-empty handleDataId passed in takes priority; otherwise the main process's
			// BPM_DATA_ID is inherited. getValue's 'table' case looks BPM_DATA_ID up, so it must
			// be set before the variable loop below.
			if(execution.hasVariable("handleDataId") && oConvertUtils.isNotEmpty(execution.getVariable("handleDataId"))){
				// 传入子流程的，数据ID
				inHandleDataId = oConvertUtils.getString(execution.getVariable("handleDataId"));
				log.info("----------传入子流程的，数据ID--------------["+inHandleDataId+"]");
				execution.setVariable(WorkFlowGlobals.BPM_DATA_ID, inHandleDataId);
			}else{
				// 获取主流程的数据ID
				inHandleDataId = oConvertUtils.getString(runtimeService.getVariable(mainProcessId, WorkFlowGlobals.BPM_DATA_ID));
				execution.setVariable(WorkFlowGlobals.BPM_DATA_ID, inHandleDataId);
			}

			//*************************获取数据******************************************************************
			// 子流程的流程定义key
			String processDefinitionKey = executionEntity.getProcessDefinitionKey();
			//获取流程
			ExtActProcess extActProcess = processUtils.getExtActProcessByProcessKey(processDefinitionKey);
			// The configuration comes from this process's own 'start' node deployment.
			ExtActProcessNodeDeployment extActProcessNode = processUtils.getExtActProcessNodeDeployment(extActProcess.getId(),"start");
			if (ObjectUtils.isNotEmpty(extActProcessNode)){
				//获取子流程动态字段配置
				String nodeConfig = extActProcessNode.getNodeConfigJson();
				//转化成json对象
				JSONObject childAttr = JSON.parseObject(nodeConfig);
				// A null or empty config skips the form key, the variables and the data sources,
				// but the business key is still updated. Each variableList entry becomes a
				// variable named by 'field' with the value from getValue, and a later entry with
				// the same field overwrites an earlier one.
				if (ObjectUtils.isNotEmpty(childAttr)){
					// 取数配置
					JSONObject subFormTableObject = childAttr.getJSONObject("subFormTableObject");
					// Without subFormTableObject, the source node id and form code are null, so
					// BPM_FORM_KEY is set to null.
					String formTableSourceTaskId = subFormTableObject == null ? null : subFormTableObject.getString("nodeId");
					// 1、获取子流程表单编码
					String formTableCode = subFormTableObject == null ? null : subFormTableObject.getString("formTableCode");
					//设置子流程绑定的表单code
					execution.setVariable(WorkFlowGlobals.BPM_FORM_KEY, formTableCode);

					// 2. 设置子流程的业务变量数据
					String variableList = childAttr.getString("variableList");
					//判断是否有业务变量配置
					if(ObjectUtils.isNotEmpty(variableList)){
						//获取变量列表
						JSONArray jsonArray = JSONArray.parseArray(variableList);
						//遍历变量列表
						for (Object object : jsonArray) {
							// 遍历的对象转换成json对象
							JSONObject jsonObject = (JSONObject) object;
							//获取变量字段
							String field = jsonObject.getString("field");
							//获取值
							Object value = getValue(jsonObject);
							//设置变量到工作流引擎中。
							execution.setVariable(field, value);
						}
					}

					// 3、取数配置
					if(ObjectUtils.isNotEmpty(subFormTableObject)){
						// nodeTypeMain selects where the data id comes from. Each matched type
						// stores the id under 'flow:task:get_data:<this instance>:<nodeId>', the
						// same key format getValue reads for 'search' sources.
						String nodeType = subFormTableObject.getString("nodeTypeMain");
						//根流程实例ID，在整个流程树中，这些子流程都属于同一个根流程实例
						String rootProcessInstanceId = executionEntity.getRootProcessInstanceId();
						// =============用户选择表单数据=====start============
						if(SubProcessGetDataTypeEnums.search.name().equals(nodeType)){
							//之前节点选择表单数据,获取根流程选择的来源ID
							String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}",
									rootProcessInstanceId, formTableSourceTaskId);
							//获取选择数据Id
							String dataId = runtimeService.getVariable(rootProcessInstanceId, formDataSourceKey,String.class);
							// The id chosen in the root process is re-keyed for this instance. For
							// example, root 'R' and node 'N' read 'flow:task:get_data:R:N' and
							// write 'flow:task:get_data:S:N' for instance 'S'.
							String subFormDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}",
									processInstanceId, formTableSourceTaskId);
							executionEntity.setVariable(subFormDataSourceKey, dataId);
						}
						// =============用户选择表单数据=====end============
						// ==================获取流程中发起的数据==========start==============
						if(SubProcessGetDataTypeEnums.getMoreUserDeptRole.name().equals(nodeType)){
							//获取创建的主数据ID
							String handleDataId = runtimeService.getVariable(processInstanceId, "handleDataId", String.class);
							// This type and getMore both copy this instance's own handleDataId
							// variable under the same key.
							String subFormDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}",
									processInstanceId, formTableSourceTaskId);
							executionEntity.setVariable(subFormDataSourceKey, handleDataId);
						}
						// ==================获取流程中发起的数据==========end==============
						// ==================获取流程中填写-数据==========start================
						if(SubProcessGetDataTypeEnums.getMore.name().equals(nodeType)){
							// 配置创建的数据 getDataType
							Integer getDataType = subFormTableObject.getInteger("getDataType");
							//获取创建的主数据ID
							String handleDataId = runtimeService.getVariable(processInstanceId, "handleDataId", String.class);
							String subFormDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}",
									processInstanceId, formTableSourceTaskId);
							executionEntity.setVariable(subFormDataSourceKey, handleDataId);
						}
						// ==================获取流程中填写-数据==========end================
					}
				}
			}
			//更新子流程实例的业务键为【inHandleDataId】
			runtimeService.updateBusinessKey(processInstanceId, inHandleDataId);
		}
	}


	//获取变量值
	public Object getValue(JSONObject jsonObject){
		// 'system' sources go to getVariableValue. Form sources load a form data record by
		// formTableCode and a data id, then return that record's field named by variableValue. An
		// empty or unknown type, or no record found, returns null.
		String formNodeId = jsonObject.getString("formNodeId");
		String formNodeType = jsonObject.getString("formNodeType");
		String formTableCode = jsonObject.getString("formTableCode");
		String variableValue = jsonObject.getString("variableValue");
		// 系统变量
		if("system".equals(formNodeType)){
			return getVariableValue(jsonObject);
		}
		if(StringUtils.isNotEmpty(formNodeType)){
			DesignFormData designFormData = null;
			// 填写表单
			if(FormTableTypeEnums.table.name().equals(formNodeType)){
				// 'table' uses the current BPM_DATA_ID, while 'search' and 'plus' read the id
				// stored under the get_data or form_data key for formNodeId in this instance.
				String dataId = runtimeService.getVariable(executionId, WorkFlowGlobals.BPM_DATA_ID, String.class);
				designFormData = designFormDataService.getById(formTableCode,dataId);
			}
			// 表单查询
			if(FormTableTypeEnums.search.name().equals(formNodeType)){
				String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}",
						processInstanceId, formNodeId);
				String dataId = runtimeService.getVariable(executionId, formDataSourceKey, String.class);
				designFormData = designFormDataService.getById(formTableCode,dataId);
			}
			// 节点表单数据
			if(FormTableTypeEnums.plus.name().equals(formNodeType)){
				String formDataSourceKey = MessageFormat.format("flow:task:form_data:{0}:{1}",
						processInstanceId, formNodeId);
				String dataId = runtimeService.getVariable(executionId, formDataSourceKey, String.class);
				designFormData = designFormDataService.getById(formTableCode,dataId);
			}
			if(ObjectUtils.isNotEmpty(designFormData)){
				JSONObject sourceJsonObject = designFormData.getDesformData();
				return sourceJsonObject.get(variableValue);
			}
		}
		return null;
	}

	//获取系统变量的值
	private Object getVariableValue(JSONObject jsonObject) {
		// Unmatched names return the empty string. 'second' gives whole epoch seconds by integer
		// division (12345 ms gives 12), 'millisecond' the raw milliseconds as a Long, and
		// 'executeId' the execution id that notify stored.
		Object result = "";
		String variableValue = jsonObject.getString("variableValue");
		if(variableValue.equals(SystemVariableEnums.nowDate.name())){
			result = DateUtils.formatDate(DateUtils.getDate(),"yyyy-MM-dd");
		}
		if(variableValue.equals(SystemVariableEnums.nowTime.name())){
			result = DateUtils.formatDate(DateUtils.getDate(),"yyyy-MM-dd HH:mm:ss");
		}
		if(variableValue.equals(SystemVariableEnums.second.name())){
			result = DateUtils.getDate().getTime() / 1000;
		}
		if(variableValue.equals(SystemVariableEnums.millisecond.name())){
			result = System.currentTimeMillis();
		}
		if(variableValue.equals(SystemVariableEnums.executeId.name())){
			result = executionId;
		}
        return result;
	}


}
