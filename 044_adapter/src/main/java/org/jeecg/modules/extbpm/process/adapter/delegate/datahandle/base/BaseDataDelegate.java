/*
 * Base support for Flowable service-task delegates that read and write low-code form records while
 * a process runs. init binds an instance to the current execution: it loads the process
 * definition, the deployed node and the node's JSON config into childAttr. The other methods
 * depend on that state. They insert a record, query records through a super query built from the
 * node's search group, read cached record lists from Redis and filter them in memory, and resolve
 * placeholder objects from process variables, system values or earlier nodes' records. Results
 * pass between nodes as process variables named "flow:task:get_data:{instance}:{node}" or
 * "flow:task:form_data:{instance}:{node}". Most methods dereference childAttr, delegateExecution,
 * processUtils or extActProcess, so init must run first on the same instance.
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
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.Gateway;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.ServiceTask;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.impl.persistence.entity.ExecutionEntity;
import org.flowable.variable.api.delegate.VariableScope;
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
import org.jeecg.modules.extbpm.process.adapter.enums.SelectTypeEnums;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.MinFlowUtils;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.condition.ConditionEvaluator;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.condition.LinkRecordQueryHelper;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.date.DateRangeUtils;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.date.DesformDateQueryUtils;
import org.jeecg.modules.extbpm.process.common.WorkFlowGlobals;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNodeDeployment;
import org.jeecg.modules.extbpm.service.ProcessUtils;
import org.jeecg.modules.minides.constant.MinidesConstants;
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

@Slf4j
public class BaseDataDelegate {

    /**
     * Used as the first argument ({0}) when node variable keys are built with MessageFormat.
     */
    public String processInstanceId;
    public String processKey;
    public String processId;
    /**
     * Null when no process is registered for processKey; processId, activityId, extActProcessNode
     * and childAttr then stay unset, and init returns false.
     */
    public ExtActProcess extActProcess;
    public String activityId;
    public String executeId;
    /**
     * The string "0" makes executeFormOneDataAdd insert records with triggerProcess set to false;
     * init uses "0" when the process or its setting is missing.
     */
    public String triggerOtherProcess;
    /**
     * Node deployment row for this activity; its node config JSON is the source of childAttr.
     */
    public ExtActProcessNodeDeployment extActProcessNode;
    /**
     * Parsed node config: form codes, query group, sort, limit, no-data behaviour and link
     * settings. Nearly every query method reads it without a null check.
     */
    public ChildAttr childAttr;
    public String deploymentId;
    /**
     * The execution bound by init; it is the source and target of every process variable read or
     * written here.
     */
    public DelegateExecution delegateExecution;
    public ProcessUtils processUtils;
    public MinFlowUtils minFlowUtils;

    /**
     * Used for inserts, paged queries and record lookups with dictionary text.
     */
    @Autowired
    public IDesignFormDataService designFormDataService;
    /**
     * Holds cached record lists that queryRedisData and getMultiNodeRecordIds read, and the
     * error-notice throttle keys that handleException sets.
     */
    @Autowired
    public RedisUtil redisUtil;

    /**
     * Used for user, department and role lookups and for sending notices.
     */
    @Autowired
    private ISysBaseAPI baseApi;

    //引用流程节点记录
    public static final String VALUE_MODE_NODE_RECORDS = "nodeRecords";
    /**
     * When a link-record field's variableValue equals this, the field takes record ids from a node
     * instead of a field value.
     */
    public static final String RECORD_ID_FIELD = "_id";
    /**
     * linkRecordMode value that trims getNodeRecordIds' result to its first id.
     */
    public static final String LINK_RECORD_MODE_SINGLE = "single";

    @Override
    public String toString() {
        // Omits delegateExecution and the helper beans; init uses it only for its log line when it
        // returns false.
        return "BaseDataDelegate{" +
                "processInstanceId='" + processInstanceId + '\'' +
                ", processKey='" + processKey + '\'' +
                ", processId='" + processId + '\'' +
                ", extActProcess=" + extActProcess +
                ", activityId='" + activityId + '\'' +
                ", executeId='" + executeId + '\'' +
                ", triggerOtherProcess='" + triggerOtherProcess + '\'' +
                ", extActProcessNode=" + extActProcessNode +
                ", childAttr=" + childAttr +
                ", deploymentId='" + deploymentId + '\'' +
                '}';
    }

    /**
     * Returns true only when the process, its deployed node and a non-empty node config are all
     * found, in that order. Any miss returns false and logs the partial state. On a false return
     * childAttr keeps whatever value it had before.
     */
    public Boolean init(DelegateExecution delegateExecution) {
        // The cast requires the engine's ExecutionEntity implementation; another DelegateExecution
        // implementation would throw ClassCastException here.
        ExecutionEntity executionEntity = (ExecutionEntity) delegateExecution;
        this.delegateExecution = delegateExecution;
        this.processInstanceId = delegateExecution.getProcessInstanceId();
        // Both helpers are fetched by bean name on every init call.
        this.processUtils = (ProcessUtils) SpringContextUtils.getBean("processUtils");
        this.minFlowUtils = (MinFlowUtils) SpringContextUtils.getBean("minFlowUtils");
        this.processKey = executionEntity.getProcessDefinitionKey();
        this.executeId = delegateExecution.getId();
        // 获取流程实体对象
        this.extActProcess = processUtils.getExtActProcessByProcessKey(processKey);
        // Example: a null process or an empty setting gives "0"; a stored "1" is kept as "1".
        this.triggerOtherProcess = extActProcess == null || ObjectUtils.isEmpty(extActProcess.getTriggerOtherProcess())? "0" : extActProcess.getTriggerOtherProcess();

        this.deploymentId = executionEntity.getDeploymentId();
        if (ObjectUtils.isNotEmpty(this.extActProcess)) {
            this.processId = extActProcess.getId();
            // activityId is set only inside this branch, so it stays null when the process is not
            // found, and default variable keys would then contain "null".
            this.activityId = executionEntity.getActivityId();
            // 获取流程节点对象
            this.extActProcessNode = processUtils.getExtActProcessNodeDeployment(processId, deploymentId, activityId);
            if (ObjectUtils.isNotEmpty(this.extActProcessNode)) {
                log.info("节点code:{}，节点名称：{}", extActProcessNode.getProcessNodeCode(), extActProcessNode.getProcessNodeName());
                String nodeConfig = this.extActProcessNode.getNodeConfigJson();
                if (StringUtils.isNotEmpty(nodeConfig)) {
                    // This is the only place childAttr is assigned; the early return skips the log
                    // below.
                    this.childAttr = (ChildAttr) JSON.parseObject(nodeConfig, ChildAttr.class);
                    return true; // 返回true
                }
            }
        }
        // Reached when any lookup above fails; the log shows which fields stayed null.
        log.info(" BaseDataDelegate 初始化参数： " + this.toString());
        return false;
    }

    /**
     * 单表数据：保存
     * @param dataKey
     */
    public void executeFormOneDataAdd(String dataKey) {
        // Builds one record from childAttr.formModel, resolves its placeholders, converts date
        // fields, fills computed link fields and sub-table rows, then inserts it. dataKey is a
        // MessageFormat pattern where {0} is processInstanceId and {1} is activityId. The new
        // record's dataId is stored under that key. Example: a null dataKey with instance "p1" and
        // activity "a1" stores the id under "flow:task:form_data:p1:a1". Nothing happens when
        // childAttr or formTableCode is empty.
        if (ObjectUtils.isNotEmpty(childAttr)) {
            String formModel = childAttr.getFormModel();
            String formTableCode = childAttr.getFormTableCode();
            if (StringUtils.isNotEmpty(formTableCode)) {
                DesignFormData designFormData = new DesignFormData();

                designFormData.setDesformCode(formTableCode);
                // replaceVariable checks for emptiness first, so a null or empty parse result
                // passes through it without effect.
                JSONObject formData = JSON.parseObject(formModel);
                //替换变量占位符 值
                replaceVariable(formData, null);
                //处理日期类型字段
                if (formData != null) {
                    // Conversion covers every key of the record as it stands after placeholder
                    // replacement.
                    DesformDateQueryUtils.convertDateFields(formData, formTableCode, formData.keySet());
                }
                designFormData.setDesformData(formData);
                // 控制流程的连贯性
                if ("0".equals(this.triggerOtherProcess)) {
                    designFormData.setTriggerProcess(false);
                }
                // 计算关联字段值，如果有
                setLinkFieldValue(designFormData);
                // 联动数据子表更新
                designFormDataService.handlerSubTableDataByBatchInsert(designFormData);
                // Nothing is written back when the result is unsuccessful; no exception is raised
                // here for a failed insert.
                Result result = designFormDataService.addOne(designFormData);
                log.info("---------【流程数据节点# 添加记录】---执行单条数据插入操作，formTableCode={}，designFormData= {}", formTableCode, designFormData.toString());
                if (result.isSuccess()) {
                    JSONObject object = (JSONObject) result.getResult();
                    String processVariableKey = null;
                    if (oConvertUtils.isNotEmpty(dataKey)) {
                        // MessageFormat treats single quotes in dataKey as quoting, so a custom
                        // key pattern must not contain a bare apostrophe.
                        processVariableKey = MessageFormat.format(dataKey, processInstanceId, activityId);
                    } else {
                        processVariableKey = MessageFormat.format("flow:task:form_data:{0}:{1}", processInstanceId, activityId);
                    }
                    // The add result is expected to be a JSONObject that carries the new id under
                    // "dataId".
                    String dataId = object.getString("dataId");
                    //存储主表值
                    delegateExecution.setVariable(processVariableKey, dataId);
                    log.info("---------【流程数据节点# 添加记录】---将添加的单条数据id存储到流程变量中，processVariableKey= {}，dataId= {}", processVariableKey, dataId);
                }
            }
        }
    }

    /**
     * 计算关联字段值
     * @param designFormData
     */
    public void setLinkFieldValue(DesignFormData designFormData) {
        // Asks the data service for the formula expressions of linked fields, evaluates each one
        // against its own environment, and writes the result into the record. A BigDecimal is
        // stored as a double (12.50 becomes 12.5); any other non-null result is stored as its
        // string; a null result leaves the field unchanged.
        List funList = designFormDataService.handlerLinkFieldValue(designFormData, null);
        if (funList != null && funList.size() > 0) {
            for (Object temp : funList) {
                FunExpression fun = (FunExpression)temp;
                Object decimal = FunctionUtil.getExpressionNumVal(fun.getExpression(),fun.getEnv());
                if(decimal==null) continue;

                String field= fun.getField();
                if(decimal instanceof BigDecimal){
                    designFormData.getDesformData().put(field, ((BigDecimal) decimal).doubleValue());
                }else{
                    designFormData.getDesformData().put(field,  decimal.toString());
                }
            }
        }
    }

    /**
     * 封装流程超级查询to表单超级查询
     * @return
     */
    public DesformSuperQuery initFormSuperQuery() {

        // Turns the node's search field group into a form super query. Missing match type defaults
        // to AND. Each item's value can be a JSON placeholder, which initItemVal resolves; plain
        // text fails to parse, is caught, and keeps its literal value. Link-record conditions are
        // expanded last against the table actually queried.
        DesformSuperQuery desformSuperQuery = minFlowUtils.parseSuperQuery(childAttr.getSearchFieldGroup());
        MatchTypeEnum matchType = ObjectUtils.isEmpty(desformSuperQuery.getMatchType()) ? MatchTypeEnum.AND : desformSuperQuery.getMatchType();
        desformSuperQuery.setMatchType(matchType);
        if (ObjectUtils.isNotEmpty(desformSuperQuery)) {
            List<SuperQueryItem> queryItems = desformSuperQuery.getQueryItems();
            if (ObjectUtils.isNotEmpty(queryItems)) {
                for (SuperQueryItem queryItem : queryItems) {
                    try {
                        // A non-JSON value throws here and jumps to the catch below, which skips
                        // resolution but still lets the bound merging after it run.
                        JSONObject jsonObject = JSONObject.parseObject(queryItem.getVal());
                        // RANGE items carry separate begin and end placeholders; each bound is
                        // resolved on its own into beginVal or endVal.
                        if (QueryRuleEnum.RANGE == queryItem.getRule()) {
                            JSONObject beginJson = MinFlowUtils.parseConditionJson(queryItem.getBeginVal());
                            if(beginJson != null) {
                                initItemVal(beginJson, queryItem, "beginVal");
                            }
                            JSONObject endJson = MinFlowUtils.parseConditionJson(queryItem.getEndVal());
                            if(endJson != null) {
                                initItemVal(endJson, queryItem, "endVal");
                            }

                        } else {
                            initItemVal(jsonObject, queryItem, "");
                        }
                    } catch (Exception e) {
                        log.info("值类型为String");
                    }
                    String beginVal = queryItem.getBeginVal();
                    String endVal = queryItem.getEndVal();
                    // When either bound is set, val is rewritten as "begin,end" with an empty side
                    // kept blank. Example: beginVal "10" and empty endVal give val "10,"; both
                    // empty leaves val untouched.
                    if (oConvertUtils.isNotEmpty(beginVal) || oConvertUtils.isNotEmpty(endVal)) {
                        String valStr = "";
                        if (oConvertUtils.isNotEmpty(beginVal)) {
                            valStr += beginVal;
                        }
                        valStr += ",";
                        if (oConvertUtils.isNotEmpty(endVal)) {
                            valStr += endVal;
                        }
                        queryItem.setVal(valStr);
                    }
                }
            }
        }
        // Needs the query table code, so childAttr must be set.
        LinkRecordQueryHelper.expandLinkRecordQuery(desformSuperQuery, getQueryFormTableCode());
        return desformSuperQuery;
    }

    /**
     * Resolves one placeholder into a query item. valKey "beginVal" or "endVal" picks that bound;
     * any other value writes to val. formNodeType "system" takes a system value, "variable" takes
     * a process variable, and any other type reads a form field through getFormFieldValue. A
     * system date-range token fills the whole range and stops. Otherwise addDateItemVal gets the
     * first chance to write a date value; when it returns true nothing else is written.
     */
    public void initItemVal(JSONObject jsonObject, SuperQueryItem queryItem, String valKey) {
        if (ObjectUtils.isNotEmpty(jsonObject)) {
            String formNodeType = jsonObject.getString("formNodeType");
            // formNodeType must be present; a placeholder without it fails here and is caught by
            // initFormSuperQuery's handler.
            if (formNodeType.equals("system")) {
                String variableValue = jsonObject.getString("variableValue");
                if (SystemDateRangeEnums.exist(variableValue)) {
                    DateRangeUtils.fillDateRange(variableValue, queryItem);
                    return;
                }
                Object val = getSystemVariableValue(jsonObject);
                if (addDateItemVal(val, queryItem, valKey)) {
                    return;
                }
                // An empty system value leaves the target untouched, while the variable and form
                // branches below overwrite it with "".
                if (ObjectUtils.isNotEmpty(val)) {
                    if ("beginVal".equals(valKey)) {
                        queryItem.setBeginVal(val.toString());
                    } else if ("endVal".equals(valKey)) {
                        queryItem.setEndVal(val.toString());
                    } else {
                        queryItem.setVal(val.toString());
                    }
                }
            } else if (formNodeType.equals("variable")) {
                String variableValue = jsonObject.getString("variableValue");
                // variableValue is the process variable name here; a missing variable becomes "".
                Object val = this.delegateExecution.getVariable(variableValue);
                if (addDateItemVal(val, queryItem, valKey)) {
                    return;
                }
                String valStr = "";
                if (ObjectUtils.isNotEmpty(val)) {
                    valStr = val.toString();
                }
                if ("beginVal".equals(valKey)) {
                    queryItem.setBeginVal(valStr);
                } else if ("endVal".equals(valKey)) {
                    queryItem.setEndVal(valStr);
                } else {
                    queryItem.setVal(valStr);
                }
            } else {
                Object value = this.getFormFieldValue(jsonObject, null);
                // Array values skip date conversion because a multi-value result is joined rather
                // than treated as one date.
                if (!(value instanceof JSONArray) && addDateItemVal(value, queryItem, valKey)) {
                    return;
                }
                if (ObjectUtils.isNotEmpty(value)) {
                    // Arrays always go to val, whatever valKey says. Example: ["a","b"] becomes
                    // "a,b".
                    if (value instanceof JSONArray) {
                        JSONArray valArray = (JSONArray)value;
                        queryItem.setVal(StringUtils.join(valArray, ","));
                    } else {
                        if ("beginVal".equals(valKey)) {
                            queryItem.setBeginVal(value.toString());
                        } else if ("endVal".equals(valKey)) {
                            queryItem.setEndVal(value.toString());
                        } else {
                            queryItem.setVal(value.toString());
                        }
                    }

                } else {
                    if ("beginVal".equals(valKey)) {
                        queryItem.setBeginVal("");
                    } else if ("endVal".equals(valKey)) {
                        queryItem.setEndVal("");
                    } else {
                        queryItem.setVal("");
                    }
                }
            }
        }
    }

    private boolean addDateItemVal(Object value, SuperQueryItem queryItem, String valKey) {
        // When timestamp mode is off, callers fall back to writing the value as plain text.
        if (!isTimestampDateQuery()) {
            return false;
        }
        // Uses the queried table's code so the date field metadata comes from the form being
        // searched.
        return DesformDateQueryUtils.convertDateQuery(value, queryItem, this.getQueryFormTableCode(), valKey);
    }

    /**
     * 日期字段查询是否采用时间戳格式
     * @return
     */
    protected boolean isTimestampDateQuery() {
        // Extension point: an override that returns false stops addDateItemVal from converting any
        // values in initItemVal.
        return true;
    }

    /**
     * For the link_field select type with a link form code, queries and date metadata target the
     * linked form; otherwise they target the node's own form.
     */
    private String getQueryFormTableCode() {
        // 关联字段查询时使用关联表单编码
        if (SelectTypeEnums.link_field.getType().equals(childAttr.getSelectType())
                && oConvertUtils.isNotEmpty(childAttr.getLinkFormTableCode())) {
            return childAttr.getLinkFormTableCode();
        }
        return childAttr.getFormTableCode();
    }

    /**
     * 从多条数据节点获取单条数据
     * @param dataIds
     * @return
     */
    public List<DesignFormData> queryOneFromMultiDataNode(List<String> dataIds) {
        // Loads records limited to the given ids and filtered by the node's query group. When
        // ignoreSortRule is true no ordering is set at all, unlike queryFormDataBySuperQuery,
        // which then falls back to update_time. Without a sort field the order is update_time
        // descending. Returns null when childAttr or its form code is empty.
        if (ObjectUtils.isNotEmpty(childAttr)) {
            String formTableCode = childAttr.getFormTableCode();
            if (oConvertUtils.isNotEmpty(formTableCode)) {
                DesformSuperQuery desformSuperQuery = this.initFormSuperQuery();
                desformSuperQuery.setIdList(dataIds);

                Boolean ignoreSortRule = childAttr.getIgnoreSortRule();
                Page page = new Page();
                //设置排序
                if(ignoreSortRule == null || ignoreSortRule.equals(Boolean.FALSE)){
                    String sortField = childAttr.getSortField();
                    if(oConvertUtils.isEmpty(sortField)){
                        List<OrderItem> orderItems = getQueryOrderByUpdateTime();
                        page.setOrders(orderItems);
                    }else{
                        String sortType = childAttr.getSortType();
                        List<OrderItem> orderItems = getQueryConditionOrders(sortField, sortType);
                        page.setOrders(orderItems);
                    }
                }
                //设置查询条数
                Long limitNum = ObjectUtils.isEmpty(childAttr.getLimitNum()) ? 100L :  childAttr.getLimitNum();
                if (ObjectUtils.isNotEmpty(limitNum)) {
                    page.setSize(limitNum);
                }

                Result pageList = designFormDataService.pageList(formTableCode, page, desformSuperQuery);
                // The service result is expected to hold an IPage; only the first page's records
                // are returned.
                IPage result = (IPage) pageList.getResult();
                return result.getRecords();
            }
        }
        return null;
    }
    /**
     * 获取多条数据的list
     */
    public List<DesignFormData> queryFormDataBySuperQuery() {
        // Runs the node's super query against its form. An explicit sort field is used unless
        // ignoreSortRule is TRUE; in every other case the order is update_time descending. The
        // page size is the configured limit or 100. Returns null when childAttr or formTableCode
        // is empty.
        if (ObjectUtils.isNotEmpty(childAttr)) {
            String formTableCode = childAttr.getFormTableCode();
            if (StringUtils.isNotEmpty(formTableCode)) {
                DesformSuperQuery desformSuperQuery = this.initFormSuperQuery();
                //设置分页对象
                Page page = new Page();
                //设置排序
                String sortField = childAttr.getSortField();
                String sortType = childAttr.getSortType();
                Boolean ignoreSortRule = childAttr.getIgnoreSortRule();
                if (StringUtils.isNotEmpty(sortField) && !Boolean.TRUE.equals(ignoreSortRule)) {
                    List<OrderItem> orderItems = getQueryConditionOrders(sortField, sortType);
                    page.setOrders(orderItems);
                } else {
                    // 默认使用update_time排序
                    List<OrderItem> orderItems = getQueryOrderByUpdateTime();
                    page.setOrders(orderItems);
                }
                //设置查询条数
                Long limitNum = ObjectUtils.isEmpty(childAttr.getLimitNum()) ? 100L :  childAttr.getLimitNum();
                if (ObjectUtils.isNotEmpty(limitNum)) {
                    page.setSize(limitNum);
                }

                Result pageList = designFormDataService.pageList(formTableCode, page, desformSuperQuery);
                IPage result = (IPage) pageList.getResult();
                return result.getRecords();
            }
        }
        return null;
    }

    /**
     * 流程排序规则：desc 降序，其他升序
     * @param sortField
     * @param sortType
     * @return
     */
    public static List<OrderItem> getQueryConditionOrders(String sortField, String sortType) {
        // Only the exact text "desc" gives descending; null, "DESC" or any other value gives
        // ascending.
        List<OrderItem> list = new ArrayList<>();
        if ("desc".equals(sortType)) {
            list.add(OrderItem.desc(sortField));
        } else {
            list.add(OrderItem.asc(sortField));
        }
        return list;
    }

    /**
     * 流程默认排序规则：按更新时间降序排列
     * @return
     */
    public static List<OrderItem> getQueryOrderByUpdateTime() {
        // The column name is the raw database name update_time, not a form field key.
        List<OrderItem> list = new ArrayList<>();
        list.add(OrderItem.desc("update_time"));

        return list;
    }

    /**
     * 新旧方式兼容 逻辑
     * @param childAttr
     * @return
     */
    public  static List<OrderItem> getQueryConditionOrders(ChildAttr childAttr) {
        // Applies the same rule as queryFormDataBySuperQuery: the explicit sort is used only when
        // a sort field is set and ignoreSortRule is not TRUE.
        String sortField = childAttr.getSortField();
        String sortType = childAttr.getSortType();
        Boolean ignoreSortRule = childAttr.getIgnoreSortRule();
        if (StringUtils.isNotEmpty(sortField) && !Boolean.TRUE.equals(ignoreSortRule)) {
            return getQueryConditionOrders(sortField, sortType);
        }
        return getQueryOrderByUpdateTime();
    }

    /**
     * 从redis获取获取多条数据
     * @param formDataSourceKey
     * @return
     */
    public List<DesignFormData> queryRedisData(String formDataSourceKey) {

        // The process variable holds a Redis key, not the records; the cached value is expected to
        // be a List of DesignFormData. Returns null when either the key or the cache is empty.
        // Otherwise the list is truncated to the limit first, then sorted, then filtered by the
        // current node's query group.
        String dataIdKey = this.delegateExecution.getVariable(formDataSourceKey, String.class);
        if (StringUtils.isNotEmpty(dataIdKey)) {
            List<DesignFormData> records = (List<DesignFormData>) redisUtil.get(dataIdKey);
            if (ObjectUtils.isNotEmpty(records)) {
                //设置查询条数
                Long limitNum =  ObjectUtils.isEmpty(childAttr.getLimitNum()) ? 100L :  childAttr.getLimitNum();
                // Truncation runs before sorting, so only the first N cached records are ordered.
                // Example: 150 cached with the default 100 keeps the first 100 as stored.
                if (records.size() > limitNum.intValue()) {
                    records = records.subList(0, limitNum.intValue());
                }
                String sortField = childAttr.getSortField();
                String sortType = childAttr.getSortType();
                if (StringUtils.isNotEmpty(sortField)) {
                    // Sort values are compared as strings, so "10" sorts before "9" in ascending
                    // order.
                    records.sort((DesignFormData o1, DesignFormData o2) -> {
                        String object2 = o2.getDesformData().getString(sortField);
                        String object1 = o1.getDesformData().getString(sortField);
                        if (StringUtils.isNotEmpty(object2) && StringUtils.isNotEmpty(object1)) {
                            if ("desc".equals(sortType)) {
                                return object2.compareTo(object1); //降序
                            }
                            return object1.compareTo(object2);

                        }
                        // Reached when either value is empty: an empty value sorts after a
                        // non-empty one in both directions. Example: empty o1 against "x" gives
                        // compare(true,false) = 1, so o1 goes last. Two empty values compare
                        // equal.
                        return Boolean.compare(StringUtils.isEmpty(object1), StringUtils.isEmpty(object2));
                    });
                }
                // 需要根据过滤规则过滤，不能直接使用
                return filterRecords(records);
            }
        }
        return null;
    }

    /**
     * 使用当前查询组配置的过滤规则过滤数据，返回过滤后的数据
     */
    public List<DesignFormData> filterRecords(List<DesignFormData> records) {
        // Re-applies the node's query group in memory to records that did not come from the
        // database. A missing group or a group with no items returns the input list itself;
        // otherwise a new list is built. Each rule is checked by a static ConditionEvaluator
        // method chosen by name.
        String searchFieldGroupStr = childAttr.getSearchFieldGroup();
        if (oConvertUtils.isEmpty(searchFieldGroupStr)) {
            return records;
        }
        // 当前查询组，所需要的过滤规则
        DesformSuperQuery superQuery = this.initFormSuperQuery();
        MatchTypeEnum match = superQuery.getMatchType();
        List<SuperQueryItem> queryItems = superQuery.getQueryItems();
        if (null == queryItems || queryItems.size() == 0) {
            return records;
        }

        List<DesignFormData> result = new ArrayList<>();
        for (DesignFormData data : records) {
            JSONObject jsonObject = data.getDesformData();
            // AND starts true and stops at the first false rule; OR starts false and stops at the
            // first true rule.
            boolean conditionFlag = MatchTypeEnum.AND.equals(match) ? true : false;
            for (SuperQueryItem query : queryItems) {
                String field = query.getField(); // 字段
                Object fieldValue = jsonObject.get(field); //从表单取值
                String conditionValue = query.getVal(); // 自定义的值
                QueryRuleEnum rule = query.getRule(); //过滤规则
                // The rule's underscore-separated condition name is converted to camel case to
                // find a method taking (Object, String).
                String methodName = oConvertUtils.camelName(rule.getCondition());
                // Area fields with RIGHT_LIKE use a region-membership check instead of a plain
                // prefix match.
                if ("area-linkage".equals(query.getType()) && QueryRuleEnum.RIGHT_LIKE == rule) {
                    methodName = "areaBelong";
                }
                try {
                    log.info("-------从多条记录获取单条记录 redis中过滤数据，调用方法ConditionUtil.{},方法参数：[{}], [{}]------", methodName, fieldValue, conditionValue);
                    Class clazz = ConditionEvaluator.class;
                    Method method = clazz.getMethod(methodName, Object.class, String.class);
                    // invoke is called with a null target because the evaluator methods are
                    // static.
                    Boolean ruleMatched = (Boolean) method.invoke(null, fieldValue, conditionValue);
                    if (MatchTypeEnum.AND.equals(match)) {
                        conditionFlag = ruleMatched && conditionFlag;
                        if (!conditionFlag) {
                            break;
                        }
                    } else {
                        conditionFlag = ruleMatched || conditionFlag;
                        if (conditionFlag) {
                            break;
                        }
                    }
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            if (conditionFlag) {
                result.add(data);
            }
        }
        return result;
    }

    /**
     * 替换文本变量：表单字段、流程变量、系统变量
     * @param formData
     * @param record
     */
    public void replaceVariable(JSONObject formData, DesignFormData record) {
        // Replaces every JSON-object value in formData with its resolved value; non-object values
        // stay as literals. Checks run in this order: composite text (funText), system value,
        // process variable, node record ids for link-record fields, and finally a form field
        // value. record is passed through so fields of the current source record can be read
        // without a query.
        if (ObjectUtils.isNotEmpty(formData)) {
            for (Map.Entry<String, Object> entry : formData.entrySet())//所有form表单数据
            {
                Object fieldObj = entry.getValue();
                String fieldKey = entry.getKey();
                if (fieldObj instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) fieldObj;
                    if (ObjectUtils.isNotEmpty(jsonObject)) {
                        String funText = jsonObject.getString("funText");
                        if (oConvertUtils.isNotEmpty(funText)) {
                            //当前字段为可拼接多字段输入框表达式的值
                            funText = getComplexValText(jsonObject, record);
                            log.info("计算可拼接多字段输入框表达式的值，fieldKey={}，ComplexValText fieldVal:{}", fieldKey, funText);
                            // Only existing keys are replaced during the entrySet loop; this
                            // changes no structure, so the iteration is not disturbed.
                            formData.put(fieldKey, funText);
                        } else {
                            String formNodeType = jsonObject.getString("formNodeType");
                            String variableValue = jsonObject.getString("variableValue"); // variableValue 字段存储具体的token
                            if ("system".equals(formNodeType)) {
                                Object val = this.getSystemVariableValue(jsonObject);
                                formData.put(fieldKey, val);
                            } else if ("variable".equals(formNodeType) || WorkFlowGlobals.APPLY_USER_ID.equals(variableValue)) { //流程变量
                                Object val = this.delegateExecution.getVariable(variableValue);
                                formData.put(fieldKey, val);
                            } else if (isLinkRecordNodeValue(jsonObject, jsonObject.getString("fieldType"))) {
                                JSONArray ids = getNodeRecordIds(jsonObject, record);
                                log.info("关联记录字段取节点记录，fieldKey={}，ids={}", fieldKey, ids);
                                formData.put(fieldKey, ids);
                            } else { //表单字段
                                Object value = getFormFieldValue(jsonObject, record);
                                String fieldType = jsonObject.getString("fieldType"); //字段类型
                                // Link-record fields store an id array, so a single id or a comma
                                // list is normalized by toLinkRecordIdArray.
                                if (ObjectUtils.isNotEmpty(fieldType) && fieldType.equals("link-record")) {
                                    formData.put(fieldKey, toLinkRecordIdArray(value));
                                } else {
                                    formData.put(fieldKey, value);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public Object getFormFieldValue(JSONObject jsonObject, DesignFormData record) {
        // Reads the raw value, not the dictionary text.
        return getFormFieldValue(jsonObject, record, false);
    }

    /**
     * Resolves a form-field placeholder by formNodeType. Loop values, function values,
     * getUserDeptRole and userEvent return directly. For the other types a record is chosen (the
     * passed record when it matches, otherwise one loaded per type through the node variables) and
     * variableValue is read from it. With getDictText the "<field>_dictText" key wins when
     * present. Example: variableValue "status" returns status_dictText if the record has that key,
     * else status. Returns null when formNodeType is empty or no record is found.
     */
    public Object getFormFieldValue(JSONObject jsonObject, DesignFormData record, boolean getDictText) {
        String formNodeId = jsonObject.getString("formNodeId");
        String formNodeType = jsonObject.getString("formNodeType");
        String formTableCode = jsonObject.getString("formTableCode");
        String variableValue = jsonObject.getString("variableValue"); //字段编码

        if (StringUtils.isNotEmpty(formNodeType)) {
            // 判断字段是否为循环体字段
            if (LoopVariableResolver.isLoopValue(formNodeType)) {
                // The execution's getVariable is passed as a function so the resolver can read
                // loop variables itself.
                return LoopVariableResolver.getValue(((VariableScope) delegateExecution)::getVariable, designFormDataService, formNodeId, formTableCode, variableValue, getDictText);
            } else if (FormTableTypeEnums.function.name().equals(formNodeType)) {
                // 查询节点数据变量，再次尝试，联查或者可能数据配置用了函数字段
                String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                Object object = this.delegateExecution.getVariable(formDataSourceKey);
                // A function node's stored value is returned as text; when it is absent the method
                // carries on to the generic lookups.
                if (object != null) {
                    return object.toString();
                }
            }
            DesignFormData designFormData = null;
            // 传入的record与当前表单一致时直接使用，不用再次查库
            if (ObjectUtils.isNotEmpty(record)) {
                String code = record.getDesformCode();
                // The passed record is reused when its form code matches the placeholder's, or
                // when it is a getMoreUserDeptRole result; this avoids a second query.
                if (formTableCode.equals(code) || FormTableTypeEnums.getMoreUserDeptRole.name().equals(code)) {
                    designFormData = record;
                }
            }
            //根据 节点ID 和表单类型 获取表单数据
            if (FormTableTypeEnums.getUserDeptRole.name().equals(formNodeType)) {
                String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                JSONObject object = this.delegateExecution.getVariable(formDataSourceKey, JSONObject.class);
                if (ObjectUtils.isNotEmpty(object)) {
                    return object.get(variableValue);
                }
            }
            // The variable holds one id; formTableCode decides whether it is looked up as a system
            // user, department or role. Other codes leave designFormData empty.
            if (FormTableTypeEnums.getMoreUserDeptRole.name().equals(formNodeType) && ObjectUtils.isEmpty(designFormData)) {
                String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                String dataId = this.delegateExecution.getVariable(formDataSourceKey, String.class);
                if (oConvertUtils.isNotEmpty(dataId)) {
                    if ("sys_user".equalsIgnoreCase(formTableCode)) {
                        JSONObject userJson = baseApi.queryUserById(dataId);
                        if (userJson != null) {
                            //将用户所在多部门信息，放入depart字段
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
                        // Builds a one-condition query (id EQ dataId); it is sent as URL-encoded
                        // JSON to the role super query, and only the first role is used.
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
            // The user id comes from BPM_DATA_ID; with no such user the method carries on to the
            // generic lookups.
            if (FormTableTypeEnums.userEvent.name().equals(formNodeType)) {
                String dataId = this.delegateExecution.getVariable(WorkFlowGlobals.BPM_DATA_ID, String.class);
                JSONObject user = baseApi.queryUserById(dataId);
                if (ObjectUtils.isNotEmpty(user)) {
                    return user.get(variableValue);
                }
            }

            // The start form record: the BPM_DELETE_DATA snapshot when present, otherwise the
            // record stored under BPM_DATA_ID.
            if (FormTableTypeEnums.table.name().equals(formNodeType) && ObjectUtils.isEmpty(designFormData)) {
                designFormData = this.getStartDesFormData(formTableCode);
            }
            // A search node stores one record id under its get_data key.
            if (FormTableTypeEnums.search.name().equals(formNodeType) && ObjectUtils.isEmpty(designFormData)) {
                String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                String dataId = this.delegateExecution.getVariable(formDataSourceKey, String.class);
                designFormData = designFormDataService.getDataWithDictText(formTableCode, dataId);
            }
            // An add node stores the new id under its form_data key, which is
            // executeFormOneDataAdd's default key.
            if (FormTableTypeEnums.plus.name().equals(formNodeType) && ObjectUtils.isEmpty(designFormData)) {
                String formDataSourceKey = MessageFormat.format("flow:task:form_data:{0}:{1}", processInstanceId, formNodeId);
                String dataId = this.delegateExecution.getVariable(formDataSourceKey, String.class);
                designFormData = designFormDataService.getDataWithDictText(formTableCode, dataId);
            }
            if (FormTableTypeEnums.getMore.name().equals(formNodeType) && ObjectUtils.isEmpty(designFormData)) {
                String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                String dataId = this.delegateExecution.getVariable(formDataSourceKey, String.class);
                // The cached list is read with this node's childAttr, so this node's limit, sort
                // and filter decide which record comes first. When the cache gives nothing, the
                // get_data variable is used directly as a record id.
                List<DesignFormData> records = queryRedisData(formDataSourceKey);
                if (records != null && records.size() > 0) {
                    designFormData = records.get(0);
                } else {
                    // redis无数据，再从数据源查询
                    designFormData = designFormDataService.getDataWithDictText(formTableCode, dataId);
                }
            }

            if (FormTableTypeEnums.function.name().equals(formNodeType)) {
                String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                Object object = this.delegateExecution.getVariable(formDataSourceKey);
                if (object != null) {
                    return new BigDecimal(object.toString());
                }
            }

            // A record found here but lacking the field gives null, the same as no record.
            if (ObjectUtils.isNotEmpty(designFormData)) {
                JSONObject sourceJsonObject = designFormData.getDesformData();
                if (getDictText) {
                    String dictKey = variableValue + "_dictText";
                    if (sourceJsonObject.containsKey(dictKey)) {
                        return sourceJsonObject.get(dictKey);
                    }
                    return sourceJsonObject.get(variableValue);
                }
                return sourceJsonObject.get(variableValue);
            }
        }
        return null;
    }

    public boolean isLinkRecordNodeValue(JSONObject valueObject, String fieldType) {
        // Example: valueMode "nodeRecords" is enough on its own; otherwise fieldType "link-record"
        // with variableValue "_id" also qualifies.
        if (valueObject == null) {
            return false;
        }
        if (VALUE_MODE_NODE_RECORDS.equals(valueObject.getString("valueMode"))) {
            return true;
        }
        return "link-record".equals(fieldType) && RECORD_ID_FIELD.equals(valueObject.getString("variableValue"));
    }

    /**
     * Collects the ids of the records a source node produced. The current record wins when its
     * node is this node's configured source task. Start and sub-event nodes give BPM_DATA_ID;
     * search gives its single id; add gives its single id or the multi-node list; getMore gives
     * the multi-node list. Other types give none.
     */
    public JSONArray getNodeRecordIds(JSONObject valueObject, DesignFormData record) {
        String formNodeType = valueObject.getString("formNodeType");
        String formNodeId = valueObject.getString("formNodeId");
        List<String> ids = new ArrayList<>();
        String sourceTaskId = childAttr == null ? null : childAttr.getFormTableSourceTaskId();
        if (record != null && oConvertUtils.isNotEmpty(record.getId()) && oConvertUtils.isNotEmpty(formNodeId) && formNodeId.equals(sourceTaskId)) {
            ids.add(record.getId());
        } else if (FormTableTypeEnums.table.name().equals(formNodeType) || FormTableTypeEnums.subEvent.name().equals(formNodeType)) {
            String dataId = this.delegateExecution.getVariable(WorkFlowGlobals.BPM_DATA_ID, String.class);
            ids.add(dataId);
        } else if (FormTableTypeEnums.search.name().equals(formNodeType)) {
            String key = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
            ids.add(this.delegateExecution.getVariable(key, String.class));
        } else if (FormTableTypeEnums.plus.name().equals(formNodeType)) {
            String key = MessageFormat.format("flow:task:form_data:{0}:{1}", processInstanceId, formNodeId);
            String dataId = this.delegateExecution.getVariable(key, String.class);
            if (oConvertUtils.isNotEmpty(dataId)) {
                ids.add(dataId);
            } else {
                ids.addAll(getMultiNodeRecordIds(formNodeId));
            }
        } else if (FormTableTypeEnums.getMore.name().equals(formNodeType)) {
            ids.addAll(getMultiNodeRecordIds(formNodeId));
        }

        // Empty ids are dropped and duplicates removed, keeping first-seen order. Example:
        // ["a","","a","b"] becomes ["a","b"].
        JSONArray result = new JSONArray();
        for (String id : ids) {
            if (oConvertUtils.isNotEmpty(id) && !result.contains(id)) {
                result.add(id);
            }
        }
        // In single mode only the first id is kept: ["a","b"] becomes ["a"].
        if (LINK_RECORD_MODE_SINGLE.equals(valueObject.getString("linkRecordMode")) && result.size() > 1) {
            JSONArray first = new JSONArray();
            first.add(result.get(0));
            return first;
        }
        return result;
    }

    private List<String> getMultiNodeRecordIds(String formNodeId) {
        List<String> ids = new ArrayList<>();
        String key = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
        // The variable may be a Collection of ids or a String. The String is first tried as a
        // Redis key, and if that gives no collection it is split as a comma list.
        Object variable = this.delegateExecution.getVariable(key);
        if (variable instanceof Collection) {
            for (Object id : (Collection<?>) variable) {
                ids.add(oConvertUtils.getString(id));
            }
        } else if (variable instanceof String && oConvertUtils.isNotEmpty(variable)) {
            // Cached items that are not DesignFormData are skipped.
            Object cache = redisUtil.get((String) variable);
            if (cache instanceof Collection) {
                for (Object item : (Collection<?>) cache) {
                    if (item instanceof DesignFormData) {
                        ids.add(((DesignFormData) item).getId());
                    }
                }
            } else {
                // Example: "x,y" with no cached list gives ["x","y"]; pieces are not trimmed here.
                ids.addAll(Arrays.asList(((String) variable).split(",")));
            }
        }
        return ids;
    }

    public JSONArray toLinkRecordIdArray(Object value) {
        JSONArray array = new JSONArray();
        // Null or empty input gives an empty array, never null.
        if (oConvertUtils.isEmpty(value)) {
            return array;
        }
        if (value instanceof Collection) {
            // Collection elements are copied as they are, without trimming or removing empty
            // entries.
            array.addAll((Collection<?>) value);
        } else {
            // Example: "a,,b" gives ["a","b"] and "a, b" gives ["a","b"] after trim.
            for (String id : value.toString().split(",")) {
                if (oConvertUtils.isNotEmpty(id)) {
                    array.add(id.trim());
                }
            }
        }
        return array;
    }

    /**
     * Matches one field value against one rule. EQ and NE compare both equals and string form.
     * LIKE means contains, LEFT_LIKE means ends-with and RIGHT_LIKE means starts-with. IN splits
     * the condition on commas. An empty field matches only EMPTY. Example: field "abc" with
     * LEFT_LIKE "bc" is true, and with RIGHT_LIKE "bc" it is false.
     */
    private boolean compareRuleValue(Object conditionValue, Object fieldValue, String type, QueryRuleEnum rule) {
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
                String[] conditionValueArray = conditionValue.toString().split(",");
                if (fieldValue instanceof String[] || fieldValue instanceof Array) {
                    return oConvertUtils.isArrayIn((String[]) fieldValue, conditionValueArray);
                } else if (fieldValue instanceof JSONArray) {
                    return oConvertUtils.isJsonArrayIn((JSONArray) fieldValue, conditionValueArray);
                } else if (conditionValue.toString().contains(fieldValue.toString())) {
                    return true;
                }
            }
            if (QueryRuleEnum.NOT_EMPTY.equals(rule)) {
                return true; // 上面已经判断了不为空
            }
            // 数值类型比较
            if (ArrayUtil.contains(MinidesConstants.NUMERIC_TYPES, type) && ObjectUtils.isNotEmpty(conditionValue)) {
                // number and integer values must be integer text; Integer.parseInt throws
                // NumberFormatException on text like "1.5".
                if ("number".equals(type) || "integer".equals(type)) {
                    Integer conditionValueNum = Integer.parseInt(conditionValue.toString());
                    Integer fieldValueNum = Integer.parseInt(fieldValue.toString());
                    if (QueryRuleEnum.GT.equals(rule)) {
                        return fieldValueNum > conditionValueNum;
                    }
                    if (QueryRuleEnum.GE.equals(rule)) {
                        return fieldValueNum >= conditionValueNum;
                    }
                    if (QueryRuleEnum.LT.equals(rule)) {
                        return fieldValueNum < conditionValueNum;
                    }
                    if (QueryRuleEnum.LE.equals(rule)) {
                        return fieldValueNum <= conditionValueNum;
                    }
                }
                if ("money".equals(type)) {
                    // BigDecimal.compareTo ignores scale, so field "10.0" against condition "10"
                    // is equal: GE is true and GT is false.
                    BigDecimal conditionValueMoney = new BigDecimal(conditionValue.toString());
                    BigDecimal fieldValueMoney = new BigDecimal(fieldValue.toString());
                    if (QueryRuleEnum.GT.equals(rule)) {
                        return fieldValueMoney.compareTo(conditionValueMoney) == 1;
                    }
                    if (QueryRuleEnum.GE.equals(rule)) {
                        return fieldValueMoney.compareTo(conditionValueMoney) >= 0;
                    }
                    if (QueryRuleEnum.LT.equals(rule)) {
                        return fieldValueMoney.compareTo(conditionValueMoney) == -1;
                    }
                    if (QueryRuleEnum.LE.equals(rule)) {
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

    /**
     * 获取发起表单数据：优先取流程变量 BPM_DELETE_DATA，否则按数据ID查询
     * @param formTableCode
     * @return
     */
    public DesignFormData getStartDesFormData(String formTableCode) {
        // Prefers a JSON snapshot in the BPM_DELETE_DATA variable, which is converted to a VO and
        // then copied by property into a new entity. Only when that variable is null is the record
        // loaded by BPM_DATA_ID from formTableCode with dictionary text.
        DesignFormData designFormData = null;
        JSONObject data = this.delegateExecution.getVariable("BPM_DELETE_DATA", JSONObject.class);
        if (data != null) {
            DesignFormDataVo designFormDataVo = JSONObject.toJavaObject(data, DesignFormDataVo.class);
            designFormData = new DesignFormData();
            BeanUtils.copyProperties(designFormDataVo, designFormData);
        } else {
            String dataId = this.delegateExecution.getVariable(WorkFlowGlobals.BPM_DATA_ID, String.class);
            designFormData = designFormDataService.getDataWithDictText(formTableCode, dataId);
        }
        return designFormData;
    }

    /**
     * 获取系统变量
     * @param jsonObject
     * @return
     */
    private Object getSystemVariableValue(JSONObject jsonObject) {
        // The result defaults to "" when the token matches no known value, and variableValue must
        // not be null. Each token is compared on its own. second is whole epoch seconds by integer
        // division (1,700,000,123,456 ms gives 1,700,000,123), and millisecond is a Long.
        Object result = "";
        String variableValue = jsonObject.getString("variableValue");
        if (variableValue.equals(SystemVariableEnums.nowDate.name())) { //当前日期
            result = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd");
        }
        if (variableValue.equals(SystemVariableEnums.nowTime.name())) { //当前时间
            result = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd HH:mm:ss");
        }
        if (variableValue.equals(SystemVariableEnums.second.name())) {//当前时间秒单位
            result = DateUtils.getDate().getTime() / 1000;
        }
        if (variableValue.equals(SystemVariableEnums.millisecond.name())) {//当前时间毫秒单位
            result = System.currentTimeMillis();
        }

        if (variableValue.equals(SystemVariableEnums.dataSourceId.name())) {//当前数据源dataId
            result = this.delegateExecution.getVariable(WorkFlowGlobals.BPM_DATA_ID, String.class);
        }

        if (variableValue.equals(SystemVariableEnums.executeId.name())) {//节点执行id
            result = executeId;
        }
        if (SystemVariableEnums.loginUser.name().equals(variableValue)) { // 当前登录人
            result = this.delegateExecution.getVariable(WorkFlowGlobals.APPLY_USER_ID, String.class);
        }

        return result;
    }

    public void noDataExecute() {
        // 不处理等于1 执行单条数据添加操作
        Integer noDataType = childAttr.getNoDataType();
        if (noDataType.equals(2)) {
            // Passes the get_data pattern as the key, so later nodes read the newly added record
            // as if this node had found it.
            this.executeFormOneDataAdd("flow:task:get_data:{0}:{1}");

        }
        if (noDataType.equals(3)) {
            // Only the first outgoing flow is checked, and the current element must be a
            // ServiceTask.
            ServiceTask flowElement = (ServiceTask) this.delegateExecution.getCurrentFlowElement();
            SequenceFlow sequenceFlow = (SequenceFlow) flowElement.getOutgoingFlows().get(0);
            FlowElement targetFlowElement = sequenceFlow.getTargetFlowElement();
            boolean canStop = true;
            // If the next element is a gateway with that exact name, the process goes on so the
            // gateway can route the empty result; any other target ends the instance.
            if (targetFlowElement instanceof Gateway) {
                String name = targetFlowElement.getName();
                if (StringUtils.isNotEmpty(name) && name.equals("数据分支")) {
                    canStop = false; // 判断当前节点是否是 数据分支 如果是不需要终止流程
                }
            }
            if (canStop) {
                //停止流程
                processUtils.stopProcessInstanceById(this.delegateExecution.getProcessInstanceId(), this.delegateExecution.getId());
                // The status is set only when the variable already exists, so no new status
                // variable is created.
                if (this.delegateExecution.hasVariable(WorkFlowGlobals.BPM_STATUS)) {
                    this.delegateExecution.setVariable(WorkFlowGlobals.BPM_STATUS, WorkFlowGlobals.BPM_BUS_STATUS_3);
                }
                // Uses extActProcess and extActProcessNode, so init must have loaded both.
                sendMessage(this.delegateExecution);
            }
        }
    }

    public void sendMessage(DelegateExecution delegateExecution) {
        // Sends a system notice about the empty result to the process applicant; nothing is sent
        // when applyUserId is empty.
        ISysBaseAPI iSysBaseAPI = SpringContextUtils.getBean(ISysBaseAPI.class);
        String node = extActProcessNode.getProcessNodeName();
        String process = extActProcess.getProcessName();

        String templateContext = "从工作表获取,查找结果无数据,工作流【" + process + "】,节点【" + node + "】";
        String applyUserId = (String) delegateExecution.getVariable("applyUserId", String.class);
        if (StringUtils.isNotEmpty(applyUserId)) {
            String title = "流程结束通知";
            MessageDTO messageDTO = new MessageDTO();
            messageDTO.setToAll(false);
            messageDTO.setToUser(applyUserId); // 发送给指定人员
            messageDTO.setTitle(title);
            //消息类型
            messageDTO.setType(MessageTypeEnum.XT.getType());
            messageDTO.setIsMarkdown(false);
            messageDTO.setFromUser("system");
            messageDTO.setContent(templateContext);
            log.info("------------消息发送对象:{}--------------",JSON.toJSONString(messageDTO));
            iSysBaseAPI.sendTemplateMessage(messageDTO);
        }
    }

    /**
     * 获取可拼接多字段表达式 组合值文本
     * @return
     */
    public String getComplexValText(JSONObject jsonObject) {
        // Same as the three-argument form with no record, so form fields are always loaded through
        // the node variables.
        return getComplexValText(jsonObject, null);
    }

    /**
     * funText is the template and funContext is a JSON map from placeholder key to URL-encoded
     * placeholder JSON.
     */
    public String getComplexValText(JSONObject jsonObject, DesignFormData record) {
        String funText = jsonObject.getString("funText");
        String funContextString = jsonObject.getString("funContext");
        log.info("计算可拼接多字段输入框表达式的值，funText:{} ,funContextString:{}", funText, funContextString);

        return getComplexValText(funText, funContextString, record);
    }

    /**
     * 获取可拼接多字段表达式 组合值文本，替换 {{key.字段}} 占位符
     * @return
     */
    public String getComplexValText(String funText, String funContextString, DesignFormData record) {
        // For each key found in the template, the first "{{key.word}}" match is resolved with
        // dictionary text and every copy of that exact text is replaced. Example: "A {{f1.x}} B
        // {{f1.x}}" with a value of V becomes "A V B V", but "{{f1.x}} {{f1.y}}" replaces only
        // "{{f1.x}}". A null value is written as "".
        JSONObject funContext = JSON.parseObject(funContextString);

        for (String key : funContext.keySet()) {
            try {
                String str = URLDecoder.decode(funContext.getString(key), "UTF-8");
                log.info("json参数: " + str);
                JSONObject params = JSON.parseObject(str);

                // Maps the placeholder's table code before it is resolved.
                MinFlowUtils.replaceCopyTableCode(params, extActProcess);
                if (funText.indexOf(key) >= 0) {
                    Pattern p = Pattern.compile("\\{\\{" + key + "\\.\\w+\\}\\}");
                    Matcher matcher = p.matcher(funText);
                    if (matcher.find()) {
                        String exp = matcher.group();
                        Object value = this.getVariableValue(params, record, true);
                        if(value == null) value = "";
                        funText = funText.replace(exp, value.toString());
                    }
                }
            } catch (UnsupportedEncodingException e) {
                log.error("解析变量出错", e);
            }
        }
        return funText;
    }

    /**
     * The system branch matches getSystemVariableValue's tokens, but an unknown token gives null
     * here instead of "". "variable" reads a process variable, and any other type is treated as a
     * form field, with getDictText passed on.
     */
    public Object getVariableValue(JSONObject params, DesignFormData record, boolean getDictText){
        // 判断copyTableCode是否存在需要替换的
        MinFlowUtils.replaceCopyTableCode(params, extActProcess);
        String formNodeType = params.getString("formNodeType");
        String field = params.getString("variableValue");
        Object fieldValue = null;
        if ("system".equals(formNodeType)) {
            //系统变量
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
                fieldValue = this.delegateExecution.getVariable(WorkFlowGlobals.BPM_DATA_ID, String.class);
            }
            if (field.equals(SystemVariableEnums.executeId.name())) {
                fieldValue = executeId;
            }
            if (SystemVariableEnums.loginUser.name().equals(field)) { // 当前登录人
                fieldValue = this.delegateExecution.getVariable(WorkFlowGlobals.APPLY_USER_ID, String.class);
            }
        }else if("variable".equals(formNodeType)){
            //流程变量
            fieldValue =  delegateExecution.getVariable(field);
        } else {
            //表单变量
            fieldValue = getFormFieldValue(params, record, getDictText);
        }
        return fieldValue;
    }

    /**
     * 发送工作流异常消息
     * @param e
     */
    public void handleException(Exception e) {
        // Requires extActProcess and extActProcessNode from init. Recipients come from the
        // process's errorNoticeUserIds JSON ("toUserIds" array). When that array is empty or the
        // setting is missing, the error is only logged and the instance is not stopped here.
        String msg = e.getMessage();
        if (oConvertUtils.isEmpty(msg)) {
            msg = "空";
        }
        String errorTitle = "工作流 “" + this.extActProcess.getProcessName() + "”，执行到节点 “" + this.extActProcessNode.getProcessNodeName() + "”，出现程序错误！";
        log.warn("【简流】系统错误通知！ERROR: {}", errorTitle + e.getMessage(), e);

        String str = this.extActProcess.getErrorNoticeUserIds();
        if (oConvertUtils.isNotEmpty(str)) {
            JSONObject json = JSONObject.parseObject(str);
            JSONArray arr = json.getJSONArray("toUserIds");
            if (arr.size() > 0) {
                String users = getErrorNodeToUsers(arr);
                // The throttle key joins processKey, node id and "_nodeError", so each node of a
                // process is throttled on its own.
                String redisKey = this.processKey + this.extActProcessNode.getId() + "_nodeError";
                log.info("redisKey:" + redisKey);
                boolean sendFlag = false;
                String repeat = extActProcess.getErrorNoticeRepeat();
                long time = 0;
                // An empty repeat or "0" sends every time; otherwise a notice is sent only while
                // the Redis key is absent.
                if (oConvertUtils.isEmpty(repeat) || "0".equals(repeat)) {
                    sendFlag = true;
                } else {
                    // 加入redis缓存，判断是否发重复异常通知
                    Object redisVal = redisUtil.get(redisKey);
                    if (redisVal == null) {
                        sendFlag = true;
                    }
                    // repeat is in minutes and becomes seconds: "5" gives 300, and the key then
                    // blocks repeats for that long after a send.
                    time = Integer.parseInt(repeat) * 60l;
                }
                if (sendFlag) {
                    MessageDTO messageDTO = new MessageDTO();
                    messageDTO.setType(MessageTypeEnum.XT.getType());
                    messageDTO.setToAll(false);
                    messageDTO.setToUser(users);
                    messageDTO.setTitle(errorTitle);
                    messageDTO.setFromUser("system");
                    Map<String, Object> data = new HashMap<>();
                    messageDTO.setData(data);
                    messageDTO.setContent("错误信息：" + msg);
                    baseApi.sendTemplateMessage(messageDTO);
                    //发送错误通知时间周期
                    if (time > 0) {
                        redisUtil.set(redisKey, 1, time);
                    }
                } else {
                    log.error(errorTitle);
                }
                //停止流程
                processUtils.stopProcessInstanceById(processInstanceId, executeId);
            }
        }
    }
    /**
     * 获得节点通知人员
     * @param userArray
     * @return
     */
    public String getErrorNodeToUsers(JSONArray userArray) {
        // 通过json的用户相关信息 查询 所有人员
        Set<String> usernames = new HashSet<>();
        // Each entry has the form "type.value": "user.u1" adds username u1, "role.r1" adds a role
        // code, and "dept.d1" adds a department id. An entry whose prefix is none of these is
        // taken whole as a username.
        List<String> roleCodes = new ArrayList<>();
        List<String> deptIds = new ArrayList<>();
        Set<String> userIds = new HashSet<>();
        for (Object str : userArray) {
            String user = str.toString();
            String[] array = user.split("\\.");
            String type = array[0];
            if ("user".equals(type)) {
                usernames.add(array[1]);
            } else if ("role".equals(type)) {
                roleCodes.add(array[1]);
            } else if ("dept".equals(type)) {
                deptIds.add(array[1]);
            } else {
                // 如果type 不是预期类型，默认是人员用户名
                usernames.add(type);
            }
        }

        // Roles and departments are expanded to user ids, then to usernames, which merge with the
        // direct usernames in a set so duplicates vanish.
        if (roleCodes.size() > 0) {
            List<String> tempUserIdList = baseApi.queryUserIdsByRoleds(roleCodes);
            userIds.addAll(tempUserIdList);
        }
        if (deptIds.size() > 0) {
            List<String> tempUserIdList = baseApi.queryUserIdsByDeptIds(deptIds);
            userIds.addAll(tempUserIdList);
        }
        if (userIds.size() > 0) {
            String[] ids = userIds.toArray(new String[userIds.size()]);
            List<UserAccountInfo> list = baseApi.queryAllUserByIds(ids);
            if (list != null && list.size() > 0) {
                for (UserAccountInfo u : list) {
                    usernames.add(u.getUsername());
                }
            }
        }
        // Returns a comma-joined list in no fixed order, or null when nobody was found.
        if (usernames.size() > 0) {
            return String.join(",", usernames);
        }
        return null;
    }
}
