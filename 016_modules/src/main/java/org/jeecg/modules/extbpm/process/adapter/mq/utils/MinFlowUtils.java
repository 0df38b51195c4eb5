package org.jeecg.modules.extbpm.process.adapter.mq.utils;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ArrayUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Generated;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.flowable.engine.ManagementService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.runtime.ProcessInstance;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryCondition;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.system.vo.UserAccountInfo;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.bpm.cmd.CustomTimeStartJobCmd;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.adapter.entity.condition.ConditionGroup;
import org.jeecg.modules.extbpm.process.adapter.entity.Conditions;
import org.jeecg.modules.extbpm.process.adapter.enums.ConditionOperator;
import org.jeecg.modules.extbpm.process.adapter.exception.MinFlowBizException;
import org.jeecg.modules.extbpm.process.adapter.mapper.FlowTimerJobMapper;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.condition.ConditionOperators;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.date.DateRangeUtils;
import org.jeecg.modules.extbpm.process.common.WorkFlowGlobals;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.minides.enums.FormTableTypeEnums;
import org.jeecg.modules.minides.enums.SystemDateRangeEnums;
import org.jeecg.modules.minides.enums.SystemVariableEnums;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.quartz.TriggerUtils;
import org.quartz.impl.triggers.CronTriggerImpl;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component("minFlowUtils")
@Slf4j
public class MinFlowUtils {

    @Autowired
    public MongoTemplate mongoTemplate;

    @Autowired
    private RuntimeService runtimeService;

    @Autowired
    private ManagementService managementService;

    @Autowired
    private FlowTimerJobMapper flowTimerJobMapper;

    @Autowired
    private ISysBaseAPI baseApi;

    public static final String LOOP_ASSIGNEE_COLLECTION = "loopAssigneeCollection";

    /**
     * 把value字符串解析成对象
     *
     */
    public DesformSuperQuery parseSuperQuery(String queryCondition) { 
        DesformSuperQuery desformSuperQuery = new DesformSuperQuery();

        if (ObjectUtils.isNotEmpty(queryCondition)) {
            JSONArray jsonArray = JSONArray.parseArray(queryCondition);
            if (ObjectUtils.isNotEmpty(jsonArray)) {
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                String matchType = StringUtils.isEmpty(jsonObject.getString("matchType")) ? MatchTypeEnum.AND.name() : jsonObject.getString("matchType");
                String queryItems = jsonObject.getString("queryItems");
                
                JSONArray itemArray = JSONArray.parseArray(queryItems);
                List<SuperQueryItem> superQueryItems = new ArrayList<>();
                for (int i = 0; i < itemArray.size(); i++) {
                    JSONObject itemJson = itemArray.getJSONObject(i);
                    SuperQueryItem queryItem = new SuperQueryItem(itemJson);
                    superQueryItems.add(queryItem);
                }

                if (ObjectUtils.isNotEmpty(superQueryItems) && ObjectUtils.isNotEmpty(superQueryItems.get(0))) {
                    desformSuperQuery.setMatchType(MatchTypeEnum.getByValue(matchType));    
                    desformSuperQuery.setQueryItems(superQueryItems);    
                }
               
            }
        }
        return desformSuperQuery;
    }

    /**
     * 解析高级查询组合
     *
     */
    public void resolveSuperQueryValues(String formKey, String dataId, DesformSuperQuery desformSuperQuery) {
        if (ObjectUtils.isNotEmpty(desformSuperQuery)) {
            List<SuperQueryItem> queryItems = desformSuperQuery.getQueryItems();

            if (ObjectUtils.isNotEmpty(queryItems)) {
                for (SuperQueryItem queryItem: queryItems) {
                    try {
                        if (QueryRuleEnum.RANGE == queryItem.getRule()) {
                            String beginVal = queryItem.getBeginVal();
                            JSONObject json = null;
                            if (oConvertUtils.isNotEmpty(beginVal)) {
                                json = JSONObject.parseObject(beginVal);
                                resolveQueryItemValue(json, queryItem, formKey, dataId, "beginVal");
                            }
    
                            String endVal = queryItem.getEndVal();
                            if (oConvertUtils.isNotEmpty(endVal)) {
                                json = JSONObject.parseObject(endVal);
                                resolveQueryItemValue(json, queryItem, formKey, dataId, "endVal");
                            }
                        } else {
                            JSONObject jsonObject = JSONObject.parseObject(queryItem.getVal());
                            resolveQueryItemValue(jsonObject, queryItem, formKey, dataId, "");
                        }
                    } catch (Exception e) {
                        //值类型为String
                        log.info("值类型为String");
                    }
                    
                    String beginVal = queryItem.getBeginVal();
                    String endVal = queryItem.getEndVal();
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
    }

    private void resolveQueryItemValue(JSONObject jsonObject, SuperQueryItem queryItem, String formKey, String dataId, String valKey) {
        if (ObjectUtils.isNotEmpty(jsonObject)) {
            String formNodeType = jsonObject.getString("formNodeType");
            if (formNodeType.equals("system")) {
                String variableValue = jsonObject.getString("variableValue");
                if (SystemDateRangeEnums.exist(variableValue)) {
                    //特殊的日期值， 如：昨天
                    DateRangeUtils.fillDateRange(variableValue, queryItem);
                    return;
                } else if (variableValue.equals(SystemVariableEnums.nowDate.name())) {
                    if ("beginVal".equals(valKey)) {
                        queryItem.setBeginVal(DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd"));
                    } else if ("endVal".equals(valKey)) {
                        queryItem.setEndVal(DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd"));
                    } else {
                        queryItem.setVal(DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd"));
                    }
                   queryItem.setType(WidgetTypes.DATE.getType());
                }
                if (variableValue.equals(SystemVariableEnums.second.name())) {
                    if ("beginVal".equals(valKey)) {
                        queryItem.setBeginVal(DateUtils.getDate().getTime() / 1000+"");
                    } else if ("endVal".equals(valKey)) {
                        queryItem.setEndVal(DateUtils.getDate().getTime() / 1000+"");
                    } else {
                        queryItem.setVal(DateUtils.getDate().getTime() / 1000+""); 
                    }
                }
                if (variableValue.equals(SystemVariableEnums.millisecond.name())) {
                    long time = System.currentTimeMillis();
                    if ("beginVal".equals(valKey)) {
                        queryItem.setBeginVal(time+"");
                    } else if ("endVal".equals(valKey)) {
                        queryItem.setEndVal(time+"");
                    } else {
                        queryItem.setVal(time+"");
                    }
                }
                if (variableValue.equals(SystemVariableEnums.dataSourceId.name())) {
                    if ("beginVal".equals(valKey)) {
                        queryItem.setBeginVal(dataId);
                    } else if ("endVal".equals(valKey)) {
                        queryItem.setEndVal(dataId);
                    } else {
                        queryItem.setVal(dataId); 
                    }
                }
            } else {
                //表单数据
                DesignFormData designFormData = loadMongoFormData(formKey, dataId);
                if (ObjectUtils.isNotEmpty(designFormData)) {
                    String variableValue = jsonObject.getString("variableValue");
                    JSONObject sourceJsonObject = designFormData.getDesformData();
                    Object value = sourceJsonObject.get(variableValue);
                    String valueStr = "";
                    if (ObjectUtils.isNotEmpty(value)) {
                        valueStr = value.toString();
                    }
                    if ("beginVal".equals(valKey)) {
                        queryItem.setBeginVal(valueStr);
                    } else if ("endVal".equals(valKey)) {
                        queryItem.setEndVal(valueStr);
                    } else {
                        queryItem.setVal(valueStr);
                    }
                }
            }
        }
    }

    public void scheduleTimerJob(DesignFormData designFormData, ChildAttr childAttr, String processKey) {
        String formTableCode = childAttr.getFormTableCode();
        String triggerField = childAttr.getTriggerField();
        Integer executeType = childAttr.getExecuteType();
        Integer plusDate = oConvertUtils.getInt(childAttr.getPlusDate(), 0);
        Integer plusDateUnit = childAttr.getPlusDateUnit();
        String executionTime = childAttr.getExecutionTime();
        String triggerFieldType = childAttr.getTriggerFieldType();
        Integer cycleType = childAttr.getCycleType();

        JSONObject jsonObject = designFormData.getDesformData();
        Date triggerFieldValue = jsonObject.getDate(triggerField);
        String dataId = designFormData.getId();

        String hour = "1";
        String mins = "0";

        Date targetTime = null;
        String repeat = "";
        if (executeType.equals(2) && plusDate != null) {
            plusDate = -plusDate;
        }

        if (executeType.equals(1)) {
            //表示在时间字段触发
            targetTime = triggerFieldValue;
        } else if (ObjectUtils.isNotEmpty(triggerFieldValue)) {
            //表示达到时间字段+n个单位执行
            if (plusDateUnit == null) {//如果加时间单位为空， 默认为天
                targetTime = org.apache.commons.lang3.time.DateUtils.addDays(triggerFieldValue, plusDate);
            } else if (plusDateUnit.equals(1)) {//分
                targetTime = org.apache.commons.lang3.time.DateUtils.addMinutes(triggerFieldValue, plusDate);
            } else if (plusDateUnit.equals(2)) {//时
                targetTime = org.apache.commons.lang3.time.DateUtils.addHours(triggerFieldValue, plusDate);
            } else if (plusDateUnit.equals(3)) {//天
                targetTime = org.apache.commons.lang3.time.DateUtils.addDays(triggerFieldValue, plusDate);
            } 
        }

        Map timerJob = findTimerJob(processKey, dataId, triggerField);
        if (targetTime != null && ObjectUtils.isEmpty(timerJob)) {
            if (StringUtils.isNotEmpty(triggerFieldType) &&
                (triggerFieldType.equals("year")
                || triggerFieldType.equals("month")
                || triggerFieldType.equals("date"))
                && StringUtils.isNotEmpty(executionTime)) {
                String[] executionTimeArray = executionTime.split(":");
                hour = executionTimeArray[0];
                mins = executionTimeArray[1];
            }
            DateUtil.format(targetTime, "HH:mm:ss");

            if (StringUtils.isNotEmpty(executionTime)) {
                targetTime = org.apache.commons.lang3.time.DateUtils.addHours(targetTime, Integer.parseInt(hour));
                targetTime = org.apache.commons.lang3.time.DateUtils.addMinutes(targetTime, Integer.parseInt(mins));
            }
            //只有周期类型为1时才要求目标时间晚于当前时间
            boolean isAfter = !Integer.valueOf(1).equals(cycleType) || targetTime.after(DateUtils.getDate());
            if (isAfter) {
                //具体的，可以是一周几，或者几号，或者某年的几月几号
                //一周几，如： 0 0 10 ? * 1  表示每周日10点执行(*:一整月，?:一周, MON-SUN一周的英文)
                //某号， 如： 0 0 10 15 * ? 表示每月15号10点执行(*:一整月，?:一周)

                if (cycleType.equals(4)) { //每周
                    String week = getWeekNameUpper(targetTime);
                    repeat = MessageFormat.format("0 {0} {1} ? * {2}", mins, hour, week);
                } 
                if (cycleType.equals(3)) {  //每月
                    int day = targetTime.getDate();
                    //表示每月的几号
                    repeat = MessageFormat.format("0 {0} {1} {2} * ?", mins, hour, day);
                } 
                if (cycleType.equals(2)) {  //每年
                    int month = targetTime.getMonth() + 1;
                    int day = targetTime.getDate();
                    //0 20 11 7 8 ? 每年8月7日20分11点执行
                    repeat = MessageFormat.format("0 {0} {1} {2} {3} ?", mins, hour, day, month);
                }

                managementService.executeCommand(
                    new CustomTimeStartJobCmd(
                        processKey,
                        formTableCode,
                        dataId,
                        targetTime,
                        "admin",
                        repeat,
                        triggerField
                    )
                );
            }
        }
    }

    /**
     * 调用数据库查询定时任务
     *
     */
    public Map findTimerJob(String processKey, String dataId, String triggerField) {
        log.info("检测定时任务是否存在getTimerJob,dataId:{} ,processKey:{}", dataId, processKey);
        List mapList = flowTimerJobMapper.selectTimerJob(dataId, processKey);
        if (ObjectUtils.isNotEmpty(mapList)) {
            for (Object item: mapList) {
                Map map = (Map) item;
                String handlerCfg = MapUtil.getStr(map, "HANDLER_CFG_");
                JSONObject jsonObject = JSONObject.parseObject(handlerCfg);
                if (ObjectUtils.isNotEmpty(jsonObject)) {
                    String data_id = jsonObject.getString("BPM_DATA_ID");
                    String time_trigger_field = jsonObject.getString("TIME_TRIGGER_FIELD");

                    if (dataId.equals(data_id) && triggerField.equals(time_trigger_field)) {
                        return map;  
                    }
                }
            }
        }
        return null;
    }

    /**
     * 获取英文周
     *
     */
    public static String getWeekNameUpper(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("E", Locale.ENGLISH);
        String week = sdf.format(date);
        return week.toUpperCase();
    }
    
    /**
     * 构建出分支条件的排他网关表达式
     *
     */
    public static String buildBranchConditionExpression(String branchForm, List<ConditionGroup> groups) {
        StringBuilder sb = new StringBuilder();
        String content = "";
        sb.append("${");
        int i = 1;
        String branchFormExpress = "";

        if (oConvertUtils.isNotEmpty(branchForm)) {
            JSONObject branchFormJson = JSONObject.parseObject(branchForm);
            String formNodeId = branchFormJson.getString("formNodeId");
            if (! "start".equals(formNodeId)) {
                String formNodeType = branchFormJson.getString("formNodeType");
                String formTableCode = branchFormJson.getString("formTableCode");
                branchFormExpress = formTableCode + "." + formNodeType + "." + formNodeId + ".";
            }
        }
        if (ObjectUtils.isNotEmpty(groups)) {
            for (ConditionGroup group : groups) {
                int groupSize = groups.size();
                String matchType = group.getMatchType();
                if (groupSize > 1) {
                    sb.append("(");
                }
                List<Conditions> conditions = group.getQueryItems();
                if (ObjectUtils.isNotEmpty(conditions)) {
                    int j = 1;
                    for (Conditions c : conditions) {
                        if (StringUtils.isNotEmpty(c.getField())) {
                            boolean valIsObj = false;
                            String conditionValue = c.getVal();
                            if (oConvertUtils.isNotEmpty(conditionValue)) {
                                try {
                                    JSONObject.parseObject(conditionValue);
                                    valIsObj = true;
                                } catch (Exception e) {
                                    valIsObj = false;
                                }
                            }

                            QueryRuleEnum optType = c.getRule();
                            if (ObjectUtils.isNotEmpty(optType)) {
                                if (j > 1) {
                                    if ("or".equalsIgnoreCase(matchType)) {
                                        sb.append(" || ");
                                    } else {
                                        sb.append(" && ");
                                    }
                                }
                                j ++;
                                String exp = ConditionOperator.findExpress(optType.getCondition());
                                if (oConvertUtils.isNotEmpty(conditionValue)) {
                                    if (valIsObj) {
                                        //表示值是获取其他数据
                                        conditionValue = "'@@@" + conditionValue + "###'";
                                    } else {
                                        String type = c.getType();
                                        if ((!isNumberType(type)) && (!org.apache.commons.lang.StringUtils.isNumeric(conditionValue))) {
                                            conditionValue = "'" + conditionValue + "'";
                                        }
                                    } 
                                } else {
                                    conditionValue = "''";
                                }
                                String fieldName = "'" + branchFormExpress + c.getField() + "'";
                                if (QueryRuleEnum.RANGE == c.getRule()) {
                                    //范围条件分别解析起止值
                                    String beginValue = resolveConditionValue(c, c.getBeginVal());
                                    String endValue = resolveConditionValue(c, c.getEndVal());
                                    
                                    String expression = String.format(exp, fieldName, "execution.getId()", "execution.getProcessInstanceId()", beginValue, endValue);
                                    sb.append(" " + expression + " ");
                                } else {
                                    String expression = String.format(exp, fieldName, "execution.getId()", "execution.getProcessInstanceId()", conditionValue);
                                    sb.append(" " + expression + " ");
                                }
                            }
                        }
                    }
                }
                if (groupSize > 1) {
                    sb.append(")");
                }
                if (i < groupSize) {
                    sb.append(" || ");
                }
                i ++;
            }
            sb.append("}");
            content = sb.toString(); 
            if (content.equals("${}")) {
                content = "";
            }
        }
        return content;
    }

    //解析范围时的条件值
    private static String resolveConditionValue(Conditions c, String conditionValue) {
        if (oConvertUtils.isEmpty(conditionValue)) {
            return "''";
        }
        boolean valIsObj = false;
        try {
            JSONObject.parseObject(conditionValue);
            valIsObj = true;
        } catch (Exception e) {
            valIsObj = false;
        }
        if (valIsObj) {
            conditionValue = "'@@@" + conditionValue + "###'";
        } else {
            String type = c.getType();
            if ((!isNumberType(type)) && (!org.apache.commons.lang.StringUtils.isNumeric(conditionValue))) {
                conditionValue = "'" + conditionValue + "'";
            }
        } 
        return conditionValue;
    }

    public static Object resolveSystemOrEventValue(JSONObject jsonObject, Map<String, Object> params) {
        Object result = "";
        String variableValue = jsonObject.getString("variableValue");
        String formNodeType = jsonObject.getString("formNodeType");
        if ("system".equals(formNodeType)) {
            if (variableValue.equals(SystemVariableEnums.nowDate.name())) {
                result = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd");
            } 
            if (variableValue.equals(SystemVariableEnums.nowTime.name())) {
                result = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd HH:mm:ss");
            } 
            if (variableValue.equals(SystemVariableEnums.second.name())) {
                return System.currentTimeMillis()/1000;
            }
            if (variableValue.equals(SystemVariableEnums.millisecond.name())) {
                result = System.currentTimeMillis();
            }
        } else if ("userEvent".equals(formNodeType)) {
            result = params.get(variableValue);
        }

        return result;
    }

    /**
     * 解析出表达式条件， 并匹配
     * 匹配成功， 则返回true， 否则为false
     *
     */
    public static Boolean matchConditionGroups(List<ConditionGroup> groups, LoginUser eventUserInfo) {
        if (groups == null || groups.size() == 0) {
            return true;
        }
        Boolean flag = false;

        String userStr = JSON.toJSONStringWithDateFormat(eventUserInfo, "yyyy-MM-dd", new SerializerFeature[0]);
        Map<String, Object> params = JSONObject.parseObject(userStr, Map.class);
        
        Class clazz = ConditionOperators.class;
        for (ConditionGroup conditionGroup: groups) {
            List<Conditions> queryItems = conditionGroup.getQueryItems();
            if (queryItems == null || queryItems.size() == 0) {
                continue;
            }
            boolean conditionFlag = true;
            for (Conditions condition: queryItems) {
                String conditionField = condition.getField();

                //事件只读取简单数据
                Object eventFieldValue = params.get(conditionField);

                String conditionValue = condition.getVal();

                if (QueryRuleEnum.RANGE == condition.getRule()) {
                    String beginVal = condition.getBeginVal();
                    beginVal = resolveValueTemplate(beginVal, params);
                    String endVal = condition.getEndVal();
                    endVal = resolveValueTemplate(endVal, params);
                    String valStr = "";
                    if (oConvertUtils.isNotEmpty(beginVal) || oConvertUtils.isNotEmpty(endVal)) {
                        if (oConvertUtils.isNotEmpty(beginVal)) {
                            valStr += beginVal;
                        }
                        valStr += ",";
                        if (oConvertUtils.isNotEmpty(endVal)) {
                            valStr += endVal;
                        }
                    }
                    conditionValue = valStr;
                } else {
                    conditionValue = resolveValueTemplate(conditionValue, params);
                }

                QueryRuleEnum optType = condition.getRule();
                String methodName = oConvertUtils.camelName(optType.getCondition());
                Method method;
                try {
                    log.info("-------调用方法ConditionUtil.{},方法参数：[{}], [{}]------", methodName, eventFieldValue, conditionValue);
                    method = clazz.getMethod(methodName, Object.class, String.class);
                    Boolean matched = (Boolean)method.invoke(null, eventFieldValue, conditionValue);
                    conditionFlag = matched && conditionFlag;
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            
            if (conditionFlag) {
                flag = true;  
                break;
            }
            
        }

        return flag;
    }

    public static String resolveValueTemplate(String conditionValue, Map<String, Object> params) {
        boolean valIsObj = false;
        JSONObject conditionValJson = null;
        try {
            conditionValJson = JSONObject.parseObject(conditionValue);
            valIsObj = true;
        } catch (Exception e) {
            valIsObj = false;
        }
        if (valIsObj) {
            Object variableVal = resolveSystemOrEventValue(conditionValJson, params);
            if (variableVal == null) {
                conditionValue = "";
            } else {
                conditionValue = variableVal.toString();
            }
        } 
        return conditionValue;
    }
    
    /**
     * 构建出条件表达式
     *
     */
    public static String buildConditionScript(List<ConditionGroup> groups) {
        StringBuilder sb = new StringBuilder();
        String content = "";
        sb.append("${");
        int i = 1;
        if (ObjectUtils.isNotEmpty(groups)) {
            for (ConditionGroup group : groups) {
                int groupSize = groups.size();
                if (groupSize > 1) {
                    sb.append("(");
                }
                List<Conditions> conditions = group.getQueryItems();
                if (ObjectUtils.isNotEmpty(conditions)) {
                    int j = 1;
                    for (Conditions c : conditions) {
                        if (StringUtils.isNotEmpty(c.getField())) {
                            boolean valIsObj = false;
                            String conditionValue = c.getVal();
                            try {
                                JSONObject.parseObject(conditionValue);
                                valIsObj = true;
                            } catch (Exception e) {
                                valIsObj = false;
                            }

                            QueryRuleEnum optType = c.getRule();
                            if (ObjectUtils.isNotEmpty(optType)) {
                                if (j > 1) {
                                    sb.append(" && ");
                                }
                                j ++;
                                if (optType.getCondition().equalsIgnoreCase("empty")) {
                                    //为空，则直接比较表单数据是不是空字符串
                                    sb.append("(" + c.getField()); 
                                    sb.append("==null");
                                    sb.append(" || ");
                                    sb.append(c.getField());
                                    sb.append("==''");
                                    sb.append(")");
                                } else if (optType.getCondition().equalsIgnoreCase("not_empty")) {
                                    //非为空，则直接比较表单数据是不是非空字符串
                                    sb.append("(" + c.getField()); 
                                    sb.append("!=null");
                                    sb.append(" && ");
                                    sb.append(c.getField());
                                    sb.append("!=''");
                                    sb.append(")");
                                } else {
                                    sb.append(c.getField());
                                    if (QueryRuleEnum.EQ.equals(optType)) {
                                        sb.append("=="); 
                                    } else {
                                        sb.append(optType.getValue()); 
                                    }
                                    if (valIsObj) {
                                        //表示值是获取其他数据
                                        sb.append("@@@" + conditionValue + "###");
                                    } else {
                                        String type = c.getType();
                                        if ((!isNumberType(type)) && (!org.apache.commons.lang.StringUtils.isNumeric(conditionValue))) {
                                            sb.append("'" + conditionValue + "'");
                                        } else {
                                            sb.append(conditionValue);
                                        }
                                    } 
                                }
                                
                            }
                        }
                    }
                }
                if (groupSize > 1) {
                    sb.append(")");
                }
                if (i < groupSize) {
                    sb.append(" || ");
                }
                i ++;
            }
            sb.append("}");
            content = sb.toString(); 
            if (content.equals("${}")) {
                content = "";
            }
        }
        return content;
    }
    
    /**
     * 用参数值替换条件表达式中的变量占位符，并去掉表达式外壳
     *
     */
    public static String replaceVariableTokens(String conditionValue, Map<String, Object> params) {
        String text = conditionValue;
        if (conditionValue.contains("@@@")) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int start = text.indexOf("@@@");
            while (start >= 0) {
                int end = text.indexOf("###", start) + 3;
                String conditionText = text.substring(start, end);
                String objText = conditionText.replace("@@@", "").replace("###", "");
                JSONObject jsonObject = JSONObject.parseObject(objText);
                sb.append(text, from, start);
                if (ObjectUtils.isNotEmpty(jsonObject)) {
                    Object value = null;
                    String variableValue = jsonObject.getString("variableValue");

                    if (StringUtils.isNotEmpty(variableValue) && ObjectUtils.isNotEmpty(params)) {
                        value = params.get(variableValue);
                    }
                    if (ObjectUtils.isNotEmpty(value)) {
                        sb.append("'").append(escapeExpressionLiteral(value.toString())).append("'");
                    } else {
                        sb.append("''");
                    }
                } else {
                    sb.append(conditionText);
                }
                from = end;
                start = text.indexOf("@@@", from);
            }
            sb.append(text.substring(from));
            text = sb.toString();
        }

        return text.replace("${","").replace("}","");
    }

    private static String escapeExpressionLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public static boolean isNumberType(String type) {
        String[] numberTypes = new String[]{"number", "money", "rate", "slider", "date"};
        return ArrayUtil.contains(numberTypes, type);
    }

    public DesignFormData loadFormData(String formTableCode, String dataId) {
        DesignFormData designFormData = null;
        if (oConvertUtils.isNotEmpty(dataId)) {
            if ("sys_user".equalsIgnoreCase(formTableCode)) {
                JSONObject userJson = baseApi.queryUserById(dataId);
                if (userJson != null) {
                    //查询用户的部门
                    String username = userJson.getString("username");
                    List<String> departIds = baseApi.getDepartIdsByUsername(username);
                    if (departIds != null && departIds.size() > 0) {
                        userJson.put("depart", oConvertUtils.list2JSONArray(departIds));
                    }
                    designFormData = new DesignFormData();
                    designFormData.setDesformData(userJson);
                }
            } else if ("sys_depart".equalsIgnoreCase(formTableCode)){
                List<JSONObject> departs = baseApi.queryDepartsByIds(dataId);
                if (departs != null && departs.size() > 0) {
                    designFormData = new DesignFormData();
                    designFormData.setDesformData(departs.get(0));
                }
            } else if ("sys_role".equalsIgnoreCase(formTableCode)) {
                List<QueryCondition> conditions = new ArrayList<>();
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
        return designFormData;
    }

    /**
     *--------------  使用mongodb查询表单数据  ------------------
     *
     */
    public DesignFormData loadMongoFormData(String formKey, String dataId) {
        DesignFormData designFormData = null;
        Document document = mongoTemplate.findById(dataId, Document.class, formKey);
        if (ObjectUtils.isNotEmpty(document)) {
            designFormData = new DesignFormData(formKey, document);
        }
        return designFormData;
    }

    /**
     * designFormData 表单数据转换成vo
     *
     */
    public DesignFormDataVo toFormDataVo(DesignFormData designFormData){
        DesignFormDataVo designFormDataVo = new DesignFormDataVo();
        BeanUtils.copyProperties(designFormData, designFormDataVo);
        return designFormDataVo;
    }

    /**
     * 返回自定义表达式参与人的用户账号
     *
     */
    public Object getAssigneeUser(Boolean multiple, String executionId, String processInstanceId, String variableContentEncode) {
        log.info("自定义表达式 minFlowUtils.getAssigneeUser，multiple={}，executionId={}，processInstanceId={}，variableContentEncode={}", multiple, executionId, processInstanceId, variableContentEncode);

        String variableContent = null;
        try {
            variableContent = new String(Base64.getDecoder().decode(variableContentEncode), "UTF-8");
        } catch (Exception e) {
            variableContent = variableContentEncode;
        }

        log.info("variableContent={}", variableContent);
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (StringUtils.isNotEmpty(variableContent) && variableContent.startsWith("[") && variableContent.endsWith("]")) {
            //最终结果集，仅针对多字段  用！
            JSONArray result = new JSONArray();
            JSONArray distinctJsonArray = new JSONArray();
            // 多个字段走该逻辑
            JSONArray jsonObjectList = JSONObject.parseArray(variableContent);
            // 循环解析字段信息，并合并结果
            for (int i = 0; i < jsonObjectList.size(); i++) {
                JSONObject jsonObject = jsonObjectList.getJSONObject(i);
                Object oneResult = resolveAssigneeValue(multiple, executionId, processInstanceId, jsonObject);
                // 如果是多选数据，oneResult是数组，需循环合并
                if (oneResult instanceof JSONArray) {
                    if (oneResult != null && ((JSONArray) oneResult).size() > 0) {
                        result.addAll((JSONArray) oneResult);
                    }
                } else if (oConvertUtils.isNotEmpty(oneResult)) {
                    result.add(oneResult);
                }
            }
            log.info("合并多字段结果集合 ：{} ", result);
            List distinctList = result.stream().distinct().collect(Collectors.toList());
            distinctJsonArray.addAll(distinctList);
            log.info("合并多字段结果集合——去重 ：{} ", distinctJsonArray);
            //仅当multiple为false时需要对返回值进行转换
            if (multiple || distinctJsonArray == null || distinctJsonArray.size() <= 0) {
                return distinctJsonArray;
            }
            return distinctJsonArray.get(0);
        } else if (StringUtils.isNotEmpty(variableContent)) {
            //仅含一个字段的处理
            JSONObject jsonObject = JSONObject.parseObject(variableContent);
            return resolveAssigneeValue(multiple, executionId, processInstanceId, jsonObject);
        }
        log.info("自定义表达式 minFlowUtils.getAssigneeUser，结果为空");
        return "";
    }

    /**
     *
     * 处理自定义表达式参与人值
     * @param multiple  多选
     * @param executionId  流程实例executionId
     * @param processInstanceId 流程实例ID
     * @param jsonObject 字段对象信息
     */
    public Object resolveAssigneeValue(Boolean multiple, String executionId, String processInstanceId, JSONObject jsonObject) {
        try {
            if (jsonObject != null) {
                String formTableCode = jsonObject.getString("formTableCode");
                String fieldName = jsonObject.getString("fieldName");
                String nodeType = jsonObject.getString("nodeType");
                String nodeId = jsonObject.getString("nodeId");
                DesignFormData designFormData = null;
                if (FormTableTypeEnums.table.name().equals(nodeType)) {
                    designFormData = loadDeleteOrBusinessData(executionId, formTableCode);
                }
                if (FormTableTypeEnums.search.name().equals(nodeType)) {
                    String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, nodeId);
                    String dataId = runtimeService.getVariable(executionId, formDataSourceKey, String.class);
                    designFormData = loadMongoFormData(formTableCode, dataId);
                }

                if (FormTableTypeEnums.plus.name().equals(nodeType)) {
                    String formDataSourceKey = MessageFormat.format("flow:task:form_data:{0}:{1}", processInstanceId, nodeId);
                    String dataId = runtimeService.getVariable(executionId, formDataSourceKey, String.class);
                    designFormData = loadMongoFormData(formTableCode, dataId);
                }
                if (FormTableTypeEnums.getMoreUserDeptRole.name().equals(nodeType)) {
                    String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, nodeId);
                    String dataId = runtimeService.getVariable(executionId, formDataSourceKey, String.class);
                    designFormData = loadFormData(formTableCode, dataId);
                }

                if (ObjectUtils.isNotEmpty(designFormData)) {
                    Object resultDataValue = null;
                    JSONObject desformData = designFormData.getDesformData();
                    String dataValue = desformData.getString(fieldName);
                    log.info("自定义表达式 minFlowUtils.getAssigneeUser，dataValue = {}", dataValue);
                    if (ObjectUtils.isNotEmpty(dataValue)) {
                        if (dataValue.contains("[")) {
                            JSONArray jsonArray = JSONArray.parseArray(dataValue);
                            if (multiple || jsonArray == null || jsonArray.size() <= 0) {
                                resultDataValue = JSONArray.parseArray(dataValue);
                            } else {
                                resultDataValue = jsonArray.get(0);
                            }
                        } else {
                            resultDataValue = dataValue;
                        }

                        if (resultDataValue == null || oConvertUtils.isEmpty(resultDataValue)) {
                            return "";
                        }

                        Boolean isNeedTranslateToUserIds = jsonObject.getBoolean("isNeedTranslateToUserIds");
                        if (isNeedTranslateToUserIds == null || !isNeedTranslateToUserIds) {
                            return resultDataValue;
                        }

                        String fieldType = jsonObject.getString("fieldType");

                        if ("select-user".equals(fieldType) ) {
                            return resultDataValue;
                        }

                        //转换select-depart 为用户id
                        if ("select-depart".equals(fieldType)) {
                            List<String> deptIds = new ArrayList<>();
                            if (resultDataValue instanceof  JSONArray) {
                                deptIds = ((JSONArray) resultDataValue).toJavaList(String.class);
                            } else {
                                deptIds.add(resultDataValue.toString());
                            }

                            List<JSONObject> userAccountList = baseApi.queryUserAccountsByDeptIds(deptIds);
                            if (!CollectionUtils.isEmpty(userAccountList)) {
                                resultDataValue = JSONArray.parseArray(JSON.toJSONString(userAccountList));
                                return resultDataValue;  
                            }
                            return "";
                        }
                        return resultDataValue;
                    }
                }
            }
        } catch (Exception e) {
            log.error("表达式minFlowUtils.getAssigneeUser取值报错：" + e.getMessage(), e);
        }
        log.info("自定义表达式 minFlowUtils.getAssigneeUser，结果为空");
        return "";
    }

    //根据变量获取表单数据或者删除数据
    public DesignFormData loadDeleteOrBusinessData(String executionId, String formTableCode) {
        DesignFormData designFormData = null;

        JSONObject data = runtimeService.getVariable(executionId, "BPM_DELETE_DATA", JSONObject.class);
        if (data != null) {
            DesignFormDataVo designFormDataVo = JSONObject.toJavaObject(data, DesignFormDataVo.class);
            designFormData = new DesignFormData();
            BeanUtils.copyProperties(designFormDataVo, designFormData);
        } else {
            String dataId = runtimeService.getVariable(executionId, WorkFlowGlobals.BPM_DATA_ID, String.class);

            designFormData = loadMongoFormData(formTableCode, dataId);
        }

        return designFormData;
    }
    /**
     * 创建cron表达式
     *
     */
    public static String buildCronExpression(ChildAttr act) {
        //秒，分，时，日，月，周
        String cron = "0 {0} {1} {2} {3} {4}";
        String minutes = "0"; //默认0分执行
        String hourField = "*"; //默认一天的整点
        String dayField = "*"; //默认一整月
        String monthField = "*"; //默认每个月
        String weekField = "?"; //默认一周

        //获取分
        try {
            Date beginTime = DateUtils.parseDate(act.getBeginDateStr(), "yyyy-MM-dd HH:mm");
            if (beginTime.getMinutes() != 0) {
                minutes = beginTime.getMinutes() + "";
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        //获取都间隔小时
        Integer hourType = oConvertUtils.getInt(act.getHourType(), 1);
        if (hourType.equals(2)) {//时间范围
            Integer hourValueMin = act.getHourValueMin();
            Integer hourValueMax = act.getHourValueMax();
            hourField = hourValueMin + "-" + hourValueMax;
        } 
        if (hourType.equals(3)) {//具体时间
            Integer[] hourValues = act.getHourValues();
            String value = ArrayUtil.join(hourValues, ",");
            hourField = value;
        } 
        if (hourType.equals(4)) {//间隔时间
            Integer hourValueMin = act.getHourValueMin();
            Integer hourValueMax = act.getHourValueMax();
            hourField = hourValueMin + "/" + hourValueMax;
        }
        
        
        //获取间隔日期
        Integer dayValue = oConvertUtils.getInt(act.getDayValue(), 1);
        Integer dayOrWeekType = oConvertUtils.getInt(act.getDayOrWeekType(), 1);
        if (dayOrWeekType.equals(1)) {//日期

            if (dayValue.equals(2)) {//日期范围
                Integer dayValueMin = act.getDayValueMin();
                Integer dayValueMax = act.getDayValueMax();
                dayField = dayValueMin + "-" + dayValueMax;
            } 
            if (dayValue.equals(3)) {//具体日期
                Integer[] dayValues = act.getDayValues();
                String value = ArrayUtil.join(dayValues, ",");
                dayField = value; 
            } 
            if (dayValue.equals(4)) {//间隔日期
                Integer dayValueMin = act.getDayValueMin();
                Integer dayValueMax = act.getDayValueMax();
                dayField = dayValueMin + "/" + dayValueMax;
            }
            if (dayValue.equals(5)) {//最后一天
                Integer days = getDaysOfMonth();
                dayField = days + "";
            }
        }

        if (dayOrWeekType.equals(2)) {//星期
            String[] weekValue = act.getWeekValue();
            String value = ArrayUtil.join(weekValue, ",");

            dayField = "?";
            weekField = value; 
        }

        //获取具体月 
        Integer monthType = oConvertUtils.getInt(act.getMonthType(), 1);
        if (monthType.equals(2)) {//具体月份
            Integer[] monthValues = act.getMonthValues();
            String value = ArrayUtil.join(monthValues, ",");
            monthField = value;
        }
       

        //                        分     时     日    月      周
        return MessageFormat.format(cron, minutes, hourField, dayField, monthField, weekField);
    }

    /**
     * 获取执行时间表
     *
     */
    public static List<String> computeCronFireTimes(String cron, String beginDateStr, String endDate) {
        List<String> result = new ArrayList<>();
        try {
            //此对象用于获取cron时间表
            CronTriggerImpl cronTriggerImpl = new CronTriggerImpl();
            log.info("定时触发，起始时间：{}", beginDateStr);
            log.info("定时触发，cron：{}", cron);
            cronTriggerImpl.setCronExpression(cron);
            //起始时间
            Date beginTime = DateUtils.parseDate(beginDateStr, "yyyy-MM-dd HH:mm");
            //时间结束为2年后
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, 2);
            List<Date> dates = TriggerUtils.computeFireTimesBetween(cronTriggerImpl, null, beginTime, calendar.getTime());
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (int i = 0; i < 7 && i < dates.size(); i ++) {
                Date date = dates.get(i);
                if (StringUtils.isNotEmpty(endDate)) {
                    if (date.after(DateUtils.parseDate(endDate, "yyyy-MM-dd HH:mm"))) {
                        continue;
                    }
                }
                result.add(dateFormat.format(date));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static int getDaysOfMonth() {
        Date date = DateUtils.getDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.getActualMaximum(Calendar.DATE);
    } 

    /**
     * 复制ID替换
     */
    public static void replaceCopyTableCode(JSONObject valueObj, ExtActProcess process) {
        //根据配置的 表单ID = 副本ID  ，替换掉 副本事件的表单配置
        String processJson = process.getProcessJson();
        JSONObject node = JSONObject.parseObject(processJson);
        //流程属性
        JSONObject json = node.getJSONObject("attr");
        if (json.containsKey("copyTableRels")) {
            //获取所有表单id与副本表单id的关联关系
            JSONObject refs = json.getJSONObject("copyTableRels");
            if (valueObj.containsKey("formTableCode")) {
                String tableCode = valueObj.getString("formTableCode");
                if (refs.containsKey(tableCode)) {
                    String newCode = refs.getString(tableCode);
                    if (newCode != null) {
                        //更新为 副本的表单id
                        valueObj.put("formTableCode", newCode);
                    }
                }
            }
        }
    }

    /**
     * 获取指定部门id集合的用户列表
     * @param departIdString 部门id字符串，英文逗号分隔
     * @return 用户账户集合
     */
    public List<String> getDepartUsers(String departIdString) {
        return getDepartUsers(departIdString, 1);
    }

    /**
     *
     * @param departIdString 部门id字符串，英文逗号分隔
     * @param assigneeIsEmpty 为1时：无人不报错；其它：部门下无人时抛出异常
     */
    public List<String> getDepartUsers(String departIdString, int assigneeIsEmpty) {
        if (oConvertUtils.isNotEmpty(departIdString)) {
            List<String> deptIdList = splitIds(departIdString);
            List<String> userIds = baseApi.queryUserIdsByDeptIds(deptIdList);
            List<String> result = queryUsernamesByUserIds(userIds);
            if (result.isEmpty() && assigneeIsEmpty != 1) {
                List<JSONObject> departInfoList = baseApi.queryDepartsByIds(departIdString);
                String deptNames = departInfoList.stream()
                    .map(d -> d.getString("departName"))
                    .filter(name -> name != null && !name.isEmpty())
                    .collect(Collectors.joining("、"));
                String label = oConvertUtils.isNotEmpty(deptNames) ? deptNames : departIdString;
                throw new MinFlowBizException(
                    "会签审批人为空：部门 [" + label + "] 下未查询到任何成员，请检查部门人员配置"
                );
            }
            return result;
        }
        return new ArrayList<>();
    }

    /**
     * 获取指定部门id集合的用户列表
     * 用于多实例
     * @param departIdString 部门id字符串，英文逗号分隔
     * @param execution 实例信息
     * @return 用户账户集合
     */
    public List<String> getDepartUsersLoop(String departIdString, DelegateExecution execution) {
        return getDepartUsersLoop(departIdString, execution, 1);
    }

    /**
     *
     * @param departIdString 部门id字符串，英文逗号分隔
     * @param execution 实例信息
     * @param assigneeIsEmpty 为1时：无人不报错；其它：部门下无人时抛出异常
     */
    public List<String> getDepartUsersLoop(String departIdString, DelegateExecution execution, int assigneeIsEmpty) {
        List<String> list  = (List<String>)execution.getVariable(LOOP_ASSIGNEE_COLLECTION, List.class);
        if (list != null && list.size() != 0) {
            return list;
        } else {
            List<String> usersList = getDepartUsers(departIdString, assigneeIsEmpty);
            log.info(" >>> {}为空，初始化默认值："+usersList.toString(), LOOP_ASSIGNEE_COLLECTION);
            execution.setVariableLocal(LOOP_ASSIGNEE_COLLECTION, usersList);
            return usersList;
        }
    }

    /**
     * 获取指定角色id集合的用户列表
     * @param roleCodeString 角色Code字符串，英文逗号分隔
     * @return 用户账户集合
     */
    /** dataId 逗号分隔字符串转去重有序 List */
    public List<String> dataIdsToList(String content) {
        if (oConvertUtils.isEmpty(content)) {
            log.info("【多实例子流程】数据ID集合为空，跳过子流程");
            return new ArrayList<>();
        }
        return Arrays.stream(content.split(","))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .distinct()
                .collect(Collectors.toList());
    }

    public List<String> getRoleUsers(String roleCodeString) {
        List<String> userAccountList = null;
        if (oConvertUtils.isNotEmpty(roleCodeString)) {
            List<String> roleCodeList = splitIds(roleCodeString);
            userAccountList = baseApi.queryUserIdsByRoleds(roleCodeList);
            userAccountList = queryUsernamesByUserIds(userAccountList);
        }
        
        if (userAccountList == null) {
            userAccountList = new ArrayList<>();
        }
        return userAccountList;
    }

    /**
     * 获取指定角色id集合的用户列表
     * 用于多实例
     * @param roleCodeString 角色Code字符串，英文逗号分隔
     * @param execution 实例信息
     * @return 用户账户集合
     */
    public List<String> getRoleUsersLoop(String roleCodeString, DelegateExecution execution) {
        List<String> list  = (List<String>)execution.getVariable(LOOP_ASSIGNEE_COLLECTION, List.class);
        if (list != null && list.size() != 0) {
            return list;
        } else {
            List<String> usersList = getRoleUsers(roleCodeString);
            log.info(" >>> {}为空，初始化默认值："+usersList.toString(), LOOP_ASSIGNEE_COLLECTION);
            execution.setVariableLocal(LOOP_ASSIGNEE_COLLECTION, usersList);
            return usersList;
        }
    }

    /**
     * 获取指定岗位id集合的用户列表
     * @param positionIdString 岗位id字符串，英文逗号分隔
     * @return 用户账户集合
     */
    public List<String> getPositionUsers(String positionIdString) {
        List<String> userAccountList = null;
        if (oConvertUtils.isNotEmpty(positionIdString)) {
            List<String> positionIdList = splitIds(positionIdString);
            userAccountList = baseApi.queryUserIdsByPositionIds(positionIdList);
            userAccountList = queryUsernamesByUserIds(userAccountList);
        }
        
        if(null == userAccountList){
            userAccountList = new ArrayList<>();
        }

        return userAccountList;
    }

    /**
     * 获取指定岗位id集合的用户列表
     * @param positionIdString 岗位id字符串，英文逗号分隔
     * @param execution 实例信息
     * @return 用户账户集合
     */
    public List<String> getPositionUsersLoop(String positionIdString, DelegateExecution execution) {
        List<String> list  = (List<String>)execution.getVariable(LOOP_ASSIGNEE_COLLECTION, List.class);
        if (list != null && list.size() != 0) {
            return list;
        } else {
            List<String> usersList = getPositionUsers(positionIdString);
            log.info(" >>> {}为空，初始化默认值："+usersList.toString(), LOOP_ASSIGNEE_COLLECTION);
            execution.setVariableLocal(LOOP_ASSIGNEE_COLLECTION, usersList);
            return usersList;
        }
    }

    private List<String> splitIds(String string){
        String[] arr = string.split(",");
        List<String> list = new ArrayList<>();
        for(String id : arr){
            list.add(id.trim());
        }
        return list;
    }

    private List<String> queryUsernamesByUserIds(List<String> userIds){
        if(userIds != null && userIds.size() > 0){
            String[] ids = new String[userIds.size()];
            ids = userIds.toArray(ids);
            List<UserAccountInfo> userAccountInfoList = baseApi.queryAllUserByIds(ids);
            if (userAccountInfoList != null && userAccountInfoList.size() > 0) {
                Set<String> userNames = new HashSet<>();
                for (UserAccountInfo u : userAccountInfoList) {
                    userNames.add(u.getUsername());
                }
                return new ArrayList<>(userNames);
            }else{
                return new ArrayList<>();
            }
        }else{
            return new ArrayList<>();
        }
    }

    @Generated
    public MinFlowUtils(final MongoTemplate mongoTemplate, final RuntimeService runtimeService, final ManagementService managementService, final FlowTimerJobMapper flowTimerJobMapper, final ISysBaseAPI baseApi) {
        this.mongoTemplate = mongoTemplate;
        this.runtimeService = runtimeService;
        this.managementService = managementService;
        this.flowTimerJobMapper = flowTimerJobMapper;
        this.baseApi = baseApi;
    }

    public static JSONObject parseConditionJson(String val) {
        if (oConvertUtils.isEmpty(val) || !val.trim().startsWith("{")) {
            return null;
        }
        try {
            return JSONObject.parseObject(val);
        } catch (Exception e) {
            log.warn("条件值不是变量对象：{}", val);
            return null;
        }
    }
}
