/*
 * Runs the data step of a process node: it either inserts one form row or fetches matching rows,
 * either from the form data service or from a list cached in Redis. init must run first; it reads
 * the current execution and parses the node's JSON config into childAttr, which every later step
 * reads. Field values in the config may be JSON descriptors instead of literals, and
 * replaceVariable, getValue and getVariableValue turn them into real values from process
 * variables, other nodes' rows or the clock. Rows created or found are linked to later nodes
 * through process variables whose keys join the process instance id and a node id.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate.datahandle;

import cn.hutool.core.util.ArrayUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.impl.persistence.entity.ExecutionEntity;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.extbpm.process.adapter.d.f;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.MinFlowUtils;
import org.jeecg.modules.extbpm.process.common.WorkFlowGlobals;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNodeDeployment;
import org.jeecg.modules.extbpm.service.ProcessUtils;
import org.jeecg.modules.extbpm.process.adapter.constant.MiniDesConstant;
import org.jeecg.modules.minides.enums.FormTableTypeEnums;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 多行数据处理基类
 */
public class BaseDataDelegate{
    private static final Logger log = LoggerFactory.getLogger(BaseDataDelegate.class);

    /**
     * Form data service used to insert rows, run paged queries and load single rows by table code
     * and id.
     */
    @Autowired
    public IDesignFormDataService designFormDataService;

    /**
     * Used only by queryRedisData to read a cached row list.
     */
    @Autowired
    public RedisUtil redisUtil;

    /**
     * These fields are filled by init from the current execution and act as shared state for every
     * other method in the class.
     */
    public String processInstanceId;
    public String processKey;
    public ExtActProcess extActProcess;
    public String processId;
    public String activityId;
    public String executeId;
    public String deploymentId;
    public ProcessUtils processUtils;
    public MinFlowUtils minFlowUtils;
    public ExtActProcessNodeDeployment extActProcessNode;
    public ChildAttr childAttr;

    /**
     * Kept so later steps can read and write process variables on the same execution.
     */
    public DelegateExecution delegateExecution;

    /**
     * Returns true only when the process record, the node deployment record and a non-empty node
     * config are all found; in that case childAttr is parsed. The id fields are set even when it
     * returns false.
     */
    public Boolean init(DelegateExecution delegateExecution) {
        ExecutionEntity executionEntity = (ExecutionEntity) delegateExecution;
        this.delegateExecution = delegateExecution;

        this.processInstanceId = delegateExecution.getProcessInstanceId();
        // Both helpers are looked up by bean name here, not injected, so they are null until init
        // has run.
        this.processUtils = (ProcessUtils) SpringContextUtils.getBean("processUtils");
        this.minFlowUtils = (MinFlowUtils) SpringContextUtils.getBean("minFlowUtils");

        this.processKey = executionEntity.getProcessDefinitionKey();
        this.executeId = delegateExecution.getId();
        this.extActProcess = this.processUtils.getExtActProcessByProcessKey(processKey);
        deploymentId = executionEntity.getDeploymentId();
        // Without a process record, processId, activityId and childAttr stay unset and the method
        // returns false.
        if(ObjectUtils.isNotEmpty(this.extActProcess)) {
            this.processId = extActProcess.getId();
            this.activityId = executionEntity.getActivityId();

            if(ObjectUtils.isNotEmpty(this.extActProcess)) {
                extActProcessNode = processUtils.getExtActProcessNodeDeployment(processId,deploymentId,activityId);
                if(ObjectUtils.isNotEmpty(extActProcessNode)){
                    String nodeConfigJson = extActProcessNode.getNodeConfigJson();
                    if(StringUtils.isNotEmpty(nodeConfigJson)){
                        // childAttr carries the form table code, the model, the search group, the
                        // sort settings and the row limit used by the other methods.
                        childAttr = JSON.parseObject(nodeConfigJson, ChildAttr.class);
                        return true;
                    }
                }
            }
        }
        // A false result means childAttr may be null, and initSuperQuery and queryRedisData read
        // it without a null check.
        return false;
    }

    // 2 增
    public void executeAdd() {
        // Inserts one row built from the config model, after resolving its descriptors. Does
        // nothing when childAttr or its table code is empty.
        if(ObjectUtils.isNotEmpty(childAttr)){
            String model = childAttr.getFormModel();
            String formTableCode = childAttr.getFormTableCode();
            if(StringUtils.isNotEmpty(formTableCode)){
                DesignFormData formData = new DesignFormData();
                formData.setDesformCode(formTableCode);
                JSONObject desformData = JSON.parseObject(model);
                // Passing null data makes getValue look every referenced row up by node type.
                replaceVariable(desformData, null);
                formData.setDesformData(desformData);
                formData.setTriggerProcess(false);
                Result<?> result = designFormDataService.addOne(formData);
                if (result.isSuccess()) {
                    JSONObject value = (JSONObject) result.getResult();
                    // The key joins this process instance and this node, for example instance p1
                    // and node add1 give flow:task:form_data:p1:add1; getValue reads the same
                    // pattern for plus-type nodes.
                    String format = MessageFormat.format("flow:task:form_data:{0}:{1}", processInstanceId, activityId);
                    String dataId = value.getString("dataId");
                    log.debug("------------添加数据节点: {}--------------",dataId);
                    delegateExecution.setVariable(format,dataId);
                }
            }
        }
    }

    // 3 查
    public DesformSuperQuery initSuperQuery() {
        // Builds the query from the config's search group and then replaces each item's value when
        // that value parses as a JSON descriptor. Needs init to have set childAttr.
        DesformSuperQuery desformSuperQuery = minFlowUtils.parseSuperQuery(childAttr.getSearchFieldGroup());
        if(ObjectUtils.isNotEmpty(desformSuperQuery)){
            List<SuperQueryItem> queryItems = desformSuperQuery.getQueryItems();
            if(ObjectUtils.isNotEmpty(queryItems)){
                for (SuperQueryItem queryItem : queryItems) {
                    try{
                        // If val is not JSON, the exception is caught below and the item keeps its
                        // original value as a literal.
                        JSONObject jsonObject = JSONObject.parseObject(queryItem.getVal());
                        if(ObjectUtils.isNotEmpty(jsonObject)){
                            String formNodeType = jsonObject.getString("formNodeType");
                            // System values that resolve to empty leave val unchanged, whereas the
                            // other two branches set it to an empty string.
                            if(formNodeType.equals("system")){
                                Object variableValue = this.getVariableValue(jsonObject);
                                if(ObjectUtils.isNotEmpty(variableValue)){
                                    queryItem.setVal(variableValue.toString());
                                }
                            }else if(formNodeType.equals("variable")){
                                // variableValue here is the name of a process variable, not a
                                // value.
                                String variableValue = jsonObject.getString("variableValue");
                                Object variable = delegateExecution.getVariable(variableValue);
                                if(ObjectUtils.isNotEmpty(variable)){
                                    queryItem.setVal(variable.toString());
                                }else{
                                    queryItem.setVal("");
                                }
                            }else{
                                // Reads a field from another node's row; no row is passed, so the
                                // lookup goes by node type.
                                Object value = this.getValue(jsonObject,null);
                                if(ObjectUtils.isNotEmpty(value)){
                                    queryItem.setVal(value.toString());
                                }else{
                                    queryItem.setVal("");
                                }
                            }
                        }
                    }catch (Exception e){
                        // Reached for items whose value is a plain string, which is then used as
                        // it stands.
                        log.info("值类型为String");
                    }
                }
            }
        }
        return desformSuperQuery;
    }

    // 3 查
    public List<DesignFormData> executeQuery() {
        // Runs a single page query against the form table and returns that page's records, or null
        // when childAttr or the table code is empty.
        if(ObjectUtils.isNotEmpty(childAttr)){
            String formTableCode = childAttr.getFormTableCode();
            if(StringUtils.isNotEmpty(formTableCode)){
                DesformSuperQuery desformSuperQuery = this.initSuperQuery();
                Page page = new Page();
                String sortField = childAttr.getSortField();
                String sortType = childAttr.getSortType();
                Boolean ignoreSortRule = childAttr.getIgnoreSortRule();
                // The configured field is used only when it is set and ignoreSortRule is false;
                // otherwise rows are newest first by update_time.
                if(StringUtils.isNotEmpty(sortField) && !ignoreSortRule){
                    List<OrderItem> queryOrder = getQueryConditionOrders(sortField,sortType);
                    page.setOrders(queryOrder);
                }else{
                    List<OrderItem> queryOrder = getQueryOrderByUpdateTime();
                    page.setOrders(queryOrder);
                }

                // A missing limit defaults to 100, so the page size is never null and the
                // following check always passes.
                Long limitNum = ObjectUtils.isEmpty(childAttr.getLimitNum())?100L:childAttr.getLimitNum().longValue();
                if(ObjectUtils.isNotEmpty(limitNum)){
                    page.setSize(limitNum);
                }

                // Only the page's records are returned, so at most limitNum rows come back.
                Result<?> result = designFormDataService.pageList(formTableCode,page,desformSuperQuery);
                IPage<DesignFormData> iPage = (IPage<DesignFormData>) (result.getResult());
                return iPage.getRecords();
            }
        }
        return null;
    }

    /**
     * Only the exact string desc sorts descending; null, DESC or asc all give ascending.
     */
    public static List<OrderItem> getQueryConditionOrders(String column, String value){
        List<OrderItem> orderList = new ArrayList<>();
        if("desc".equals(value)){
            orderList.add(OrderItem.desc(column));
        }else{
            orderList.add(OrderItem.asc(column));
        }
        return orderList;
    }

    /**
     * Fallback order, newest update first.
     */
    public static List<OrderItem> getQueryOrderByUpdateTime(){
        List<OrderItem> orderList = new ArrayList<>();
        orderList.add(OrderItem.desc("update_time"));
        return orderList;
    }

    /**
     * Chooses the order the same way executeQuery does inline, for callers that hold only a
     * ChildAttr.
     */
    public static List<OrderItem> getQueryConditionOrders(ChildAttr childAttr){
        String sortField = childAttr.getSortField();
        String sortType = childAttr.getSortType();
        Boolean ignoreSortRule = childAttr.getIgnoreSortRule();
        if(StringUtils.isNotEmpty(sortField) && !ignoreSortRule){
            return getQueryConditionOrders(sortField,sortType);
        }else{
            return getQueryOrderByUpdateTime();
        }
    }


    /**
     * 从Redis取出数据，进行查询
     */
    public List<DesignFormData> queryRedisData(String formDataSourceKey) {
        // 从Redis中拿数据
        String redisDataKey = delegateExecution.getVariable(formDataSourceKey, String.class);
        // The process variable named by formDataSourceKey holds a Redis key, and the cached value
        // at that key is read as a list of rows. Null is returned when either the key or the list
        // is empty.
        if(StringUtils.isNotEmpty(redisDataKey)){
            List<DesignFormData> redisDataList = (List<DesignFormData>) redisUtil.get(redisDataKey);
            if(ObjectUtils.isNotEmpty(redisDataList)){
                // 按照最大上限条数处理
                Long limitNum = ObjectUtils.isEmpty(childAttr.getLimitNum())?100L:childAttr.getLimitNum().longValue();
                // Truncation happens before sorting and filtering, so the kept rows are the first
                // limitNum in cached order, and filtering can leave fewer; with 150 cached rows
                // and no limit, rows 0 to 99 are kept.
                if(redisDataList.size() > limitNum.intValue()){
                    redisDataList = redisDataList.subList(0, limitNum.intValue());
                }
                // 按照某个字段排序
                String sortField = childAttr.getSortField();
                String sortType = childAttr.getSortType();
                if(StringUtils.isNotEmpty(sortField)){
                    // d1 and d2 are swapped into v2 and v1, so desc compares d2 to d1 and gives
                    // descending order, while any other type gives ascending. Values compare as
                    // strings, so 10 sorts before 9.
                    redisDataList.sort((d1,d2) -> {
                        String v1 = d2.getDesformData().getString(sortField);
                        String v2 = d1.getDesformData().getString(sortField);
                        if(StringUtils.isNotEmpty(v1)&&StringUtils.isNotEmpty(v2)){
                            if("desc".equals(sortType)){
                                return v1.compareTo(v2);
                            }else{
                                return v2.compareTo(v1);
                            }
                        }
                        // Rows with an empty value are placed after the others, whatever the
                        // sort direction.
                        if(!StringUtils.isNotEmpty(v1)&&!StringUtils.isNotEmpty(v2)){
                            return 0;
                        }
                        return StringUtils.isNotEmpty(v1) ? 1 : -1;
                    });
                }
                // 按照条件筛选
                DesformSuperQuery desformSuperQuery = this.initSuperQuery();
                MatchTypeEnum matchType = desformSuperQuery.getMatchType();
                List<SuperQueryItem> queryItems = desformSuperQuery.getQueryItems();

                // 按照低代码的方式条件筛选
                List<DesignFormData> finalRedisDataList = redisDataList;
                // num counts the query items a row satisfies, each tested by ruleValue against the
                // row's field value.
                List<DesignFormData> filterList = finalRedisDataList.stream().filter(data -> {
                    JSONObject formData = data.getDesformData();
                    int num = 0;
                    if(ObjectUtils.isNotEmpty(queryItems)){
                        for (SuperQueryItem superQueryItem : queryItems) {
                            String field = superQueryItem.getField();
                            String val = superQueryItem.getVal();
                            String type = superQueryItem.getType();
                            QueryRuleEnum rule = superQueryItem.getRule();

                            boolean ruleValue = ruleValue(val, formData.get(field), type, rule);
                            if(ruleValue){
                                num++;
                            }
                        }
                    }

                    // AND keeps a row only if every item matched; any other match type keeps it if
                    // at least one did. With an empty item list, AND keeps every row and the other
                    // types keep none.
                    if(MatchTypeEnum.AND.equals(matchType)){
                        return num == queryItems.size();
                    }
                    return num > 0;
                }).collect(Collectors.toList());

                return filterList;
            }
        }
        return null;
    }

    /**
     * Overwrites, in place, each entry whose value is a JSON descriptor with its resolved value;
     * entries that are not JSONObjects stay as literals. data, when given, is used for fields that
     * refer to its own table.
     */
    public void replaceVariable(JSONObject desformData, DesignFormData data) {
        if(ObjectUtils.isNotEmpty(desformData)){
            Set<Map.Entry<String, Object>> entries = desformData.entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                Object value = entry.getValue();
                String key = entry.getKey();
                // Only nested objects are treated as descriptors; empty objects are left as they
                // are.
                if(value instanceof JSONObject){
                    JSONObject jsonObject = (JSONObject) value;
                    if(ObjectUtils.isNotEmpty(jsonObject)){
                        String formNodeType = jsonObject.getString("formNodeType");
                        if(formNodeType.equals("system")){
                            desformData.put(key, this.getVariableValue(jsonObject));
                        }else if(formNodeType.equals("variable")){
                            String variableValue = jsonObject.getString("variableValue");
                            desformData.put(key, delegateExecution.getVariable(variableValue));
                        }else{
                            desformData.put(key, this.getValue(jsonObject,data));
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves a descriptor to the field named by variableValue in some row. It returns null when
     * formNodeType is empty or no row is found.
     */
    public Object getValue(JSONObject jsonObject,DesignFormData data) {
        String formNodeId = jsonObject.getString("formNodeId");
        String formNodeType = jsonObject.getString("formNodeType");
        String formTableCode = jsonObject.getString("formTableCode");
        String variableValue = jsonObject.getString("variableValue");

        if(StringUtils.isNotEmpty(formNodeType)){
            DesignFormData designFormData = null;

            // The passed row takes priority when its table code matches the descriptor's, which
            // saves a lookup.
            if(ObjectUtils.isNotEmpty(data) && formTableCode.equals(data.getDesformCode())){
                designFormData = data;
            }

            // Table-type nodes read the row the process was started with, or the copy held in the
            // variable named BPM_DELETE_DATA.
            if(FormTableTypeEnums.table.name().equals(formNodeType) && ObjectUtils.isEmpty(designFormData)){
                designFormData = getStartDesFormData(formTableCode);
            }

            // 查询节点：取该节点查到的数据
            if(FormTableTypeEnums.search.name().equals(formNodeType) && ObjectUtils.isEmpty(designFormData)){
                // The search node's row id is read from a variable under the get_data key and that
                // node's id.
                String format = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                String dataId = delegateExecution.getVariable(format, String.class);
                designFormData = designFormDataService.getById(formTableCode, dataId);
            }

            // 如果是新增数据进来，此处会有有值
            if(FormTableTypeEnums.plus.name().equals(formNodeType) && ObjectUtils.isEmpty(designFormData)){
                // Reads the row id that executeAdd stored for the node named by formNodeId.
                String format = MessageFormat.format("flow:task:form_data:{0}:{1}", processInstanceId, formNodeId);
                String dataId = delegateExecution.getVariable(format, String.class);
                designFormData = designFormDataService.getById(formTableCode, dataId);
            }

            // The value is the raw field object, such as a string or a number, not its text form.
            if(ObjectUtils.isNotEmpty(designFormData)){
                return designFormData.getDesformData().get(variableValue);
            }
        }
        return null;
    }

    /**
     * 按照规则进行值筛选
     */
    private boolean ruleValue(Object val, Object value, String type, QueryRuleEnum queryRuleEnum) {
        // Returns whether a row's field value satisfies one query item. Value-based rules compare
        // value.toString() with val; an empty field value matches only the EMPTY rule.
        if(ObjectUtils.isNotEmpty(value)){
            if (QueryRuleEnum.EQ.equals(queryRuleEnum) && value.toString().equals(val)) {
                return true;
            }
            if (QueryRuleEnum.NE.equals(queryRuleEnum) && !value.toString().equals(val)) {
                return true;
            }
            // LIKE matches a substring anywhere, so val ab matches xaby. LEFT_LIKE and RIGHT_LIKE
            // below test the end and the start.
            if (QueryRuleEnum.LIKE.equals(queryRuleEnum) && ObjectUtils.isNotEmpty(val)
                    && value.toString().indexOf(val.toString()) != -1) {
                return true;
            }
            if (QueryRuleEnum.LEFT_LIKE.equals(queryRuleEnum) && ObjectUtils.isNotEmpty(val)
                    && value.toString().endsWith(val.toString())) {
                return true;
            }
            if (QueryRuleEnum.RIGHT_LIKE.equals(queryRuleEnum) && ObjectUtils.isNotEmpty(val)
                    && value.toString().startsWith(val.toString())) {
                return true;
            }
            // IN is tested as a substring test of val inside the field value, not as membership in
            // a list.
            if (QueryRuleEnum.IN.equals(queryRuleEnum) && ObjectUtils.isNotEmpty(val)
                    && value.toString().contains(val.toString())) {
                return true;
            }
            // Any non-empty field value matches NOT_EMPTY, whatever val is.
            if (QueryRuleEnum.NOT_EMPTY.equals(queryRuleEnum)) {
                return true;
            }

            // 筛选数字 或 金额
            if(ArrayUtil.contains(MiniDesConstant.NUMBER_TYPE,type) && ObjectUtils.isNotEmpty(val)){
                // Both sides are parsed as whole numbers here, while money uses BigDecimal below.
                if("number".equals(type) || "integer".equals(type)){
                    Integer numberVal = Integer.parseInt(val.toString());
                    Integer numberValue = Integer.parseInt(value.toString());

                    if(QueryRuleEnum.GT.equals(queryRuleEnum)){ // 大于
                        return numberValue > numberVal;
                    }

                    if(QueryRuleEnum.GE.equals(queryRuleEnum)){ // 大于等于
                        return numberValue >= numberVal;
                    }

                    if(QueryRuleEnum.LT.equals(queryRuleEnum)){ // 小于
                        return numberValue < numberVal;
                    }

                    if(QueryRuleEnum.LE.equals(queryRuleEnum)){ // 小于等于
                        return numberValue <= numberVal;
                    }
                }

                if("money".equals(type)){
                    // BigDecimal compareTo ignores scale, so with GE, field 12.50 against val 12.5
                    // gives 0 and passes.
                    BigDecimal bigVal = new BigDecimal(val.toString());
                    BigDecimal bigValue = new BigDecimal(value.toString());
                    if(QueryRuleEnum.GT.equals(queryRuleEnum)){ // 大于
                        return bigValue.compareTo(bigVal) == 1;
                    }

                    if(QueryRuleEnum.GE.equals(queryRuleEnum)){ // 大于等于
                        return bigValue.compareTo(bigVal) >= 0;
                    }

                    if(QueryRuleEnum.LT.equals(queryRuleEnum)){ // 小于
                        return bigValue.compareTo(bigVal) == -1;
                    }

                    if(QueryRuleEnum.LE.equals(queryRuleEnum)){ // 小于等于
                        return bigValue.compareTo(bigVal) <= 0;
                    }
                }
            }
        }else if(QueryRuleEnum.EMPTY.equals(queryRuleEnum)){// 如果value值空，此时是查找空的
            return true;
        }
        // Reached when no rule matched, or a numeric type matched no comparison rule.
        return false;
    }

    /**
     * Gives the process's start row, built from the variable named BPM_DELETE_DATA when that is
     * set, or loaded from the table by the BPM_DATA_ID variable otherwise.
     */
    public DesignFormData getStartDesFormData(String formTableCode) {
        DesignFormData data = null;
        // When the variable exists, the database is not consulted and the row's fields are copied
        // from the stored JSON.
        JSONObject deleteData = delegateExecution.getVariable("BPM_DELETE_DATA", JSONObject.class);
        if(deleteData != null){ // 删除的数据
            DesignFormDataVo designFormDataVo = JSONObject.toJavaObject(deleteData,DesignFormDataVo.class);
            data = new DesignFormData();
            BeanUtils.copyProperties(designFormDataVo,data);
        }else{
            // formTableCode is used only in this branch; the copied row keeps whatever code the
            // stored JSON carried.
            String dataId = delegateExecution.getVariable(WorkFlowGlobals.BPM_DATA_ID, String.class);
            data = designFormDataService.getById(formTableCode, dataId);
        }
        return data;
    }

    /**
     * Maps the descriptor's variableValue onto the name() of several f constants and computes the
     * matching value; a name that matches none yields an empty string.
     */
    private Object getVariableValue(JSONObject jsonObject) {
        Object variable = "";
        String variableValue = jsonObject.getString("variableValue");
        // Each name is checked with its own if, so at most one of them can match.
        if(variableValue.equals(f.nowDate.name())){
            Date now = DateUtils.getDate();
            variable = DateUtils.formatDate(now,"yyyy-MM-dd");
        }
        if(variableValue.equals(f.second.name())){
            Date date = DateUtils.getDate();
            // Whole seconds since the epoch, as a long; 12345 ms gives 12.
            variable = date.getTime() / 1000;
        }
        if(variableValue.equals(f.millisecond.name())){
            variable = System.currentTimeMillis();
        }
        if(variableValue.equals(f.dataSourceId.name())){
            variable = delegateExecution.getVariable(WorkFlowGlobals.BPM_DATA_ID, String.class);
        }
        if(variableValue.equals(f.executeId.name())){
            variable = executeId;
        }
        // The result type varies: a string for the date and ids, a long for the two time counts.
        return variable;
    }
}
