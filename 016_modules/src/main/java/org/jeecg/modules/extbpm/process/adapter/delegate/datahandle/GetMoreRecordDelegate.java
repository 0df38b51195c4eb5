/*
 * Fetches several form records for a Flowable service task and publishes them for later nodes.
 * After init succeeds, the child attribute's select type picks the source: a filtered table query,
 * the linked-field array of a record from an earlier node or from the start form, or the output of
 * an earlier data node. Non-empty results are stored in one of two ways. Either the records go to
 * Redis and the Redis key goes into the process variable
 * flow:task:get_data:{processInstanceId}:{activityId}, or a distinct list of ids goes into that
 * variable. The ids are also joined with commas under {activityId}_assigneeDataIdList.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate.datahandle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.JavaDelegate;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.adapter.enums.FormFieldType;
import org.jeecg.modules.extbpm.process.adapter.delegate.datahandle.base.BaseDataDelegate;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.common.WorkFlowGlobals;
import org.jeecg.modules.minides.enums.FormTableTypeEnums;
import org.jeecg.modules.minides.enums.GetDataTypeEnums;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Slf4j
@Scope("prototype")
@Component("getMoreRecordDelegate")
public class GetMoreRecordDelegate extends BaseDataDelegate implements JavaDelegate {

    @Override
    public void execute(DelegateExecution delegateExecution) {
        log.info("---------进入获取多条记录-服务节点 GetMoreRecordDelegate-----------");
        try {
            boolean init = super.init(delegateExecution);
            if (init) {
                List<DesignFormData> records = null;
                Integer selectType = childAttr.getSelectType();
                String formTableSourceTaskId = childAttr.getFormTableSourceTaskId();
                // The three select-type checks are independent; if none matches, records stays
                // null and nothing is stored.
                if (FormFieldType.table.getType().equals(selectType)) {
                    /* 从表中获取数据 */
                    records = queryFormDataBySuperQuery();
                }
                if (FormFieldType.link_field.getType().equals(selectType)) {
                    //获取表单关联字段所在表的数据
                    String formTableSourceNodeType = childAttr.getFormTableSourceNodeType();
                    // Where dataId comes from depends on the kind of node that holds the linked
                    // record. If no kind matches, dataId stays empty and records stays null.
                    String dataId = "";
                    // plus: uses the id that another node stored under flow:task:form_data for the
                    // source task.
                    if (FormTableTypeEnums.plus.name().equals(formTableSourceNodeType)) {
                        String formDataSourceKey = MessageFormat.format("flow:task:form_data:{0}:{1}", this.processInstanceId, formTableSourceTaskId);
                        dataId = delegateExecution.getVariable(formDataSourceKey, String.class);
                        records = getRecords(this.childAttr, dataId, null);
                    }
                    // table: uses the process's own business data id, and passes the start form's
                    // data as a fallback record for when lookup by id finds nothing.
                    if (FormTableTypeEnums.table.name().equals(formTableSourceNodeType)) {
                        dataId = delegateExecution.getVariable(WorkFlowGlobals.BPM_DATA_ID, String.class);
                        DesignFormData designFormData = this.getStartDesFormData(childAttr.getFormTableCode());
                        records = getRecords(this.childAttr, dataId, designFormData);
                    }
                    // search: the value an earlier data node stored under flow:task:get_data is
                    // requested as a String and used as one record id.
                    if (FormTableTypeEnums.search.name().equals(formTableSourceNodeType)) {
                        String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", this.processInstanceId, formTableSourceTaskId);
                        dataId = delegateExecution.getVariable(formDataSourceKey, String.class);
                        records = getRecords(this.childAttr, dataId, null);
                    }
                    // The resolved source id is saved for this activity even when it is empty or
                    // when no records were found.
                    String mainFormTableKey = MessageFormat.format("flow:task:main_form_table_data:{0}:{1}", this.processInstanceId, this.activityId);
                    delegateExecution.setVariable(mainFormTableKey, dataId);
                }
                if (FormFieldType.plus.getType().equals(selectType)) {
                    /*从数据传递获取数据*/
                    String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", this.processInstanceId, formTableSourceTaskId);
                    records = queryRedisData(formDataSourceKey);
                }

                // Null or empty results write no variables at all, leaving any earlier values
                // under these keys untouched.
                if (ObjectUtils.isNotEmpty(records)) {
                    Integer getDataType = childAttr.getGetDataType();
                    String processVariableKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, activityId);
                    List<String> dataIds = records.stream().map(DesignFormData::getId).collect(Collectors.toList());
                    // Ids are de-duplicated for the id variables, while the Redis copy keeps the
                    // records exactly as returned.
                    dataIds = dataIds.stream().distinct().collect(Collectors.toList());

                    // getDataType must be set here. The Redis and database modes match what
                    // FunctionDelegate.getRecordSize reads back: a key string or a list of ids.
                    if (getDataType.equals(GetDataTypeEnums.from_redis.getType())) {
                        //存到redis，redisKey设置到流程变量里
                        String redisFormDataKey = MessageFormat.format("flow:task:redis_get_data:{0}:{1}", this.processInstanceId, this.activityId);
                        // The full record list is cached in Redis, and only its key is placed in
                        // the process variable.
                        redisUtil.set(redisFormDataKey, records);
                        log.info("========BEGIN=============================================================================================================");
                        log.info("---【流程数据节点#获取多条记录，节点名称：{}】---------存储多条数据到redis中，redisKey = {}, records size ={}", extActProcessNode.getProcessNodeName(), redisFormDataKey, records.size());
                        for(DesignFormData data: records){
                            log.info("--【流程数据节点#获取多条记录，节点名称：{}】--- 存储数据到redis中 ====> id = {}, designFormData ={}", extActProcessNode.getProcessNodeName(), data.getId(), data.toString());
                        }
                        log.info("=======END=============================================================================================================");
                        delegateExecution.setVariable(processVariableKey, redisFormDataKey);
                    }
                    if (getDataType.equals(GetDataTypeEnums.from_db.getType())) {
                        //设置dataIds 到流程变量里
                        delegateExecution.setVariable(processVariableKey, dataIds);
                        log.info("---【流程数据节点#获取多条记录，节点名称：{}】--------存储多条数据Id到流程变量里，processVariableKey={}, dataIds = {}", extActProcessNode.getProcessNodeName(), processVariableKey, dataIds);
                    }
                    //activityId_assigneeDataIdList
                    String inSubProcessDataIdsKey = MessageFormat.format("{0}_assigneeDataIdList", activityId);
                    // This variable is written in both modes; for example, ids a1 and b2 under
                    // activity act_1 give act_1_assigneeDataIdList = a1,b2.
                    delegateExecution.setVariable(inSubProcessDataIdsKey, StringUtils.join(dataIds, ","));
                }
            }

        } catch (Exception exception) {
            log.error("流程错误", exception);
            super.handleException(exception);
        }
    }

    /**
     * Resolves a link field. It loads the record dataId from formTableCode, falling back to
     * formData when none is found, then reads the JSON array in linkFormTableField and turns it
     * into records of linkFormTableCode. It returns null for an empty dataId, and an empty list
     * when the record, its data or the array is missing.
     */
    private List<DesignFormData> getRecords(ChildAttr childAttr, String dataId, DesignFormData formData) {
        if (oConvertUtils.isEmpty(dataId)) {
            log.warn("dataId must not be null!");
            return null;
        }
        List<DesignFormData> records = new ArrayList<>();
        String formTableCode = childAttr.getFormTableCode();
        String linkFormTableCode = childAttr.getLinkFormTableCode();
        String linkFormTableField = childAttr.getLinkFormTableField();
        DesignFormData designFormData = designFormDataService.getById(formTableCode, dataId);
        if (ObjectUtils.isEmpty(designFormData)) {
            designFormData = formData;
        }
        if (ObjectUtils.isNotEmpty(designFormData)) {
            JSONObject jsonObject = designFormData.getDesformData();
            if (ObjectUtils.isNotEmpty(jsonObject)) {
                JSONArray jsonArray = jsonObject.getJSONArray(linkFormTableField);
                if (ObjectUtils.isNotEmpty(jsonArray)) {
                    Integer linkFormTableType = childAttr.getLinkFormTableType();
                    // 类型2：关联字段中直接保存了记录数据
                    if (ObjectUtils.isNotEmpty(linkFormTableType) && linkFormTableType.equals(2)) {
                        for (Object o : jsonArray) {
                            JSONObject obj = (JSONObject) o;
                            DesignFormData data = new DesignFormData();
                            String id = obj.getString("_id");
                            data.setDesformData(obj);
                            data.setId(id);
                            data.setDesformCode(linkFormTableCode);
                            records.add(data);
                        }
                    } else {
                        // Other link types treat the elements as ids. For example, ["a1","b2"]
                        // becomes an _id IN a1,b2 condition added to the base query from
                        // initFormSuperQuery.
                        DesformSuperQuery desformSuperQuery = super.initFormSuperQuery();
                        SuperQueryItem superQueryItem = new SuperQueryItem("", "_id", StringUtils.join(jsonArray, ","), QueryRuleEnum.IN);
                        desformSuperQuery.getQueryItems().add(superQueryItem);
                        Page page = new Page();

                        /*最大限制数量*/
                        Long limitNum = ObjectUtils.isEmpty(childAttr.getLimitNum()) ? 100L :  childAttr.getLimitNum().longValue();
                        if (ObjectUtils.isNotEmpty(limitNum)) {
                            page.setSize(limitNum);
                        }

                        /*排序*/
                        List<OrderItem> orderItems = getQueryConditionOrders(childAttr);
                        // Orders from getQueryConditionOrders are applied only when the list is
                        // non-empty; otherwise the page carries no explicit order.
                        if (ObjectUtils.isNotEmpty(orderItems)) {
                            page.setOrders(orderItems);
                        }

                        Result pageList = designFormDataService.pageList(linkFormTableCode, page, desformSuperQuery);
                        // The Result payload is cast to IPage, and its records replace the empty
                        // list.
                        IPage result = (IPage) pageList.getResult();
                        records =result.getRecords();
                    }
                }
            }
        }
        return records;
    }
}
