/*
 * Picks one form record in a Flowable service task and publishes its id as a process variable.
 * execute calls init first, then gathers candidate records in one of three ways chosen by the
 * node's selectType: a direct super query, data left by an earlier node (read from Redis or from
 * ids stored in process variables), or ids held in a link field of the current form record. Only
 * the first gathered record is used. Its id is stored under a key built from the process instance
 * id and this activity id, with flow_has_data set to 1. Otherwise flow_has_data is set to 0 and
 * noDataExecute runs.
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

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.JavaDelegate;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.modules.extbpm.process.adapter.enums.FormFieldType;
import org.jeecg.modules.extbpm.process.adapter.delegate.datahandle.base.BaseDataDelegate;
import org.jeecg.modules.extbpm.process.common.WorkFlowGlobals;
import org.jeecg.modules.minides.enums.FormTableTypeEnums;
import org.jeecg.modules.minides.enums.GetDataTypeEnums;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 流程数据节点 服务节点 获取单条记录，按排序规则获取唯一一条记录，
 *
 */
@Scope("prototype")
@Component("getOneRecordDelegate")
@Slf4j
public class GetOneRecordDelegate extends BaseDataDelegate implements JavaDelegate {

     public void execute(DelegateExecution delegateExecution) {
        log.info("---------进入获取单条记录-服务节点 getOneRecordDelegate-----------");
        try {
            //获取节点属性节点值
            boolean init = init(delegateExecution);
            // When init returns false, nothing is queried and no process variable is written, so
            // neither flow_has_data nor the record key is set by this node.
            if(init ) {
                List<DesignFormData> records = new ArrayList<>();

                // The three selectType checks below each replace records. A selectType matching
                // none of them leaves the list empty, which leads to the no-data branch.
                Integer selectType =childAttr.getSelectType();

                //表单来源任务节点对应的TaskId
                String formTableSourceTaskId =childAttr.getFormTableSourceTaskId();
                //表单来源节点类型
                String formTableSourceNodeType = childAttr.getFormTableSourceNodeType();

                //直接数据
                if(FormFieldType.table.getType().equals(selectType) ){
                    records = queryFormDataBySuperQuery();
                }

                //来自前面的节点
                if(FormFieldType.more_data.getType().equals(selectType)){
                    //获取数据存取类型
                    Integer getDataType =childAttr.getFormTableSourceGetDataType();
                    String formDataSourceKey =  MessageFormat.format( "flow:task:get_data:{0}:{1}",processInstanceId,formTableSourceTaskId);
                    //从redis获取数据
                    if (GetDataTypeEnums.from_redis.getType().equals(getDataType)) {
                        // If getDataType matches neither the Redis nor the database type, records
                        // stays empty.
                        records = queryRedisData(formDataSourceKey);
                    }

                    //从数据库获取数据,根据流程参数key获取数据库fdId
                    if (GetDataTypeEnums.from_db.getType().equals(getDataType)) {
                        // queryDbData may return null; ObjectUtils.isNotEmpty(null) is false, so
                        // execute then takes the no-data branch.
                        records = queryDbData(formDataSourceKey);
                    }
                }

                //关联字段
                if(FormFieldType.link_field.getType().equals(selectType)){
                    //参照表单来源节点，获取关联表单dataId
                    String formTableCode = childAttr.getFormTableCode();
                    String linkFormTableCode = childAttr.getLinkFormTableCode();
                    String linkFormTableField = childAttr.getLinkFormTableField();

                    // Only table and search source node types are handled here; any other type
                    // leaves records empty.
                    if (FormTableTypeEnums.table.name().equals(formTableSourceNodeType) ||
                            FormTableTypeEnums.search.name().equals(formTableSourceNodeType)) {
                        //获取表单dataId
                        String dataId = delegateExecution.getVariable(WorkFlowGlobals.BPM_DATA_ID, String.class);
                        //直接查询节点类型为前一个表单，下一个节点类型为搜索时
                        if(FormTableTypeEnums.search.name().equals(formTableSourceNodeType)) {
                            String lastTaskId = childAttr.getFormTableSourceTaskId();
                            String lastTaskVariableKey =  MessageFormat.format( "flow:task:get_data:{0}:{1}",processInstanceId,lastTaskId);
                            // For a search source, the record id comes from the earlier node's
                            // get_data variable and replaces the BPM_DATA_ID value.
                            dataId = delegateExecution.getVariable(lastTaskVariableKey, String.class);
                        }
                        // The record holding the link field is loaded from formTableCode; the
                        // linked rows are later looked up in linkFormTableCode.
                        DesignFormData designFormData = designFormDataService.getById(formTableCode, dataId);
                        if (ObjectUtils.isNotEmpty(designFormData)) {
                            JSONObject jsonObject = designFormData.getDesformData();
                            //单条记录
                            if (ObjectUtils.isNotEmpty(jsonObject)) {
                                Object jsonObj = jsonObject.get(linkFormTableField);
                                log.info("---【流程数据节点#获取单条记录，节点名称：{}】--------获取关联记录值：{}",this.extActProcessNode.getProcessNodeName(),String.valueOf(jsonObj));
                                if (ObjectUtils.isNotEmpty(jsonObj)) {
                                    //json关联字段值 ["0ee2b26605ea40058df5518930333249","0ee2b26605ea40058df5518930333248"]
                                    JSONArray jsonArray =null;
                                    // A value that is already a JSONArray is used as is. Anything
                                    // else is turned into a string and split on commas, so "a,b"
                                    // becomes ["a","b"].
                                    if(jsonObj instanceof  JSONArray ) {
                                        jsonArray = (JSONArray)jsonObj;
                                    } else{
                                        jsonArray =(JSONArray)JSONArray.toJSON(jsonObj.toString().split(","));
                                    }

                                    Integer linkFormTableType = childAttr.getLinkFormTableType();
                                    //多次编辑表单
                                    if (ObjectUtils.isNotEmpty(linkFormTableType) && linkFormTableType.equals(2)) {
                                        for (Object o : jsonArray) {
                                            JSONObject obj = (JSONObject) o;
                                            DesignFormData data = new DesignFormData();
                                            data.setDesformData(obj);
                                            data.setId(dataId);
                                            data.setDesformCode(linkFormTableCode);
                                            records.add(data);
                                        }

                                    } else {
                                        //单次编辑表单
                                        DesformSuperQuery desformSuperQuery = initFormSuperQuery();

                                        //查询条件
                                        SuperQueryItem superQueryItem = new SuperQueryItem("", "_id"
                                                , StringUtils.join(jsonArray, ","), QueryRuleEnum.IN);
                                        // Filters the linked form on _id IN the joined ids, for
                                        // example "a,b" from the split above.
                                        desformSuperQuery.getQueryItems().add(superQueryItem);

                                        // A default Page fetches only the first page. The order
                                        // items therefore decide which record ends up at index 0
                                        // and gets picked.
                                        Page page = new Page();
                                        List<OrderItem> orderItems = getQueryConditionOrders(childAttr);
                                        // 设置排序规则
                                        if (ObjectUtils.isNotEmpty(orderItems)) {
                                            page.setOrders(orderItems);
                                        }
                                        //分页统计
                                        Result<?> pageList = designFormDataService.pageList(linkFormTableCode, page, desformSuperQuery);
                                        // The Result payload is cast to IPage. Its records become
                                        // the candidates, and only the first one is used below.
                                        IPage result = (IPage) pageList.getResult();
                                        records = result.getRecords();
                                    }
                                }

                            }
                        }
                    }
                }

                //数据处理优先级，按顺序获取一条数据
                if (ObjectUtils.isNotEmpty(records) ){
                    //赋值唯一一条记录，并存储，所有数据存储节点每个节点存一份
                    DesignFormData designFormData =records.get(0);
                    String processVariableKey =  MessageFormat.format( "flow:task:get_data:{0}:{1}",processInstanceId,this.activityId);
                    String dataId =designFormData.getId();

                    // Only the record id is stored, not the form data, so consumers must reload
                    // the record by this id.
                    delegateExecution.setVariable(processVariableKey,dataId);
                    //有数据标识
                    delegateExecution.setVariable("flow_has_data",1);
                    log.info("---【流程数据节点#获取单条记录，节点名称：{}】---------存储到流程变量，processVariableKey = {} , dataId = {}--------------"
                            ,this.extActProcessNode.getProcessNodeName(),processVariableKey,dataId);
                }else{
                    log.info("---【流程数据节点#获取单条记录，节点名称：{}】-------- 未获取到数据，dataId = null------------",this.extActProcessNode.getProcessNodeName());
                    //无数据标识
                    delegateExecution.setVariable("flow_has_data",0);
                    // Runs after flow_has_data is set to 0, so whatever noDataExecute does can see
                    // that flag.
                    noDataExecute();
                }
            }

        } catch(Exception exception) {
            log.error("流程错误",exception);
            // Exceptions from any branch end here and go to the base class handler; no variables
            // set before the failure are rolled back here.
            super.handleException(exception);
        }
     }

    /**
     * 数据库获取数据方式
     * @param formDataSourceKey
     * @return
     */
    private List<DesignFormData> queryDbData(String formDataSourceKey){
        //数据集，是业务表FdId
        List<String> dataIds =  (List<String>) delegateExecution.getVariable(formDataSourceKey, List.class);
        //主表单编码
        String formTableMainCode =childAttr.getFormTableMainCode();
        //次表单编码
        String formTableCode =childAttr.getFormTableCode();

        // Source type 2 means the data is a sub-form of a main form. Its rows are found through
        // the main record id, which the source task stored under its main_form_table_data key.
        Integer formTableSourceType =childAttr.getFormTableSourceType();
        //来源为次表单
        if(ObjectUtils.isNotEmpty(formTableSourceType) && formTableSourceType.equals(2) ) {
            //主表单来源任务节点taskId 主表单的dataId
            DesformSuperQuery desformSuperQuery = initFormSuperQuery();
            String formTableSourceTaskId =childAttr.getFormTableSourceTaskId();
            String mainFormTableKey =  MessageFormat.format( "flow:task:main_form_table_data:{0}:{1}",processInstanceId,formTableSourceTaskId);
            String dataId = delegateExecution.getVariable(mainFormTableKey, String.class);
            return designFormDataService.querySubTableData(formTableMainCode, formTableCode, dataId, desformSuperQuery);
        }else{
            //需要获取多条记录提升优先级，执行获取一条记录
            //节点来源是单条记录时，无需获取多条数据，直接取
            if (ObjectUtils.isNotEmpty(dataIds)) {
              // When the source node left several ids, the base class picks one of them. A null or
              // empty list falls through to the null return.
              return queryOneFromMultiDataNode(dataIds);
            }
        }

        // Reached when the source is not a sub-form and no ids were stored. The caller treats this
        // as no data.
        return null;
    }
}
