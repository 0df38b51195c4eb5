/*
 * Writes configured field values into existing form records. After init it collects target ids
 * from the same sources the delete node uses: the start form, an add-record node, a get-one node,
 * or a get-many node by Redis key or id list. Each id is loaded from the node's form code. For
 * each entry in the updateFields JSON, a separate update carrying only that one field is sent
 * through updateById.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate.datahandle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.JavaDelegate;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.extbpm.process.adapter.types.ListOperation;
import org.jeecg.modules.extbpm.process.adapter.types.DataSourceType;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 更新节点执行逻辑
 */
@Component("updateRecordDelegate")
public class UpdateRecordDelegate extends BaseDataDelegate implements JavaDelegate {
    private static final Logger log = LoggerFactory.getLogger(UpdateRecordDelegate.class);

    @Override
    public void execute(DelegateExecution delegateExecution) {
        //1.初始化数据
        boolean result = init(delegateExecution);
        if(result){
            String formTableCode = childAttr.getFormTableCode();//表单code
            String formTableSourceTaskId = childAttr.getFormTableSourceTaskId();//表单来源节点id
            String formTableSourceNodeType = childAttr.getFormTableSourceNodeType();// 表单来源节点类型
            List<String> dataIdList = new ArrayList<>();
            // BPM_DATA_ID holds the id of the record the process instance was started from.
            if (ListOperation.table.name().equals(formTableSourceNodeType)){// 流程发起表单
                //变量key
                String dataId = (String) delegateExecution.getVariable("BPM_DATA_ID", String.class);
                if (StringUtils.isNotEmpty(dataId)) {
                    dataIdList.add(dataId);
                }

            } else if(ListOperation.plus.name().equals(formTableSourceNodeType)){// 添加数据节点变量
                // Reads the id executeAdd saved for the source node under its form_data name.
                String variableName = MessageFormat.format("flow:task:form_data:{0}:{1}", processInstanceId, formTableSourceTaskId);
                String dataId = (String) delegateExecution.getVariable(variableName, String.class);
                if (StringUtils.isNotEmpty(dataId)) {
                    dataIdList.add(dataId);
                }
            }else if(ListOperation.search.name().equals(formTableSourceNodeType)){// 获取单条数据
                // A get-one node's output is a single id under the get_data name of the source
                // node.
                String variableName = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formTableSourceTaskId);
                String dataId = (String) delegateExecution.getVariable(variableName, String.class);
                if (StringUtils.isNotEmpty(dataId)) {
                    dataIdList.add(dataId);
                }
            }else if(ListOperation.getMore.name().equals(formTableSourceNodeType)){// 获取多条数据
                Integer getDataType = childAttr.getFormTableSourceGetDataType();
                // Both get-many storage modes use this one name, holding a Redis key for
                // from_redis and an id list for from_db.
                String variableName = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formTableSourceTaskId);
                if (DataSourceType.from_redis.getType().equals(getDataType)){//如果是redis
                    String dataId = (String)delegateExecution.getVariable(variableName, String.class);
                    if (StringUtils.isNotEmpty(dataId)) {
                        // The Redis value is the record list cached by the get-many node; only the
                        // ids are kept.
                        List<DesignFormData> designFormDataList = (List<DesignFormData>)redisUtil.get(dataId);
                        if (ObjectUtils.isNotEmpty(designFormDataList)) {
                            dataIdList = designFormDataList.stream().map(DesignFormData::getId).collect(Collectors.toList());
                        }
                    }
                }
                if (DataSourceType.from_db.getType().equals(getDataType)){//数据库直接获取
                    // The stored id list replaces the collected list; an absent variable yields
                    // null and no update runs.
                    dataIdList  = (List<String>)delegateExecution.getVariable(variableName, List.class);
                }
            }
            if(ObjectUtils.isNotEmpty(dataIdList)){
                for (String dataId : dataIdList) {
                    // Each id is read first; an id with no stored record is skipped inside
                    // updateData.
                    DesignFormData oldDesignFormData = designFormDataService.getById(formTableCode, dataId);
                    this.updateData(oldDesignFormData,dataId,formTableCode);
                }
            }
        }
    }

    /**
     * Proceeds only when the stored record and its data are non-empty. updateFields is a JSON
     * array of objects with fieldName, fieldValue and optType.
     */
    private void updateData(DesignFormData oldDesignFormData,String dataId, String formTableCode){
        if(ObjectUtils.isNotEmpty(oldDesignFormData)){
            JSONObject oldData  = oldDesignFormData.getDesformData();
            String updateFields = childAttr.getUpdateFields();
            if (ObjectUtils.isNotEmpty(oldData)){
                // Example: [{"fieldName":"status","fieldValue":"done","optType":"1"}] sends one
                // update whose data JSON is {"status":"done"}.
                JSONArray updateFieldsArray = JSONArray.parseArray(updateFields);
                if (ObjectUtils.isNotEmpty(updateFieldsArray)) {
                    for (Object item : updateFieldsArray) {
                        // A new update object is built per entry, so a config with three fields
                        // makes three updateById calls for the same id.
                        DesignFormData designFormData = new DesignFormData();
                        JSONObject json = (JSONObject)item;
                        String fieldName = json.getString("fieldName");//字段名称
                        String fieldValue = json.getString("fieldValue");//字段值
                        // optType must be present, since it is compared with "1", "2" and "3";
                        // each of these puts fieldValue under fieldName, and any other value sends
                        // an empty JSON object.
                        String optType = json.getString("optType");//操作方式
                        JSONObject jsonObject = new JSONObject();
                        if (optType.equals("1")){
                            jsonObject.put(fieldName,fieldValue);
                        }
                        if (optType.equals("2")){
                            String originalValue = oldData.getString(fieldName);
                            jsonObject.put(fieldName,fieldValue);
                        }
                        if (optType.equals("3")){
                            jsonObject.put(fieldName,fieldValue);
                        }
                        designFormData.setId(dataId);
                        designFormData.setDesformCode(formTableCode);
                        // Only the JSON text holding the one changed field is set on the update
                        // object, together with its id and form code.
                        designFormData.setDesformDataJson(JSONObject.toJSONString(jsonObject));
                        this.designFormDataService.updateById(designFormData);
                        log.info("------------更新数据节点: {}--------------", dataId);

                    }
                }
            }
        }
    }
}
