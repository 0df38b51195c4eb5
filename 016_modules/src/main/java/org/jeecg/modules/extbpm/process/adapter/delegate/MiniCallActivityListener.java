/*
 * Runs when a call activity starts and turns the node's configured variable list into execution
 * variables named "MI_LOCAL_" plus the field name. notify fetches missing Spring services, reads
 * the process key, instance and deployment, then looks up the process and node deployment. It
 * parses the node's JSON config into childAttr and computes one value per entry: a literal, a
 * system value, another execution variable, or a form field. Form fields are resolved by
 * getFormFieldValue, which uses getStartDesFormData for start-form records. Both helpers read
 * delegateExecution and processInstanceId, which notify sets first, so they only work after notify
 * has stored those fields.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.ExecutionListener;
import org.flowable.engine.impl.persistence.entity.ExecutionEntity;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.BranchUtils;
import org.jeecg.modules.extbpm.process.common.WorkFlowGlobals;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNodeDeployment;
import org.jeecg.modules.extbpm.service.ProcessUtils;
import org.jeecg.modules.minides.enums.FormTableTypeEnums;
import org.jeecg.modules.minides.enums.SystemVariableEnums;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.springframework.beans.BeanUtils;

@Slf4j
public class MiniCallActivityListener implements ExecutionListener {
    /**
     * Per-call state that notify fills in and the two helper methods read back; each notify
     * overwrites it with the current execution's values.
     */
    public String processKey;
    public String deploymentId;
    public String activityId;
    public String executeId;
    public ChildAttr childAttr;
    public String processInstanceId;
    public String processId;
    public DelegateExecution delegateExecution;
    public ProcessUtils processUtils;
    public BranchUtils branchUtils;
    /**
     * User lookup service, used only for userEvent form entries.
     */
    private ISysBaseAPI baseApi;
    public IDesignFormDataService designFormDataService;

    @Override
    public void notify(DelegateExecution execution) {
        this.delegateExecution = execution;
        ExecutionEntity executionEntity = (ExecutionEntity) execution;
        // A service is fetched from the Spring context only while its field is still null, so one
        // that is already set is kept and later calls skip the lookup.
        if (processUtils == null) {
            processUtils =(ProcessUtils) SpringContextUtils.getBean("processUtils");
        }
        if (branchUtils == null) {
            branchUtils =(BranchUtils) SpringContextUtils.getBean("branchUtils");
        }
        if (designFormDataService == null) {
            this.designFormDataService = SpringContextUtils.getBean(IDesignFormDataService.class);
        }
        if(baseApi == null){
            this.baseApi = SpringContextUtils.getBean(ISysBaseAPI.class);
        }
        this.processKey =  executionEntity.getProcessDefinitionKey();
        this.processInstanceId = execution.getProcessInstanceId();
        this.deploymentId =  executionEntity.getDeploymentId();
        log.info("子流程启动监听: processKey：{}，processInstanceId：{}，deploymentId：{}", processKey, processInstanceId, deploymentId);
        // With no process registered under this key, nothing else happens and no MI_LOCAL_
        // variable is written.
        ExtActProcess extActProcess = processUtils.getExtActProcessByProcessKey(processKey);
        if(ObjectUtils.isNotEmpty(extActProcess)){
            processId = extActProcess.getId();
            activityId = executionEntity.getActivityId();
            log.info("子流程启动监听: processId：{}, activityId：{}", processId, activityId);
            ExtActProcessNodeDeployment extActProcessNode = processUtils.getExtActProcessNodeDeployment(processId, deploymentId, activityId);
            // 获取主流程id
            if(oConvertUtils.isEmpty(executionEntity.getVariable(WorkFlowGlobals.JG_LOCAL_PROCESS_ID))){
                // This runs only when JG_LOCAL_PROCESS_ID is empty, so a value the execution can
                // already see is kept, and the current instance id fills it only the first time.
                executionEntity.setVariable(WorkFlowGlobals.JG_LOCAL_PROCESS_ID, execution.getProcessInstanceId());
            }
            if(ObjectUtils.isNotEmpty(extActProcessNode)){
                String nodeConfig = extActProcessNode.getNodeConfigJson();
                if(StringUtils.isNotEmpty(nodeConfig)){
                    // The config is parsed only when it is non-empty; each variableList entry
                    // carries the target field name under "field" and its source under "val".
                    this.childAttr = JSON.parseObject(nodeConfig, ChildAttr.class);
                    // 表单变量
                    JSONArray variableList = childAttr.getVariableList();
                    if(ObjectUtils.isNotEmpty(variableList)){
                        for (Object next : variableList) {
                            // Every list element must be a JSON object, or this cast throws.
                            JSONObject jsonObject = (JSONObject) next;
                            String fieldName = jsonObject.getString("field");
                            String fieldType = jsonObject.getString("fieldType");
                            Object obj = jsonObject.get("val");
                            // 默认直接使用配置的值
                            Object fieldValue = obj;
                            // A plain "val" such as a string or number is stored unchanged; an
                            // object without formNodeType is also stored as the object itself.
                            if(obj instanceof JSONObject){
                                JSONObject kyyObject = (JSONObject) obj;
                                // formNodeType:table、search、userEvent、getUserDeptRole、system；variableValue
                                String formNodeType = kyyObject.getString("formNodeType");
                                if(StringUtils.isNotEmpty(formNodeType)){
                                    // 系统变量取值
                                    if(formNodeType.equals("system")){
                                        // System entries are expected to carry variableValue
                                        // naming one SystemVariableEnums constant; if no name
                                        // matches, fieldValue stays the raw config object.
                                        String variableValue = kyyObject.getString("variableValue");
                                        if(variableValue.equals(SystemVariableEnums.nowDate.name())){
                                            fieldValue = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd");
                                        }
                                        if(variableValue.equals(SystemVariableEnums.nowTime.name())){
                                            fieldValue = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd HH:mm:ss");
                                        }
                                        if(variableValue.equals(SystemVariableEnums.second.name())){
                                            // Whole seconds, using integer division: 5500 ms gives
                                            // 5.
                                            fieldValue = DateUtils.getDate().getTime() / 1000;
                                        }
                                        if(variableValue.equals(SystemVariableEnums.millisecond.name())){
                                            fieldValue = System.currentTimeMillis();
                                        }
                                        if(variableValue.equals(SystemVariableEnums.dataSourceId.name())){
                                            fieldValue = executionEntity.getVariable(WorkFlowGlobals.BPM_DATA_ID, String.class);
                                        }
                                        if(variableValue.equals(SystemVariableEnums.executeId.name())){
                                            // Uses the executeId field as it currently stands on
                                            // this listener.
                                            fieldValue = executeId;
                                        }
                                    } else if(formNodeType.equals("variable")){
                                        String variableValue = kyyObject.getString("variableValue");
                                        // Copies another execution variable, looked up by the name
                                        // in variableValue.
                                        fieldValue = executionEntity.getVariable(variableValue);
                                    }  else {
                                        // Any other node type is treated as a form lookup with no
                                        // preset record.
                                        fieldValue = this.getFormFieldValue(kyyObject, null);
                                    }
                                }
                            }
                            // Null or empty results are skipped, so an existing variable of the
                            // same name is left as it was; field "amount" becomes key
                            // "MI_LOCAL_amount".
                            if(ObjectUtils.isNotEmpty(fieldValue)){
                                String key = "MI_LOCAL_" + fieldName;
                                executionEntity.setVariable(key, fieldValue);
                                log.info("转换处理--设置子流程参数, key={}, val: {}", key, fieldValue);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 表单取值
     * @param jsonObject
     */
    public Object getFormFieldValue(JSONObject jsonObject, DesignFormData record){
        // Picks a source by formNodeType and returns that source's variableValue field, or null
        // when formNodeType is empty or nothing is found. The first two types return early,
        // straight from a JSON object. A record passed in is used as the source only when its
        // desformCode equals formTableCode, and then the table, search and plus lookups are
        // skipped.
        Object val = null;
        // formNodeType:table、search、userEvent、getUserDeptRole、system,formTableCode,formName,variableValue
        String formNodeId = jsonObject.getString("formNodeId");
        String formNodeType = jsonObject.getString("formNodeType");
        String formTableCode = jsonObject.getString("formTableCode");
        String variableValue = jsonObject.getString("variableValue");
        if(StringUtils.isNotEmpty(formNodeType)){
            DesignFormData designFormData = null;
            if(ObjectUtils.isNotEmpty(record)){
                String code = record.getDesformCode();
                if(formTableCode.equals(code)){
                    designFormData = record;
                }
            }
            // 用户接口（单选）
            if(FormTableTypeEnums.getUserDeptRole.name().equals(formNodeType)){
                // The execution variable is keyed by instance and node: instance "p1" and node
                // "n2" give "flow:task:get_data:p1:n2". If it is empty, the code falls through and
                // the result depends only on a preset record.
                String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                JSONObject object = delegateExecution.getVariable(formDataSourceKey, JSONObject.class);
                if(ObjectUtils.isNotEmpty(object)) return object.get(variableValue);
            }
            // 用户(单选)
            if(FormTableTypeEnums.userEvent.name().equals(formNodeType)){
                // The BPM_DATA_ID variable is used as the user id here.
                String dataId = delegateExecution.getVariable(WorkFlowGlobals.BPM_DATA_ID, String.class);
                JSONObject user = baseApi.queryUserById(dataId);
                if(ObjectUtils.isNotEmpty(user)) return user.get(variableValue);
            }
            // 开始节点
            if(FormTableTypeEnums.table.name().equals(formNodeType)){
                if(ObjectUtils.isEmpty(designFormData)){
                    designFormData = getStartDesFormData(formTableCode);
                }
            }
            // 查询节点
            if(FormTableTypeEnums.search.name().equals(formNodeType)){
                if(ObjectUtils.isEmpty(designFormData)){
                    // Here the variable holds the data id of the record that the search node
                    // found, which is then loaded from formTableCode.
                    String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                    String dataId = delegateExecution.getVariable(formDataSourceKey, String.class);
                    designFormData = designFormDataService.getById(formTableCode, dataId);
                }
            }
            // plus节点
            if(FormTableTypeEnums.plus.name().equals(formNodeType)){
                if(ObjectUtils.isEmpty(designFormData)){
                    // Plus nodes use the "form_data" key pattern instead of "get_data".
                    String formDataSourceKey = MessageFormat.format("flow:task:form_data:{0}:{1}", processInstanceId, formNodeId);
                    String dataId = delegateExecution.getVariable(formDataSourceKey, String.class);
                    designFormData = designFormDataService.getById(formTableCode, dataId);
                }
            }
            if(ObjectUtils.isNotEmpty(designFormData)){
                JSONObject sourceJsonObject = designFormData.getDesformData();
                // The value is read by key from the record's form JSON; a missing key yields null.
                val = sourceJsonObject.get(variableValue);
            }
        }
        return val;
    }

    public DesignFormData getStartDesFormData(String formTableCode){
        // A start-form snapshot stored under "BPM_DELETE_DATA" is used first. It is converted
        // through DesignFormDataVo and its matching properties are copied into a new record. Only
        // when that variable is absent is the record loaded by BPM_DATA_ID from formTableCode.
        DesignFormData designFormData = null;
        JSONObject data = delegateExecution.getVariable("BPM_DELETE_DATA", JSONObject.class);
        if (data != null){
            DesignFormDataVo designFormDataVo = JSONObject.toJavaObject(data, DesignFormDataVo.class);
            designFormData = new DesignFormData();
            BeanUtils.copyProperties(designFormDataVo, designFormData);
        } else {
            String dataId = delegateExecution.getVariable(WorkFlowGlobals.BPM_DATA_ID, String.class);
            designFormData = designFormDataService.getById(formTableCode, dataId);
        }
        return designFormData;
    }

}
