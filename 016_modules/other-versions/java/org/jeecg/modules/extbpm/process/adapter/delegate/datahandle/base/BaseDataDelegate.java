/*
 * Base class for Flowable service-task delegates that read and write low-code form data while a
 * process runs. `init` binds an instance to one `DelegateExecution`. It loads the process entity
 * and the node deployment and parses the node's JSON config into `childAttr`; nearly every other
 * method reads those fields, so `init` has to run first. Template objects in the node config are
 * resolved by `replaceVariable`, `getVariableValue` and `getFormFieldValue` from system values,
 * process variables, Redis-cached query results or stored form records. The resolved values feed
 * `executeFormOneDataAdd` and `initFormSuperQuery`, which the query methods page through
 * `designFormDataService`. `noDataExecute` and `handleException` handle the "no data" and error
 * paths, which can stop the process instance and notify users.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate.datahandle.base;

import cn.hutool.core.util.ArrayUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtil;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.Gateway;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.ServiceTask;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.impl.persistence.entity.ExecutionEntity;
import org.jeecg.common.api.dto.message.MessageDTO;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.constant.enums.MessageTypeEnum;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.lowapp.model.FunExpression;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryCondition;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.system.vo.UserAccountInfo;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.MinFlowUtils;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.condition.ConditionUtil;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.date.DateRangeUtils;
import org.jeecg.modules.extbpm.process.common.WorkFlowGlobals;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNodeDeployment;
import org.jeecg.modules.extbpm.service.ProcessUtils;
import org.jeecg.modules.minides.constants.ColumnTypes;
import org.jeecg.modules.minides.enums.FormTableTypeEnums;
import org.jeecg.modules.minides.enums.SystemDateRangeEnums;
import org.jeecg.modules.minides.enums.SystemVariableEnums;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.function.util.FunctionUtil;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * @ClassName BaseDataDelegate
 * @Description 数据handle delegate基类
 */

@Slf4j
public class BaseDataDelegate {


    /**
     * Id of the running process instance, set by init. It is the first argument of every
     * "flow:task:...:{0}:{1}" process-variable key built here.
     */
    public String processInstanceId;

    /**
     * Process definition key taken from the execution. It is used to look up extActProcess and as
     * the prefix of the Redis key that throttles error notices.
     */
    public String processKey;

    /**
     * Id of extActProcess. It is set only when that lookup finds a process, and it is then used to
     * find the node deployment.
     */
    public String processId;

    /**
     * Process entity found by processKey, or null. When it is null, init returns false and
     * processId, activityId and the node fields stay unset.
     */
    public ExtActProcess extActProcess;

    /**
     * Current activity id. It is the second argument of the process-variable key under which
     * executeFormOneDataAdd stores a new record id.
     */
    public String activityId;

    /**
     * Id of the current execution. It is handed to stopProcessInstanceById and returned for the
     * executeId system variable.
     */
    public String executeId;

    /**
     * Either "0" or the process entity's non-empty setting. When it is "0", records inserted by
     * executeFormOneDataAdd are marked not to trigger other processes.
     */
    public String triggerOtherProcess;

    /**
     * Node deployment for this process, deployment and activity. Its JSON config becomes
     * childAttr, and its name and id appear in notices and in the error-throttle key.
     */
    public ExtActProcessNodeDeployment extActProcessNode;

    /**
     * Parsed node configuration, covering the form model, search group, sort, limit and no-data
     * settings. It stays null until init returns true, and most methods dereference it without a
     * null check.
     */
    public ChildAttr childAttr;

    public String deploymentId;

    /**
     * Execution given to init. Every process-variable read and write in this class goes through
     * it.
     */
    public DelegateExecution delegateExecution;

    /**
     * Fetched from the Spring context in init rather than injected, so it is null until init runs.
     */
    public ProcessUtils processUtils;

    /**
     * Also fetched in init. It parses the search group into a query and remaps copied table codes
     * in templates.
     */
    public MinFlowUtils minFlowUtils;

    /**
     * Set by Spring only when the delegate instance is a managed bean. The form data service does
     * every record lookup, insert and page query here.
     */
    @Autowired
    public IDesignFormDataService designFormDataService;

    /**
     * Holds cached query results read by queryRedisData, and the keys that throttle repeated error
     * notices.
     */
    @Autowired
    public RedisUtil redisUtil;

    /**
     * System API used for user, department and role lookups and for sending messages.
     */
    @Autowired
    private ISysBaseAPI baseApi;

    /**
     * Lists the identifying fields and config objects but not the service references. init logs it
     * when initialisation fails.
     */
    @Override
    public String toString() {
        return "BaseDataDelegate{processInstanceId='" + processInstanceId + "', processKey='" + processKey
                + "', processId='" + processId + "', extActProcess=" + extActProcess + ", activityId='" + activityId
                + "', executeId='" + executeId + "', triggerOtherProcess='" + triggerOtherProcess
                + "', extActProcessNode=" + extActProcessNode + ", childAttr=" + childAttr + ", deploymentId='"
                + deploymentId + "'}";
    }

    /**
     * Fills the instance fields from the execution and reports whether the node config was found
     * and parsed. It returns true only when the process entity, the node deployment and a
     * non-empty node config JSON all exist; otherwise it logs the current state and returns false,
     * leaving childAttr null.
     */
    public Boolean init(DelegateExecution delegateExecution){
        // The cast gives access to the definition key, deployment id and activity id, so the
        // execution passed in has to be an ExecutionEntity.
        ExecutionEntity executionEntity = (ExecutionEntity) delegateExecution;
        this.delegateExecution = delegateExecution;
        processInstanceId = delegateExecution.getProcessInstanceId();
        processUtils = (ProcessUtils) SpringContextUtils.getBean("processUtils");
        minFlowUtils = (MinFlowUtils) SpringContextUtils.getBean("minFlowUtils");
        //2、获取processKey
        processKey = executionEntity.getProcessDefinitionKey();
        executeId = delegateExecution.getId();
        //3、获得流程实体
        extActProcess = processUtils.getExtActProcessByProcessKey(processKey);
        // Examples: with no process entity or an empty setting the field becomes "0"; a stored "1"
        // is kept as is.
        triggerOtherProcess = extActProcess == null || ObjectUtils.isEmpty(extActProcess.getTriggerOtherProcess())?"0":extActProcess.getTriggerOtherProcess();
        deploymentId = executionEntity.getDeploymentId();
        // The node lookup below needs processId, deploymentId and activityId together, so it is
        // attempted only when a process entity was found.
        if (ObjectUtils.isNotEmpty(extActProcess)) {
            processId = extActProcess.getId();
            activityId =  executionEntity.getActivityId();
            extActProcessNode = processUtils.getExtActProcessNodeDeployment(processId,deploymentId,activityId);
            if (ObjectUtils.isNotEmpty(extActProcessNode)) {
                log.info("节点code:{}，节点名称：{}",extActProcessNode.getProcessNodeCode(),extActProcessNode.getProcessNodeName());
                String nodeConfig = extActProcessNode.getNodeConfigJson();
                // An empty config leaves childAttr unset, and control falls through to the failure
                // log and false.
                if(StringUtil.isNotEmpty(nodeConfig)){
                    childAttr  = JSON.parseObject(nodeConfig, ChildAttr.class);
                    return true;
                }
            }
        }
        log.info(" BaseDataDelegate 初始化参数： "+this.toString());
        return false;
    }



    /**
     * Inserts one record built from childAttr's form model into the configured table. On success
     * it stores the new record id in a process variable so later nodes can read it. dataKey is a
     * MessageFormat pattern whose {0} is processInstanceId and {1} is activityId. When dataKey is
     * empty, the "form_data" key is used, which is the key getFormFieldValue reads for plus-type
     * sources. Nothing happens without childAttr or a table code.
     */
    public void executeFormOneDataAdd(String dataKey){
        if (ObjectUtils.isNotEmpty(childAttr)) {
            String formModel = childAttr.getFormModel();
            String formTableCode = childAttr.getFormTableCode();
            if (StringUtil.isNotEmpty(formTableCode)) {
                DesignFormData designFormData = new DesignFormData();
                designFormData.setDesformCode(formTableCode);
                // The form model maps field names to literal values or to template objects;
                // replaceVariable rewrites the template entries in place, with no source record.
                JSONObject formData = JSON.parseObject(formModel);
                replaceVariable(formData,null);
                designFormData.setDesformData(formData);
                if("0".equals(triggerOtherProcess)){
                    designFormData.setTriggerProcess(false);
                }
                // Link-field expressions run after variable replacement, so they see the resolved
                // field values.
                setLinkFieldValue(designFormData);
                // Sub-table rows are handled first, then the main record is added.
                designFormDataService.handlerSubTableDataByBatchInsert(designFormData);
                Result result = designFormDataService.addOne(designFormData);
                log.info("---------【流程数据节点# 添加记录】---执行单条数据插入操作，formTableCode={}，designFormData= {}",formTableCode,designFormData.toString());
                // A failed insert stores no variable, so later lookups by this key find nothing.
                if(result.isSuccess()){
                    JSONObject object = (JSONObject) result.getResult();
                    String  processVariableKey = null;
                    if(oConvertUtils.isNotEmpty(dataKey)){
                        // Example: pattern "flow:task:get_data:{0}:{1}" with instance "p1" and
                        // activity "n2" gives "flow:task:get_data:p1:n2".
                        processVariableKey = MessageFormat.format(dataKey, processInstanceId,activityId);
                    }else{
                        processVariableKey = MessageFormat.format("flow:task:form_data:{0}:{1}", processInstanceId,activityId);
                    }
                    // The success result is cast to JSONObject, and its "dataId" is the stored
                    // value.
                    String dataId = object.getString("dataId");
                    delegateExecution.setVariable(processVariableKey,dataId);//将添加的单条数据id添加到流程变量中
                    log.info("---------【流程数据节点# 添加记录】---将添加的单条数据id存储到流程变量中，processVariableKey= {}，dataId= {}",processVariableKey,dataId);
                }
            }
        }
    }



    /**
     * Asks the service for link-field expressions on the record, evaluates each one numerically
     * and writes the result into the record's data under the expression's field. Null results are
     * skipped, so that field keeps its current value. A BigDecimal result is stored as a double,
     * e.g. 12.50 becomes 12.5; any other type is stored as its string form.
     */
    public void setLinkFieldValue(DesignFormData designFormData) {
        //处理关联字段 实现值计算逻辑
        List funList = designFormDataService.handlerLinkFieldValue(designFormData, null);
        if (funList != null && funList.size() > 0) {
            for (FunExpression fun : (List<FunExpression>) funList) {
                Object decimal = FunctionUtil.getExpressionNumVal(fun.getExpression(), fun.getEnv());
                if (decimal == null) {
                    continue;
                }
                String field = fun.getField();
                if (decimal instanceof BigDecimal) {
                    designFormData.getDesformData().put(field, ((BigDecimal) decimal).doubleValue());
                }else{
                    designFormData.getDesformData().put(field, decimal.toString());
                }
            }
        }
    }


    /**
     * Parses childAttr's search field group into a query and defaults the match type to AND. It
     * then resolves each item's value: a JSON value is a template handed to initItemVal, with a
     * RANGE rule resolving beginVal and endVal separately. A value that is not JSON makes parsing
     * throw; the catch only logs it and the value stays a literal. Requires childAttr to be set.
     */
    public DesformSuperQuery initFormSuperQuery(){
        DesformSuperQuery desformSuperQuery = minFlowUtils.parseSuperQuery(childAttr.getSearchFieldGroup());
        MatchTypeEnum matchType = ObjectUtils.isEmpty(desformSuperQuery.getMatchType())?MatchTypeEnum.AND:desformSuperQuery.getMatchType();
        desformSuperQuery.setMatchType(matchType);
        if(ObjectUtils.isNotEmpty(desformSuperQuery)) {
            List<SuperQueryItem> queryItems = desformSuperQuery.getQueryItems();
            if(ObjectUtils.isNotEmpty(queryItems)){
                for(SuperQueryItem queryItem:queryItems){
                    try{
                        // A plain, non-JSON string makes this parse throw. The catch below treats
                        // it as a literal value and leaves the item untouched.
                        JSONObject jsonObject = JSONObject.parseObject(queryItem.getVal());
                        if(QueryRuleEnum.RANGE==queryItem.getRule()){
                            String beginVal = queryItem.getBeginVal();
                            if(oConvertUtils.isNotEmpty(beginVal)){
                                JSONObject json = JSONObject.parseObject(beginVal);
                                initItemVal(json,queryItem,"beginVal");
                            }
                            String endVal = queryItem.getEndVal();
                            if(oConvertUtils.isNotEmpty(endVal)) {
                                JSONObject json = JSONObject.parseObject(endVal);
                                initItemVal(json,queryItem,"endVal");
                            }
                        }else{
                            initItemVal(jsonObject,queryItem,"");
                        }
                    }catch (Exception e){
                        log.info("值类型为String");
                    }
                    // This merge runs for every item, whether or not parsing succeeded, so any
                    // bounds already on the item are folded into val.
                    String beginVal = queryItem.getBeginVal();
                    String endVal = queryItem.getEndVal();
                    if(oConvertUtils.isNotEmpty(beginVal) || oConvertUtils.isNotEmpty(endVal)){
                        String valStr = "";
                        if(oConvertUtils.isNotEmpty(beginVal)){
                            valStr+=beginVal;
                        }
                        // The comma is always added so a missing side stays empty. Example: begin
                        // "10" with no end gives "10,"; end "5" with no begin gives ",5".
                        valStr+=",";
                        if(oConvertUtils.isNotEmpty(endVal)){
                            valStr+=endVal;
                        }
                        queryItem.setVal(valStr);
                    }
                }
            }
        }
        return desformSuperQuery;
    }


    /**
     * Resolves one template JSON into a query item. A valKey of "beginVal" or "endVal" picks that
     * bound; any other value, such as the empty string passed for non-range rules, writes val.
     * formNodeType "system" uses a date range or a system value, "variable" reads a process
     * variable, and any other type reads a form field through getFormFieldValue. An empty json
     * does nothing.
     */
    public void initItemVal(JSONObject jsonObject,SuperQueryItem queryItem ,String valKey) {
        if (ObjectUtils.isNotEmpty(jsonObject)) {
            String formNodeType = jsonObject.getString("formNodeType");
            if (formNodeType.equals("system")) {
                String variableValue = jsonObject.getString("variableValue");
                // Names listed in SystemDateRangeEnums go to DateRangeUtils together with the
                // whole item, instead of being written to the single slot chosen by valKey.
                if(SystemDateRangeEnums.exist(variableValue)){
                    DateRangeUtils.setDateRange(variableValue,queryItem);
                }else{
                    Object val = getSystemVariableValue(jsonObject);
                    // An empty system value leaves the item as it was, whereas the variable and
                    // form-field branches write "" into the slot.
                    if(ObjectUtils.isNotEmpty(val)){
                        if("beginVal".equals(valKey)){
                            queryItem.setBeginVal(val.toString());
                        }else if("endVal".equals(valKey)){
                            queryItem.setEndVal(val.toString());
                        }else{
                            queryItem.setVal(val.toString());
                        }
                    }
                }
            } else if (formNodeType.equals("variable")) {
                String variableValue = jsonObject.getString("variableValue");
                Object val = delegateExecution.getVariable(variableValue);
                // A missing or empty process variable becomes "", which clears the target slot.
                String valStr = "";
                if(ObjectUtils.isNotEmpty(val)){
                    valStr = val.toString();
                }
                if("beginVal".equals(valKey)){
                    queryItem.setBeginVal(valStr);
                }else if("endVal".equals(valKey)){
                    queryItem.setEndVal(valStr);
                }else{
                    queryItem.setVal(valStr);
                }

            } else {
                Object value = getFormFieldValue(jsonObject, null);
                if (ObjectUtils.isNotEmpty(value)) {
                    // An array result, such as a multi-select, is joined with commas into val
                    // whatever valKey is. Example: ["a","b"] gives "a,b".
                    if (value instanceof JSONArray) {
                        JSONArray valArray = (JSONArray)value;
                        queryItem.setVal(StringUtils.join(valArray, ","));
                    } else {
                        if("beginVal".equals(valKey)){
                            queryItem.setBeginVal(value.toString());
                        }else if("endVal".equals(valKey)){
                            queryItem.setEndVal(value.toString());
                        }else{
                            queryItem.setVal(value.toString());
                        }

                    }
                } else {
                    // An empty form-field value clears the chosen slot, so a stale template value
                    // is not sent as a condition.
                    if("beginVal".equals(valKey)){
                        queryItem.setBeginVal("");
                    }else if("endVal".equals(valKey)){
                        queryItem.setEndVal("");
                    }else{
                        queryItem.setVal("");
                    }

                }
            }
        }
    }


    /*从多条记录中获取单条记录*/
    public List<DesignFormData> queryOneFromMultiDataNode(List<String> dataIds) {
        //1、获取表单配置参数
        if (ObjectUtils.isNotEmpty(childAttr)) {
            // Pages the configured table restricted to dataIds, with the resolved search
            // conditions applied, and returns the first page of records. It returns null when
            // childAttr or its table code is missing.
            String formTableCode = childAttr.getFormTableCode();//查询表
            if (oConvertUtils.isNotEmpty(formTableCode)) {
                //2、查询条件组
                DesformSuperQuery desformSuperQuery = initFormSuperQuery();
                desformSuperQuery.setIdList(dataIds);
                //3、获取排序规则
                Boolean ignoreSortRule = childAttr.getIgnoreSortRule();
                Page page = new Page();
                // Ordering is applied unless ignoreSortRule is true: by the configured field if
                // set, otherwise newest update_time first. When ignoreSortRule is true the page
                // has no order at all, whereas queryFormDataBySuperQuery always orders.
                if(ignoreSortRule==null || ignoreSortRule.equals(false)){
                    String sortField = childAttr.getSortField();
                    if (oConvertUtils.isEmpty(sortField)) {
                        List<OrderItem> orderItems = getQueryOrderByUpdateTime();
                        page.setOrders(orderItems);
                    }else{
                        String sortType = childAttr.getSortType();//排序类型
                        List<OrderItem> orderItems = getQueryConditionOrders(sortField, sortType);
                        page.setOrders(orderItems);
                    }
                }
                // The page size defaults to 100 when limitNum is unset. Example: limitNum 5
                // returns at most 5 records.
                Long limitNum = ObjectUtils.isEmpty(childAttr.getLimitNum())?100L:childAttr.getLimitNum().longValue();//查询数量
                if (ObjectUtils.isNotEmpty(limitNum)) {
                    page.setSize(limitNum);//单页有多少条记录
                }
                // Only the first page is fetched, so the page size also caps the number of records
                // returned.
                Result pageList = designFormDataService.pageList(formTableCode, page, desformSuperQuery);
                IPage result = (IPage) pageList.getResult();
                List<DesignFormData> records = result.getRecords();
                return records;
            }
        }
        return null;
    }

    /**
     * Same paged query as queryOneFromMultiDataNode without the id restriction. It orders by the
     * configured field when one is set and not ignored, and by update_time descending otherwise.
     * It returns null when childAttr or the table code is missing.
     */
    public List<DesignFormData> queryFormDataBySuperQuery(){
        //1、获取表单配置参数
        if (ObjectUtils.isNotEmpty(childAttr)) {
            String formTableCode = childAttr.getFormTableCode();
            if (StringUtil.isNotEmpty(formTableCode)) {
                //2、查询条件组
                DesformSuperQuery desformSuperQuery = initFormSuperQuery();
                Page page = new Page();
                //3、获取排序规则
                String sortField = childAttr.getSortField();
                String sortType = childAttr.getSortType();
                Boolean ignoreSortRule = childAttr.getIgnoreSortRule();
                if(StringUtil.isNotEmpty(sortField) && !Boolean.TRUE.equals(ignoreSortRule)){
                    List<OrderItem> orderItems = getQueryConditionOrders(sortField, sortType);
                    page.setOrders(orderItems);
                }else{
                    List<OrderItem> orderItems = getQueryOrderByUpdateTime();
                    page.setOrders(orderItems);
                }
                Long limitNum = ObjectUtils.isEmpty(childAttr.getLimitNum())?100L:childAttr.getLimitNum().longValue();
                if (ObjectUtils.isNotEmpty(limitNum)) {
                    page.setSize(limitNum);//单页有多少条记录
                }
                Result pageList = designFormDataService.pageList(formTableCode, page, desformSuperQuery);
                IPage result = (IPage) pageList.getResult();
                List<DesignFormData> records = result.getRecords();
                return records;
            }
        }
        return null;
    }

    /**
     * Builds a one-item order list. Any sortType other than exactly "desc", including null or
     * "DESC", sorts ascending.
     */
    public static List<OrderItem> getQueryConditionOrders(String sortField,String sortType){
        List<OrderItem> list = new ArrayList<>();
        //4、设置查询结果排序
        if("desc".equals(sortType)){
            list.add(OrderItem.desc(sortField));
        }else {
            list.add(OrderItem.asc(sortField));
        }
        return list;
    }

    /**
     * Default ordering, newest update_time first, used whenever no configured sort field applies.
     */
    public static List<OrderItem> getQueryOrderByUpdateTime(){
        List<OrderItem> list = new ArrayList<>();
        list.add(OrderItem.desc("update_time"));
        return list;
    }

    /**
     * Makes the same ordering choice as queryFormDataBySuperQuery, for callers that hold only a
     * ChildAttr. The argument must not be null.
     */
    public static List<OrderItem> getQueryConditionOrders(ChildAttr childAttr){
        String sortField = childAttr.getSortField();
        String sortType = childAttr.getSortType();
        Boolean ignoreSortRule = childAttr.getIgnoreSortRule();
        if(StringUtil.isNotEmpty(sortField) && !Boolean.TRUE.equals(ignoreSortRule)){
            return  getQueryConditionOrders(sortField,sortType);
        }else{
            return getQueryOrderByUpdateTime();
        }
    }

    /**
     * The process variable formDataSourceKey holds a Redis key, and Redis holds a cached record
     * list under it. The list is cut to limitNum (default 100), sorted by the configured field if
     * there is one, then filtered in memory by the node's conditions. It returns null when the
     * variable or the cached list is empty. Because the cut happens before sorting and filtering,
     * only the first N cached records are considered and fewer than N can come back.
     */
    public List<DesignFormData> queryRedisData(String formDataSourceKey){
        String dataIdKey = delegateExecution.getVariable(formDataSourceKey, String.class);
        if(StringUtil.isNotEmpty(dataIdKey)){
            List<DesignFormData> records = (List<DesignFormData>) redisUtil.get(dataIdKey);
            if(ObjectUtils.isNotEmpty(records)){
                Long limitNum = ObjectUtils.isEmpty(childAttr.getLimitNum())?100L:childAttr.getLimitNum().longValue();
                if(records.size()>limitNum.intValue()){
                    // subList returns a view, so the sort below works on the retained first
                    // limitNum entries.
                    records = records.subList(0,limitNum.intValue());
                }
                String sortField = childAttr.getSortField();
                String sortType = childAttr.getSortType();
                if(StringUtil.isNotEmpty(sortField)){
                    // Values are compared as strings, so "10" sorts before "9". When either side
                    // is empty, Boolean.compare places records with an empty value after those
                    // with one, in both directions; two empty values compare equal.
                    records.sort((o1, o2) -> {
                        String object2 = o2.getDesformData().getString(sortField);
                        String object1 = o1.getDesformData().getString(sortField);
                        if(StringUtil.isNotEmpty(object2) && StringUtil.isNotEmpty(object1)){
                            if("desc".equals(sortType)){
                                return object2.compareTo(object1);
                            }else{
                                return object1.compareTo(object2);
                            }
                        }else{
                            return Boolean.compare(StringUtils.isEmpty(object1), StringUtils.isEmpty(object2));
                        }
                    });
                }
               return filterRecords(records);
            }
        }
        return null;
    }

    //带条件的从缓存数据记录 中过滤数据
    public List<DesignFormData> filterRecords(List<DesignFormData> records){
        // Applies the node's search conditions to cached records in memory. With no search group,
        // or no query items, the input list is returned unchanged. For each item, the rule's
        // condition string is camel-cased into the name of a static ConditionUtil method taking
        // (Object fieldValue, String conditionValue), which is invoked by reflection.
        String searchFieldGroupStr = childAttr.getSearchFieldGroup();
        if(oConvertUtils.isEmpty(searchFieldGroupStr)){
            return records;
        }
        DesformSuperQuery superQuery = initFormSuperQuery();
        MatchTypeEnum match = superQuery.getMatchType();
        List<SuperQueryItem> queryItems = superQuery.getQueryItems();
        if(queryItems==null || queryItems.size()==0){
            return records;
        }
        List<DesignFormData> result = new ArrayList<>();
        Class clazz = ConditionUtil.class;
        for(DesignFormData data:records){
            JSONObject jsonObject = data.getDesformData();
            //默认该条记录满足条件
            boolean conditionFlag =  MatchTypeEnum.AND.equals(match)?true:false;
            for(SuperQueryItem query:queryItems){
                String field = query.getField();
                Object fieldValue = jsonObject.get(field);
                String conditionValue = query.getVal();
                QueryRuleEnum rule = query.getRule();
                String methodName =  oConvertUtils.camelName(rule.getCondition());
                try {
                    log.info("-------从多条记录获取单条记录 redis中过滤数据，调用方法ConditionUtil.{},方法参数：[{}], [{}]------",methodName,fieldValue,conditionValue);
                    // A missing method or a failed call is printed. That item then leaves the flag
                    // as it was, and the loop moves to the next item.
                    Method method = clazz.getMethod(methodName,  Object.class,String.class);
                    Boolean temp = (Boolean) method.invoke(null, fieldValue, conditionValue);
                    if (MatchTypeEnum.AND.equals(match)) {
                        conditionFlag = temp && conditionFlag? true : false;
                        if(conditionFlag){//满足条件
                            continue;
                        }else{//不满足条件
                            break;
                        }
                    } else {
                        conditionFlag = temp || conditionFlag? true : false;
                        if(conditionFlag){//满足条件
                            break;
                        }else{//不满足条件
                            continue;
                        }
                    }
                }catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            // A record is kept only when the final flag is true, so the result keeps the input
            // order and may be empty.
            if(conditionFlag){
                result.add(data);
            }
        }
        return result;
    }


    //替换流程变量
    public void replaceVariable(JSONObject formData,DesignFormData record) {
        // Walks the top-level entries of formData and replaces each JSONObject value (a template)
        // with its resolved value, in place; values that are not objects stay literals. The checks
        // run in order: a non-empty funText means concatenated text, then a system value, then a
        // process variable, otherwise a form field read against record.
        if (ObjectUtils.isNotEmpty(formData)) {
            // put on a key that already exists only replaces the value and does not add a key, so
            // iterating the entry set while putting remains valid.
            for (Map.Entry<String, Object> entry : formData.entrySet()) {//JSONObject 实现Map接口
                Object fieldObj = entry.getValue();
                String fieldKey = entry.getKey();
                if (fieldObj instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) fieldObj;
                    if (ObjectUtils.isNotEmpty(jsonObject)) {
                        //先判断是不是多字段拼接输入框
                        String funText= jsonObject.getString("funText");
                        if(oConvertUtils.isNotEmpty(funText)){
                            funText = getComplexValText(jsonObject,record);
                            log.info("计算可拼接多字段输入框表达式的值，fieldKey={}，ComplexValText fieldVal:{}",fieldKey,funText);
                            formData.put(fieldKey,funText);
                            continue;
                        }
                        String formNodeType = jsonObject.getString("formNodeType");
                        String variableValue = jsonObject.getString("variableValue");
                        if ("system".equals(formNodeType)) {//系统参数
                            Object val = getSystemVariableValue(jsonObject);
                            formData.put(fieldKey, val);
                        } else if ("variable".equals(formNodeType) || WorkFlowGlobals.APPLY_USER_ID.equals(variableValue)) {//流程变量区分大小写  applyUserId
                            Object val = delegateExecution.getVariable(variableValue);
                            formData.put(fieldKey, val);
                        } else {
                            Object value = getFormFieldValue(jsonObject, record);
                            String fieldType = jsonObject.getString("fieldType");
                            // link-record fields are stored as arrays, so a single value is
                            // wrapped. Example: "id1" becomes ["id1"], and a null value becomes
                            // [null].
                            if(ObjectUtils.isNotEmpty(fieldType) && fieldType.equals("link-record")){
                                if(value instanceof  JSONArray){
                                    formData.put(fieldKey, value);
                                }else{
                                    JSONArray array = new JSONArray();
                                    array.add(value);
                                    formData.put(fieldKey, array);
                                }
                            }else{
                                formData.put(fieldKey, value);
                            }

                        }
                    }
                }
            }
        }
    }




    //获取表单字段类型值
    public Object getFormFieldValue(JSONObject jsonObject,DesignFormData record) {
        // Passes getDictText as false, so the raw stored value is returned rather than its
        // dictionary text.
        return getFormFieldValue(jsonObject,record,false);
    }

    //获取表单字段类型值
    public Object getFormFieldValue(JSONObject jsonObject,DesignFormData record,boolean getDictText) {
        // Resolves one template to a value according to formNodeType. The function,
        // getUserDeptRole and userEvent types can return early. Every other source type locates a
        // DesignFormData record, and variableValue is then read from its data. A passed record is
        // used directly when its desformCode equals the template's formTableCode or is the multi
        // user/dept/role code. The result is null when formNodeType is empty or nothing resolves.
        String formNodeId = jsonObject.getString("formNodeId");
        String formNodeType = jsonObject.getString("formNodeType");
        String formTableCode = jsonObject.getString("formTableCode");
        String variableValue = jsonObject.getString("variableValue");
        if (StringUtil.isNotEmpty(formNodeType)) {//表单字段
            //判断freemaker 问题
            if (FormTableTypeEnums.function.name().equals(formNodeType)) {
                // Values from earlier nodes are found in process variables named
                // "flow:task:get_data:{instance}:{formNodeId}" (query nodes) or
                // "flow:task:form_data:..." (add nodes), where formNodeId identifies the source
                // node.
                String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                Object object = delegateExecution.getVariable(formDataSourceKey);
                if(object!=null){
                    // A stored function result is returned here as its string form.
                    return object.toString();
                }
            }
            //首先判断是否 多用户部门角色服务查询
            DesignFormData designFormData =null ;
            if (ObjectUtils.isNotEmpty(record)) {
                String code = record.getDesformCode();
                if (formTableCode.equals(code) || FormTableTypeEnums.getMoreUserDeptRole.name().equals(code)) {
                    designFormData = record;
                }
            }

            //判断数据源是否用户部门角色服务
            if (FormTableTypeEnums.getUserDeptRole.name().equals(formNodeType)) {
                String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                // The single user/dept/role lookup node stores a JSONObject, and the requested
                // field is read straight from it.
                JSONObject object = delegateExecution.getVariable(formDataSourceKey,JSONObject.class);
                if(ObjectUtils.isNotEmpty(object)){
                    return object.get(variableValue);
                }
            }

            // 多用户部门角色服务查询
            if (FormTableTypeEnums.getMoreUserDeptRole.name().equals(formNodeType) && ObjectUtils.isEmpty(designFormData)) {
                String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                // The stored variable holds one id in the system table named by formTableCode; the
                // table name is matched ignoring case.
                String dataId = delegateExecution.getVariable(formDataSourceKey,String.class);
                if (oConvertUtils.isNotEmpty(dataId)) {
                    if ("sys_user".equalsIgnoreCase(formTableCode)) {
                        JSONObject userJson = baseApi.queryUserById(dataId);
                        if (userJson != null) {
                            // Department membership is not part of the user row, so when "depart"
                            // is the requested field the user's department ids are added as a JSON
                            // array before the read.
                            if ("depart".equals(variableValue)) {
                                String username = userJson.getString("username");
                                List<String> departIds = baseApi.getDepartIdsByUsername(username);
                                if (departIds != null && departIds.size() > 0) {
                                    userJson.put("depart", oConvertUtils.list2JSONArray(departIds));
                                }
                            }
                            designFormData = new DesignFormData();
                            designFormData.setDesformData(userJson);
                        }
                    } else if ("sys_depart".equalsIgnoreCase(formTableCode)) {
                        List<JSONObject> departs = baseApi.queryDepartsByIds(dataId);
                        if (departs != null && departs.size() > 0) {
                            designFormData = new DesignFormData();
                            designFormData.setDesformData(departs.get(0));
                        }
                    } else if ("sys_role".equalsIgnoreCase(formTableCode)) {
                        List<QueryCondition> conditions = new ArrayList<>();
                        // The role lookup goes through the super-query API: a single id EQ
                        // condition, serialised to JSON, URL-encoded as UTF-8 and matched with
                        // "and". The first role returned becomes the source.
                        QueryCondition superQueryItem = new QueryCondition("id", "input", null, QueryRuleEnum.EQ.getValue(), dataId);
                        conditions.add(superQueryItem);
                        try {
                            String superQueryParams = URLEncoder.encode(JSONObject.toJSONString(conditions), "UTF-8");
                            List<JSONObject> roles = baseApi.queryRoleBySuperQuery(superQueryParams, "and");
                            if (roles != null && roles.size() > 0) {
                                designFormData = new DesignFormData();
                                designFormData.setDesformData(roles.get(0));
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            if (FormTableTypeEnums.userEvent.name().equals(formNodeType)) {//当前登录人的字段
                // userEvent fields are read from the user whose id is stored in the BPM_DATA_ID
                // process variable.
                String dataId = delegateExecution.getVariable(WorkFlowGlobals.BPM_DATA_ID,String.class);
                JSONObject user=baseApi.queryUserById(dataId);
                if(ObjectUtils.isNotEmpty(user)){
                    return user.get(variableValue);
                }
            }

            //触发数据 当前数据如果删除，取删除数据如果数据取值字段被更改，需要读删除数据
            //判断当前数据是否为删除数据
            if (FormTableTypeEnums.table.name().equals(formNodeType) && ObjectUtils.isEmpty(designFormData)) {
                // Table-type fields read the record that triggered the process;
                // getStartDesFormData prefers the deleted-data snapshot when one exists.
                designFormData = getStartDesFormData(formTableCode);
            }

            //数据源为查询字段集合
            if (FormTableTypeEnums.search.name().equals(formNodeType) && ObjectUtils.isEmpty(designFormData)) {
                String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                String dataId =delegateExecution.getVariable(formDataSourceKey,String.class);
                // Search-type sources load the id stored by the query node from formTableCode.
                designFormData = designFormDataService.getDataWithDictText(formTableCode, dataId);
            }

            //数据源为查添加字段数据
            if (FormTableTypeEnums.plus.name().equals(formNodeType) && ObjectUtils.isEmpty(designFormData)) {
                String formDataSourceKey = MessageFormat.format("flow:task:form_data:{0}:{1}", processInstanceId, formNodeId);
                String dataId =delegateExecution.getVariable(formDataSourceKey,String.class);
                designFormData = designFormDataService.getDataWithDictText(formTableCode, dataId);
            }

            //从多条记录的查询结果中取单条数据
            if(FormTableTypeEnums.getMore.name().equals(formNodeType) && ObjectUtils.isEmpty(designFormData)){
                // The same variable serves two uses: queryRedisData reads it as a Redis key, and
                // the fallback below reads it as a record id.
                String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                //获取主数据id
                String dataId =delegateExecution.getVariable(formDataSourceKey,String.class);
                //判断是否使用redis 缓存有查询结果
                List<DesignFormData> records = queryRedisData(formDataSourceKey);
                if(records!=null && records.size()>0){
                    designFormData = records.get(0);
                }else{
                    designFormData = designFormDataService.getDataWithDictText(formTableCode, dataId);
                }
            }

            //freemaker字段
            if (FormTableTypeEnums.function.name().equals(formNodeType)) {
                String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                Object object = delegateExecution.getVariable(formDataSourceKey);
                if(object!=null){
                    BigDecimal decimal = new BigDecimal(object.toString());
                    return decimal;
                }
            }

            // Example: variableValue "status" with getDictText true and data containing
            // "status_dictText":"Done" returns "Done". Without that key, or with getDictText
            // false, the raw "status" value is returned.
            if (ObjectUtils.isNotEmpty(designFormData)) {
                JSONObject sourceJsonObject = designFormData.getDesformData();
                if(getDictText){
                    String dictKey = variableValue + "_dictText";
                    if (sourceJsonObject.containsKey(dictKey)) {
                        return sourceJsonObject.get(dictKey);//获取表单字段类型值
                    }
                    return sourceJsonObject.get(variableValue);//获取表单字段类型值
                }else{
                    return sourceJsonObject.get(variableValue);//获取表单字段类型值
                }
            }
        }
        return null;
    }


    /**
     * Evaluates one rule against a field value in memory. For a non-empty field: EQ and NE compare
     * by equals or string form; LIKE tests containment; LEFT_LIKE tests the ending; RIGHT_LIKE
     * tests the start; IN splits the condition on commas; NOT_EMPTY is true; GT/GE/LT/LE depend on
     * the column type. An empty field matches only EMPTY. Every other case returns false.
     */
    private boolean compareRuleValue(Object conditionValue,Object fieldValue,String type,QueryRuleEnum rule){
        if (ObjectUtils.isNotEmpty(fieldValue)) {
            if (QueryRuleEnum.EQ.equals(rule) && (fieldValue.equals(conditionValue) || fieldValue.toString().equals(conditionValue))) {
                return true;
            }
            if (QueryRuleEnum.NE.equals(rule) && !(fieldValue.equals(conditionValue) || fieldValue.toString().equals(conditionValue))) {
                return true;
            }
            if (QueryRuleEnum.LIKE.equals(rule) && ObjectUtils.isNotEmpty(conditionValue) && fieldValue.toString().indexOf(conditionValue.toString()) != -1) {
                return true;
            }
            if (QueryRuleEnum.LEFT_LIKE.equals(rule) && ObjectUtils.isNotEmpty(conditionValue) && fieldValue.toString().endsWith(conditionValue.toString())) {
                return true;
            }
            if (QueryRuleEnum.RIGHT_LIKE.equals(rule) && ObjectUtils.isNotEmpty(conditionValue) && fieldValue.toString().startsWith(conditionValue.toString())) {
                return true;
            }
            if (QueryRuleEnum.IN.equals(rule) && ObjectUtils.isNotEmpty(conditionValue)) {
                // Example: condition "a,b" becomes ["a","b"] for the array checks; a plain field
                // value instead passes when its string form appears inside the condition text.
                String[] conditionValueArray = conditionValue.toString().split(",");
                if (fieldValue instanceof String[] || fieldValue instanceof Array) {
                    return oConvertUtils.isArrayIn((String[]) fieldValue, conditionValueArray);
                } else if (fieldValue instanceof JSONArray) {
                    return oConvertUtils.isJsonArrayIn((JSONArray) fieldValue, conditionValueArray);
                } else if (conditionValue.toString().contains(fieldValue.toString())) {//通常类型值判断是否包含
                    return true;
                }
            }
            if (QueryRuleEnum.NOT_EMPTY.equals(rule)) {
                return true;
            }
            // 数值比较逻辑
            if (ArrayUtil.contains(ColumnTypes.NUMERIC_TYPES, type) && ObjectUtils.isNotEmpty(conditionValue)) {
                //整型字段
                if ("number".equals(type) || "integer".equals(type)) {
                    // "number" and "integer" values are parsed as int. Example: field "7" against
                    // condition "5" with GT gives true. Text that is not an integer throws
                    // NumberFormatException.
                    Integer conditionValueNum = Integer.parseInt(conditionValue.toString());
                    Integer fieldValueNum = Integer.parseInt(fieldValue.toString());
                    if (QueryRuleEnum.GT.equals(rule)) {//大于
                        return fieldValueNum > conditionValueNum;
                    }
                    if (QueryRuleEnum.GE.equals(rule)) {// 大于等于
                        return fieldValueNum >= conditionValueNum;
                    }
                    if (QueryRuleEnum.LT.equals(rule)) {///小于
                        return fieldValueNum < conditionValueNum;
                    }
                    if (QueryRuleEnum.LE.equals(rule)) {///小于等于
                        return fieldValueNum <= conditionValueNum;
                    }
                }
                // 金额大小值
                if ("money".equals(type)) {
                    // Money compares as BigDecimal, so "5.0" and "5.00" are equal for GE and LE.
                    // compareTo returns -1, 0 or 1 here, which the GT and LT checks rely on.
                    BigDecimal conditionValueMoney = new BigDecimal(conditionValue.toString());
                    BigDecimal fieldValueMoney = new BigDecimal(fieldValue.toString());
                    if (QueryRuleEnum.GT.equals(rule)) {//大于
                        return fieldValueMoney.compareTo(conditionValueMoney) == 1;
                    }
                    if (QueryRuleEnum.GE.equals(rule)) {// 大于等于
                        return fieldValueMoney.compareTo(conditionValueMoney) >= 0;
                    }
                    if (QueryRuleEnum.LT.equals(rule)) {///小于
                        return fieldValueMoney.compareTo(conditionValueMoney) == -1;
                    }
                    if (QueryRuleEnum.LE.equals(rule)) {///小于等于
                        return fieldValueMoney.compareTo(conditionValueMoney) <= 0;
                    }
                }
            }
        } else {
            if (QueryRuleEnum.EMPTY.equals(rule)) {
                return true;
            }
        }
        return false;
    }




    //获取本次触发数据
    public DesignFormData getStartDesFormData(String formTableCode){
        // Returns the record that started the process. When the BPM_DELETE_DATA variable holds a
        // snapshot, it is mapped through DesignFormDataVo and its properties are copied into a new
        // DesignFormData, so deleted data can still be read. Otherwise the BPM_DATA_ID record is
        // loaded from formTableCode.
        DesignFormData designFormData = null;
        //判断当前数据是否为删除数据
        JSONObject data = delegateExecution.getVariable("BPM_DELETE_DATA",JSONObject.class);
        if(data!=null){//当前数据为被删除数据
            DesignFormDataVo designFormDataVo = JSONObject.toJavaObject(data, DesignFormDataVo.class);
            designFormData = new DesignFormData();
            BeanUtils.copyProperties(designFormDataVo,designFormData);
        }else{
            String dataId =  delegateExecution.getVariable(WorkFlowGlobals.BPM_DATA_ID,String.class);
            designFormData = designFormDataService.getDataWithDictText(formTableCode, dataId);
        }
        return designFormData;
    }


    //获取系统默认
    private Object getSystemVariableValue(JSONObject jsonObject) {
        // Maps a system variable name to a value; unknown names give "". nowDate is "yyyy-MM-dd",
        // nowTime is "yyyy-MM-dd HH:mm:ss", and second is epoch milliseconds divided by 1000 with
        // truncation, e.g. 1700000000999 gives 1700000000. dataSourceId reads BPM_DATA_ID and
        // executeId returns the field. variableValue must be present.
        Object result = "";
        String variableValue = jsonObject.getString("variableValue");
        if (variableValue.equals(SystemVariableEnums.nowDate.name())) {
            result = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd");
        }
        if (variableValue.equals(SystemVariableEnums.nowTime.name())) {
            result = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd HH:mm:ss");
        }
        if (variableValue.equals(SystemVariableEnums.second.name())) {
            result = DateUtils.getDate().getTime() / 1000;
        }
        if (variableValue.equals(SystemVariableEnums.millisecond.name())) {
            result = System.currentTimeMillis();
        }
        if (variableValue.equals(SystemVariableEnums.dataSourceId.name())) {
            result = delegateExecution.getVariable(WorkFlowGlobals.BPM_DATA_ID,String.class);
        }
        if (variableValue.equals(SystemVariableEnums.executeId.name())) {
            result = executeId;
        }
        return result;
    }


    //查询不到数据 执行
    public void noDataExecute(){
        // Handles a query that found nothing, according to childAttr's noDataType, which must be
        // set. Type 2 inserts the configured record. Type 3 stops the process instance unless the
        // first outgoing flow leads to a gateway named "数据分支". Any other value does nothing.
        Integer noDataType = childAttr.getNoDataType();
        if(noDataType.equals(2)){//自定义数据执行单条数据添加
            // Passing the get_data pattern stores the new record's id under the same variable a
            // successful query would have filled, so downstream nodes read it unchanged.
            executeFormOneDataAdd("flow:task:get_data:{0}:{1}");
        }

        if(noDataType.equals(3)){//结束进程
            // The current element is cast to ServiceTask, and only its first outgoing flow is
            // examined.
            ServiceTask flowElement = (ServiceTask)delegateExecution.getCurrentFlowElement();
            SequenceFlow sequenceFlow = flowElement.getOutgoingFlows().get(0);
            FlowElement targetFlowElement = sequenceFlow.getTargetFlowElement();
            boolean canStop = true;
            if (targetFlowElement instanceof Gateway) {
                String name = targetFlowElement.getName();
                if(StringUtil.isNotEmpty(name) && name.equals("数据分支")){
                    canStop = false;
                }
            }
            // When the instance stops, the status variable is set and the applicant is notified,
            // in that order.
            if(canStop){
                processUtils.stopProcessInstanceById(delegateExecution.getProcessInstanceId(),delegateExecution.getId());
                delegateExecution.setVariable(WorkFlowGlobals.BPM_STATUS,WorkFlowGlobals.BPM_BUS_STATUS_3);
                sendMessage(delegateExecution);
            }
        }
    }

    //发送流程结束通知
    public void sendMessage(DelegateExecution delegateExecution)   {
        // Sends a system notice that the process ended because the lookup found no data, addressed
        // to the user in the applyUserId variable; nothing is sent when that variable is empty. It
        // reads the process and node names, so init must have succeeded.
        ISysBaseAPI iSysBaseAPI = (ISysBaseAPI) SpringContextUtils.getBean(ISysBaseAPI.class);
        String node = extActProcessNode.getProcessNodeName();
        String process = extActProcess.getProcessName();
        String templateContext = "从工作表获取,查找结果无数据"+",工作流【"+process+"】,节点【"+node+"】";
        String applyUserId = delegateExecution.getVariable("applyUserId",String.class);
        if(StringUtil.isNotEmpty(applyUserId)){
            String title = "流程结束通知";
            MessageDTO messageDTO = new MessageDTO();
            messageDTO.setToAll(false);
            messageDTO.setToUser(applyUserId);
            messageDTO.setTitle(title);
            messageDTO.setType(MessageTypeEnum.XT.getType());
            messageDTO.setIsMarkdown(false);
            messageDTO.setFromUser("system");
            messageDTO.setContent(templateContext);
            log.info("------------消息发送对象:{}--------------", JSON.toJSONString(messageDTO));
            iSysBaseAPI.sendTemplateMessage(messageDTO);
        }
    }


    //获取表达式的值 {{}}
    public String getComplexValText(JSONObject jsonObject){
        // Resolves without a source record, so form fields fall back to the process's own sources.
        return getComplexValText(jsonObject,null);
    }

    public String getComplexValText(JSONObject jsonObject, DesignFormData record) {
        // funText is the template text containing "{{key.field}}" placeholders. funContext maps
        // each key to a URL-encoded JSON template describing where the value comes from.
        String funText = jsonObject.getString("funText");
        String funContextString = jsonObject.getString("funContext");
        log.info("计算可拼接多字段输入框表达式的值，funText:{} ,funContextString:{}",funText,funContextString);
        return getComplexValText(funText,funContextString,record);
    }

    /**
     * For each key in funContext, decodes and parses its template, remaps copied table codes, and
     * replaces that key's first placeholder in funText with the value from getVariableValue, using
     * dictionary text when available. A null value becomes "". Example: "Hi {{k1.name}}" with k1
     * resolving to "Ann" gives "Hi Ann". funContextString must be valid JSON.
     */
    public String getComplexValText(String funText ,String funContextString, DesignFormData record) {
        JSONObject funContext = JSON.parseObject(funContextString);
        for (String key : funContext.keySet()) {
            try {
                String str = URLDecoder.decode(funContext.getString(key), "UTF-8");
                log.info("json参数: " + str);
                JSONObject params = JSON.parseObject(str);
                //替换复制id
                MinFlowUtils.replaceCopyTableCode(params,extActProcess);
                if (funText.indexOf(key) >= 0) {
                    // Only the first match is located, but String.replace swaps every occurrence
                    // of that exact text. Example: two "{{k1.name}}" both change, while a
                    // "{{k1.age}}" in the same text stays as it is.
                    Pattern p = Pattern.compile("\\{\\{" + key + "\\.\\w+\\}\\}");
                    Matcher matcher = p.matcher(funText);
                    if (matcher.find()) {
                        String exp = matcher.group();
                        Object value = getVariableValue(params,record,true);
                        if (value == null) {
                            value = "";
                        }
                        funText = funText.replace(exp, value.toString());
                    }
                }
            } catch (UnsupportedEncodingException e) {
                log.error("解析变量出错", e);
            }
        }
        return funText;
    }


    //获取可变参数的值
    public Object getVariableValue(JSONObject params,DesignFormData record,boolean getDictText){
        //替换复制id
        MinFlowUtils.replaceCopyTableCode(params,extActProcess);
        // Follows the same branches as replaceVariable but without the funText or apply-user
        // checks. System names use the same mapping as getSystemVariableValue, except that unknown
        // names give null instead of "". Other node types go to getFormFieldValue with the given
        // dictionary flag.
        String formNodeType = params.getString("formNodeType");
        String field = params.getString("variableValue");
        Object fieldValue = null;
        if ("system".equals(formNodeType)) {
            if (field.equals(SystemVariableEnums.nowDate.name())) {
                fieldValue = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd");
            }
            if (field.equals(SystemVariableEnums.nowTime.name())) {
                fieldValue = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd HH:mm:ss");
            }
            if (field.equals(SystemVariableEnums.second.name())) {
                fieldValue = DateUtils.getDate().getTime() / 1000;
            }
            if (field.equals(SystemVariableEnums.millisecond.name())) {
                fieldValue = System.currentTimeMillis();
            }
            if (field.equals(SystemVariableEnums.dataSourceId.name())) {
                fieldValue =delegateExecution.getVariable(WorkFlowGlobals.BPM_DATA_ID,String.class);
            }
            if (field.equals(SystemVariableEnums.executeId.name())) {
                fieldValue =executeId;
            }
        } else if ("variable".equals(formNodeType)) {
            fieldValue = delegateExecution.getVariable(field);
        } else {
            fieldValue = getFormFieldValue(params,record,getDictText);
        }
        return fieldValue;
    }


    /**
     * Logs the error and, when the process has notice users configured, sends them a system
     * message and stops the instance. errorNoticeUserIds is JSON with a "toUserIds" array. A
     * repeat interval in minutes throttles the messages through a Redis key built from processKey,
     * the node id and "_nodeError": while that key exists, the error is only logged. Requires init
     * to have succeeded.
     */
    public void handleException(Exception e){
        String msg = e.getMessage();
        if(oConvertUtils.isEmpty(msg)){
            // An empty exception message is replaced with a fixed placeholder text, so the notice
            // content is never blank.
            msg = "空";
        }
        String errorTitle = "工作流 “" + extActProcess.getProcessName() + "”，执行到节点 “" + extActProcessNode.getProcessNodeName() + "”，出现程序错误！";
        log.warn("【简流】系统错误通知！ERROR: {}",errorTitle + e.getMessage(), e);
        String str = extActProcess.getErrorNoticeUserIds();
        boolean sendFlag = false;
        if (oConvertUtils.isNotEmpty(str)) {
            JSONObject json = JSONObject.parseObject(str);
            JSONArray arr = json.getJSONArray("toUserIds");
            if (arr.size() > 0) {
                String users = getErrorNodeToUsers(arr);
                String redisKey = processKey + extActProcessNode.getId() + "_nodeError";
                log.info("redisKey:" + redisKey);
                //获取间隔时间（分钟）
                String repeat = extActProcess.getErrorNoticeRepeat();
                //间隔时间（秒）
                long time = 0;
                // An empty or "0" interval sends every error and sets no key, because time stays
                // 0.
                if (oConvertUtils.isEmpty(repeat) || "0".equals(repeat)) {
                    sendFlag = true;
                } else {
                    Object redisVal = redisUtil.get(redisKey);
                    if (redisVal == null) {
                        sendFlag = true;
                    }
                    // Minutes become seconds, e.g. "5" gives 300; that becomes the key's lifetime
                    // once a message is sent.
                    time = Integer.parseInt(repeat) * 60L;
                }
                if(sendFlag){
                    MessageDTO messageDTO = new MessageDTO();
                    messageDTO.setType(MessageTypeEnum.XT.getType());
                    messageDTO.setToAll(false);
                    messageDTO.setToUser(users);
                    messageDTO.setTitle(errorTitle);
                    messageDTO.setFromUser("system");
                    HashMap data = new HashMap();
                    messageDTO.setData(data);
                    messageDTO.setContent("错误信息：" + msg);
                    baseApi.sendTemplateMessage(messageDTO);
                    // The key is written only after a send, so the next notice can go out once the
                    // interval has passed.
                    if (time > 0) {
                        redisUtil.set(redisKey, 1, time);
                    }
                }else{
                    log.error(errorTitle);
                }
                // The stop sits inside the recipients branch, so an instance is stopped here only
                // when notice users are configured, whether or not the message was throttled.
                processUtils.stopProcessInstanceById(processInstanceId, executeId);
            }
        }
    }


    /**
     * Turns notice entries into a comma-separated username list. "user.x" adds username x,
     * "role.x" adds role code x, and "dept.x" adds department id x. For any other entry, the text
     * before the first dot is taken as a username, e.g. "alice" gives "alice". Roles and
     * departments are expanded to user ids and then to usernames, and the sets remove duplicates.
     * Returns null when no usernames are found; the join follows HashSet order, which is
     * unspecified.
     */
    public String getErrorNodeToUsers(JSONArray userArray){
        Set<String> usernames = new HashSet<>();
        List<String> roleCodes = new ArrayList<>();
        List<String> deptIds = new ArrayList<>();
        Set<String> userIds = new HashSet<>();
        for(Object str:userArray){
            String user = str.toString();
            String array[] = user.split("\\.");
            String type = array[0];
            if("user".equals(type)){
                usernames.add(array[1]);
            }else if("role".equals(type)){
                roleCodes.add(array[1]);
            }else if("dept".equals(type)){
                deptIds.add(array[1]);
            }else{
                usernames.add(type);
            }
        }
        // Role codes and department ids are each resolved in one batched call, and the resulting
        // ids are merged into one set before the user lookup.
        if(roleCodes.size()>0){
            List<String> tempUserIdList = baseApi.queryUserIdsByRoleds(roleCodes);
            userIds.addAll(tempUserIdList);
        }
        if(deptIds.size()>0){
            List<String> tempUserIdList = baseApi.queryUserIdsByDeptIds(deptIds);;
            userIds.addAll(tempUserIdList);
        }
        if(userIds.size()>0){
            String ids[] = new String[userIds.size()];
            ids = userIds.toArray(new String[userIds.size()]);
            // Users are fetched in one call for all collected ids, and their usernames are added
            // to the same set as the direct entries.
            List<UserAccountInfo> list = baseApi.queryAllUserByIds(ids);
            if(list!=null && list.size()>0){
                for(UserAccountInfo u:list){
                    usernames.add(u.getUsername());
                }
            }
        }
        if(usernames.size()>0){
            String result = String.join(",", usernames);
            return result;
        }
        return null;
    }
}
