/*
 * Inserts form records as a service task. After init from the base class succeeds, the add_one
 * mode saves a single record through executeFormOneDataAdd. Any other mode builds a list of
 * records from one of three sources: a list of user JSON objects in a process variable, a Redis
 * list whose key sits in a variable, or record ids in a variable that are loaded from the
 * database. Each new record gets a freshly parsed copy of the formModel template, filled by
 * replaceVariable from its source. The saved list is then put into Redis and its key into a
 * process variable, so a later node can read this activity's output. Any exception is logged and
 * passed to handleException.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate.datahandle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.JavaDelegate;
import org.jeecg.modules.extbpm.process.adapter.enums.AddMode;
import org.jeecg.modules.extbpm.process.adapter.delegate.datahandle.base.BaseDataDelegate;
import org.jeecg.modules.minides.enums.FormTableTypeEnums;
import org.jeecg.modules.minides.enums.GetDataTypeEnums;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 流程数据节点-【添加数据】
 */
@Slf4j
@Scope("prototype")
@Component("addRecordDelegate")
public class AddRecordDelegate extends BaseDataDelegate implements JavaDelegate {

    @Override
    public void execute(DelegateExecution delegateExecution) {
        log.info("---------进入添加数据-服务节点 AddRecordDelegate-----------");
        try {
            // When init reports false, the task does nothing.
            boolean init = this.init(delegateExecution);
            if(init){
                Integer addDataType = childAttr.getAddDataType();
                // Any other addDataType, including null, takes the multi-record branch.
                if(AddMode.add_one.getType().equals(addDataType)){
                    executeFormOneDataAdd(null);
                }else{
                    String formTableCode = childAttr.getFormTableCode();
                    String formTableSourceCode = childAttr.getFormTableSourceCode();
                    String formTableSourceTaskId = childAttr.getFormTableSourceTaskId();
                    Integer getDataType = childAttr.getFormTableSourceGetDataType();
                    // The variable that a source node wrote its output under: instance "p1" and
                    // task "t3" give "flow:task:get_data:p1:t3".
                    String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formTableSourceTaskId);
                    List<DesignFormData> list = new ArrayList<>();
                    // 要保存的表单定义字段list
                    String formModel = childAttr.getFormModel();
                    String formTableSourceNodeType = childAttr.getFormTableSourceNodeType();
                    // -------获取来源是：多个底层业务用户角色列表------------------------------
                    if(FormTableTypeEnums.getMoreUserDeptRole.name().equals(formTableSourceNodeType)){
                        Object obj = delegateExecution.getVariable(formDataSourceKey);
                        if(obj != null){
                            // Each user JSON is wrapped in a temporary record so replaceVariable
                            // can read from it. Its code is then switched to the target table and
                            // its data to the filled template.
                            List<JSONObject> userDeptRoleList = (List<JSONObject>)obj;
                            for (JSONObject user : userDeptRoleList) {
                                DesignFormData designFormData = new DesignFormData();
                                designFormData.setDesformCode(FormTableTypeEnums.getMoreUserDeptRole.name());
                                designFormData.setDesformData(user);
                                designFormData.setId(null);
                                // The template is parsed again for every record, so no two records
                                // share one JSON object.
                                JSONObject formData = JSON.parseObject(formModel);
                                replaceVariable(formData, designFormData);
                                designFormData.setDesformCode(formTableCode);
                                designFormData.setDesformData(formData);
                                list.add(designFormData);
                            }
                        }
                    }else{
                        // -------来源是redis------------------------------
                        if(GetDataTypeEnums.from_redis.getType().equals(getDataType)){
                            // The variable holds a Redis key, not data; the cached records are
                            // only read, and new records are built from them.
                            String dataKey = delegateExecution.getVariable(formDataSourceKey, String.class);
                            if(StringUtils.isNotEmpty(dataKey)){
                                List<DesignFormData> recordList = (List<DesignFormData>)redisUtil.get(dataKey);
                                if(ObjectUtils.isNotEmpty(recordList)){
                                    for (DesignFormData record : recordList) {
                                        DesignFormData designFormData = new DesignFormData();
                                        designFormData.setDesformCode(formTableCode);
                                        designFormData.setId(null);
                                        JSONObject formData = JSON.parseObject(formModel);
                                        replaceVariable(formData, record);
                                        designFormData.setDesformData(formData);
                                        list.add(designFormData);
                                    }
                                }
                            }
                        }
                        // -------来源是DB------------------------------
                        if(GetDataTypeEnums.from_db.getType().equals(getDataType)){
                            List<String> dataIds = (List<String>)delegateExecution.getVariable(formDataSourceKey, List.class);
                            if(ObjectUtils.isNotEmpty(dataIds)){
                                for(String dataId : dataIds){
                                    // Ids with no matching record are skipped. A found record is
                                    // reused, and its id is cleared so addOne stores it as a new
                                    // row in formTableCode.
                                    DesignFormData designFormData = designFormDataService.getById(formTableSourceCode, dataId);
                                    if(ObjectUtils.isNotEmpty(designFormData)){
                                        designFormData.setDesformCode(formTableSourceCode);
                                        JSONObject formData = JSON.parseObject(formModel);
                                        designFormData.setId(null);
                                        // Only in this branch does triggerOtherProcess "0" switch
                                        // off triggerProcess on the new record.
                                        if("0".equals(this.triggerOtherProcess)){
                                            designFormData.setTriggerProcess(false);
                                        }
                                        replaceVariable(formData, designFormData);
                                        designFormData.setDesformData(formData);
                                        designFormData.setDesformCode(formTableCode);
                                        list.add(designFormData);
                                    }
                                }
                            }
                        }
                    }
                    // An empty list saves nothing and leaves any earlier output variable
                    // unchanged.
                    if(ObjectUtils.isNotEmpty(list)){
                        for(DesignFormData designFormData : list){
                            // Each record gets its link field values before its sub-table rows and
                            // then its main row are written.
                            super.setLinkFieldValue(designFormData);
                            designFormDataService.handlerSubTableDataByBatchInsert(designFormData);
                            designFormDataService.addOne(designFormData);
                        }
                        log.info("---------【流程数据节点# 添加记录】---执行多条数据批量保存----formTableCode={}，list={}----------", formTableCode, list.toString());
                        // 处理完毕，将生成的多条数据表单数据存储到redis中，并且将redis的key存放到流程变量中
                        String redisFormDataKey = MessageFormat.format("flow:task:redis_get_data:{0}:{1}", processInstanceId, activityId);
                        redisUtil.set(redisFormDataKey, list);
                        log.info("---------【流程数据节点# 添加记录】---将添加的多条数据存储到redis中，redis key= {}，list= {}", redisFormDataKey, list.toString());
                        String processVariableKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, activityId);
                        delegateExecution.setVariable(processVariableKey, redisFormDataKey);
                        log.info("---------【流程数据节点# 添加记录】---将数据的redis key存到流程变量中，processVariableKey= {}，redisFormDataKey= {}", processVariableKey, redisFormDataKey);
                    }
                }
            }
        } catch (Exception ex){
            // Any exception from the steps above ends up here, logged and then passed to the base
            // class handler.
            log.error("流程错误", ex);
            super.handleException(ex);
        }
    }

}
