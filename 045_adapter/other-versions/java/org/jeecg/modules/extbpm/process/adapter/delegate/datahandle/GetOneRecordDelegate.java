/*
 * Finds one form record for the process and stores its id in flow:task:get_data:{instance}:{node}.
 * selectType picks where the candidates come from: a fresh search on the form, the output of an
 * earlier get-many node (filtered again by this node's conditions when it was cached in Redis), or
 * the records linked from a field of the start form. The first candidate is used. If there is none
 * and noDataType is 2, executeAdd creates a record instead, and that id goes to the form_data
 * variable rather than get_data.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate.datahandle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.JavaDelegate;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.modules.extbpm.process.adapter.types.ListOperation;
import org.jeecg.modules.extbpm.process.adapter.types.DataSourceType;
import org.jeecg.modules.extbpm.process.adapter.types.FormDataType;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 获取单条数据节点
 */
@Component("getOneRecordDelegate")
public class GetOneRecordDelegate extends BaseDataDelegate implements JavaDelegate {
    private static final Logger log = LoggerFactory.getLogger(GetOneRecordDelegate.class);


    @Override
    public void execute(DelegateExecution delegateExecution) {
        //1.初始化数据
        boolean result = init(delegateExecution);
        if(result){
            // list stays null when no branch applies or a branch finds nothing, which leads to the
            // no-data handling at the end.
            List<DesignFormData> list = null;
            Integer selectType = childAttr.getSelectType();// 数据查询方式
            String formTableSourceTaskId = childAttr.getFormTableSourceTaskId();//更多数据来源节点id
            String formTableSourceNodeType = childAttr.getFormTableSourceNodeType();// 更多数据来源节点类型
            // 单表单数据
            if (FormDataType.table.getType().equals(selectType)){
                // executeQuery applies this node's search conditions, sort and limit to the
                // configured form.
                list = executeQuery();
            }
            // 存在更多数据类型，从redis或数据库中获取数据
            if (FormDataType.more_data.getType().equals(selectType)){
                Integer getDataType = childAttr.getFormTableSourceGetDataType();
                // This is the variable name the source get-many node wrote, built from its node
                // id.
                String variableName = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formTableSourceTaskId);
                // 从redis中获取数据
                if (DataSourceType.from_redis.getType().equals(getDataType)){
                    String getMoreDataRedisKey = (String)delegateExecution.getVariable(variableName, String.class);
                    // 存在redis key
                    if (StringUtils.isNotEmpty(getMoreDataRedisKey)){
                        // The cached records are filtered in memory by this node's search
                        // conditions before one is picked.
                        list =  queryRedisData(getMoreDataRedisKey);
                    }
                }
                // 从数据库中获取
                if (DataSourceType.from_db.getType().equals(getDataType)){
                    List<String> dataIdList = (List<String>)delegateExecution.getVariable(variableName, List.class);
                    if (ObjectUtils.isNotEmpty(dataIdList)){
                        // In the from_db case the variable holds ids, and the records are loaded
                        // from this node's form code.
                        list =  designFormDataService.getByIds(childAttr.getFormTableCode(),dataIdList);
                    }
                }
            }
            // 关联表单
            if (FormDataType.link_field.getType().equals(selectType)){
                String formTableCode = childAttr.getFormTableCode();// 当前表单
                String linkFormTableCode = childAttr.getLinkFormTableCode();// 被关联表单
                String linkFormTableField = childAttr.getLinkFormTableField();// 当前表单的被关联字段
                // 发起节点
                if (ListOperation.table.name().equals(formTableSourceNodeType)){
                    //变量key
                    String dataId = (String) delegateExecution.getVariable("BPM_DATA_ID", String.class);
                    // With the start form as the source, the record whose id is in BPM_DATA_ID is
                    // read from this node's form.
                    DesignFormData designFormData = designFormDataService.getById(formTableCode, dataId);
                    if(ObjectUtils.isNotEmpty(designFormData)){
                        JSONObject desformData = designFormData.getDesformData();
                        if (ObjectUtils.isNotEmpty(desformData)){
                            // The link field must hold a JSON array of ids in the linked form; for
                            // example ["a1","b2"] loads those two records from linkFormTableCode.
                            JSONArray jsonArray = desformData.getJSONArray(linkFormTableField);
                            if (ObjectUtils.isNotEmpty(jsonArray)){
                                List<String> linkBaseTableDataIds = JSONObject.parseArray(jsonArray.toJSONString(), String.class);
                                list =  designFormDataService.getByIds(linkFormTableCode,linkBaseTableDataIds);
                            }
                        }
                    }
                }
            }
            // 存在单表单数据
            if (ObjectUtils.isNotEmpty(list)){
                // Only the first record is used; for executeQuery results that is the first one in
                // the configured sort order.
                DesignFormData designFormData = list.get(0);
                String variableName = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, this.activityId);
                String dataId = designFormData.getId();
                log.info("------------获取单条数据节点: {}--------------", dataId);
                delegateExecution.setVariable(variableName, dataId);
            }else{
                // 不存在数据
                Integer noDataType = childAttr.getNoDataType();// 没有数据处理方式
                // 添加数据
                if (noDataType.equals(2)){
                    this.executeAdd();
                }
                if (noDataType.equals(3)){

                }
            }
        }
    }

    /**
     * 处理redis中的数据
     * @param getMoreDataRedisKey
     * @return
     */
    private List<DesignFormData> queryRedisData(String getMoreDataRedisKey){
        // Reads the cached record list by its Redis key and keeps only the records that satisfy
        // this node's search conditions.
        List<DesignFormData> list = (List<DesignFormData>)redisUtil.get(getMoreDataRedisKey);
        DesformSuperQuery superQuery = this.initSuperQuery();
        MatchTypeEnum matchType = superQuery.getMatchType();// and 或 or
        List<SuperQueryItem> queryItems = superQuery.getQueryItems();//查询条件
        list = list.stream().filter(e -> {
            JSONObject desformData = e.getDesformData();// 当前数据
            int matchCount = 0;// 匹配数量
            if (ObjectUtils.isNotEmpty(queryItems)){
                for (SuperQueryItem queryItem : queryItems) {
                    String field = queryItem.getField();//字段
                    String val = queryItem.getVal();//值
                    QueryRuleEnum rule = queryItem.getRule();//规则
                    Object value = desformData.get(field);// 当前值
                    // Only EQ rules count, comparing the string form of the record's field with
                    // the condition value; a missing or empty field never matches.
                    if (ObjectUtils.isNotEmpty(value )){ //当前数据存在对应字段
                        if (QueryRuleEnum.EQ.equals(rule)){//判断规则 - 等于
                            if (String.valueOf(value).equals(val)){
                                matchCount++; //匹配成功
                            }
                        }
                    }
                }
            }
            // With no conditions every cached record is kept.
            if (ObjectUtils.isEmpty(queryItems)){
                return true;
            }
            // AND requires every condition to match, for example 2 of 2; any other match type
            // needs at least one, for example 1 of 3.
            if(MatchTypeEnum.AND.equals(matchType)){
                return matchCount == queryItems.size();
            }else{
                return matchCount > 0;
            }
        }).collect(Collectors.toList());
        return list;
    }
}
