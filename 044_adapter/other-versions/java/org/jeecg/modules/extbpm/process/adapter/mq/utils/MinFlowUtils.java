package org.jeecg.modules.extbpm.process.adapter.mq.utils;

import cn.hutool.core.date.DateField;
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

import org.apache.commons.lang.StringUtil;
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
import org.jeecg.modules.extbpm.process.adapter.entity.condition.Conditions;
import org.jeecg.modules.extbpm.process.adapter.exception.MinFlowBizException;
import org.jeecg.modules.extbpm.process.adapter.expression.ExpressionTemplateUtils;
import org.jeecg.modules.extbpm.process.adapter.mapper.FlowTimerJobMapper;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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

    public DesformSuperQuery parseSuperQuery(String queryCondition) {
        DesformSuperQuery desformSuperQuery = new DesformSuperQuery();
        if (ObjectUtils.isNotEmpty(queryCondition)) {
            JSONArray jsonArray = JSONArray.parseArray(queryCondition);
            if (ObjectUtils.isNotEmpty(jsonArray)) {
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                String matchType = StringUtil.isEmpty(jsonObject.getString("matchType")) ? MatchTypeEnum.AND.name() : jsonObject.getString("matchType");
                String queryItems = jsonObject.getString("queryItems");
                JSONArray itemArray = JSONArray.parseArray(queryItems);
                List<SuperQueryItem> superQueryItems = new ArrayList<>();
                for (int i = 0; i < itemArray.size(); i++) {
                    JSONObject temp = itemArray.getJSONObject(i);
                    SuperQueryItem queryItem = new SuperQueryItem(temp);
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

    public void applySuperQueryValues(String formKey, String dataId, DesformSuperQuery desformSuperQuery) {
        if (ObjectUtils.isNotEmpty(desformSuperQuery)) {
            List<SuperQueryItem> queryItems = desformSuperQuery.getQueryItems();
            if (ObjectUtils.isNotEmpty(queryItems)) {
                // 查询条件
                for (SuperQueryItem queryItem : queryItems) {
                    try {
                        // 判断值是不是区间
                        if (QueryRuleEnum.RANGE == queryItem.getRule()) {
                            JSONObject beginJson = parseConditionJson(queryItem.getBeginVal());
                            if (beginJson != null) {
                                fillQueryItemValue(beginJson, queryItem, formKey, dataId, "beginVal");
                            }
                            JSONObject endJson = parseConditionJson(queryItem.getEndVal());
                            if (endJson != null) {
                                fillQueryItemValue(endJson, queryItem, formKey, dataId, "endVal");
                            }
                        } else {
                            // 值不是区间
                            JSONObject jsonObject = JSONObject.parseObject(queryItem.getVal());
                            fillQueryItemValue(jsonObject, queryItem, formKey, dataId, "");
                        }
                    } catch (Exception e) {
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
            org.jeecg.modules.extbpm.process.adapter.mq.utils.condition.LinkRecordQueryHelper.expandLinkRecordQuery(desformSuperQuery, formKey);
        }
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

    private void fillQueryItemValue(JSONObject jsonObject, SuperQueryItem queryItem, String formKey, String dataId, String valKey) {
        if (ObjectUtils.isNotEmpty(jsonObject)) {
            String formNodeType = jsonObject.getString("formNodeType");
            if (formNodeType.equals("system")) {
                // 日期区间变量（本月/上月/本年…）
                String variableValue = jsonObject.getString("variableValue");
                if (SystemDateRangeEnums.exist(variableValue)) {
                    DateRangeUtils.applyDateRange(variableValue, queryItem);
                    return;
                }
                // 当前日期/时间点：按组件类型区分
                boolean isNowVariable = SystemVariableEnums.nowDate.name().equals(variableValue)
                        || SystemVariableEnums.nowTime.name().equals(variableValue);
                String fieldType = queryItem.getOriginalJson() != null
                        ? queryItem.getOriginalJson().getString("type")
                        : queryItem.getType();
                if (isNowVariable && WidgetTypes.DATE.getType().equals(fieldType)) {
                    fillDateQueryItem(variableValue, queryItem, formKey, dataId, valKey);
                    return;
                }
                if (SystemVariableEnums.nowTime.name().equals(variableValue)) {
                    String nowTime = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd HH:mm:ss");
                    if ("beginVal".equals(valKey)) {
                        queryItem.setBeginVal(nowTime);
                    } else if ("endVal".equals(valKey)) {
                        queryItem.setEndVal(nowTime);
                    } else {
                        queryItem.setVal(nowTime);
                    }
                }
                if (variableValue.equals(SystemVariableEnums.nowDate.name())) {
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
                        queryItem.setBeginVal("" + DateUtils.getDate().getTime() / 1000);
                    } else if ("endVal".equals(valKey)) {
                        queryItem.setEndVal("" + DateUtils.getDate().getTime() / 1000);
                    } else {
                        queryItem.setVal("" + DateUtils.getDate().getTime() / 1000);
                    }
                }
                if (variableValue.equals(SystemVariableEnums.millisecond.name())) {
                    long time = System.currentTimeMillis();
                    if ("beginVal".equals(valKey)) {
                        queryItem.setBeginVal("" + time);
                    } else if ("endVal".equals(valKey)) {
                        queryItem.setEndVal("" + time);
                    } else {
                        queryItem.setVal("" + time);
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
                // 表单变量
                DesignFormData designFormData = oConvertUtils.isEmpty(dataId) ? null : queryMongoFormData(formKey, dataId);
                if (ObjectUtils.isNotEmpty(designFormData)) {
                    String variableValue = jsonObject.getString("variableValue");
                    JSONObject sourceJsonObject = designFormData.getDesformData();
                    Object value = sourceJsonObject.get(variableValue);
                    String valueStr = "";
                    if (ObjectUtils.isNotEmpty(value)) {
                        valueStr = value.toString();
                    }
                    // 放到查询条件里面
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








    /**
     * 日期类型字段：动态日期变量（当前日期/当前时间等）按组件日期格式折算区间
     */
    private void fillDateQueryItem(String variableValue, SuperQueryItem queryItem, String formKey, String dataId, String valKey) {
        String strFormat = null;
        DesignFormData designFormData = oConvertUtils.isEmpty(dataId) ? null : queryMongoFormData(formKey, dataId);
        if (designFormData != null) {
            strFormat = org.jeecg.modules.extbpm.process.adapter.mq.utils.date.DesformDateQueryUtils.detectDateFormat(designFormData.getDesformData().get(queryItem.getField()));
        } else {
            strFormat = org.jeecg.modules.extbpm.process.adapter.mq.utils.date.DesformDateQueryUtils.resolveStoredFormat(formKey, queryItem.getField());
        }

        String fieldFormat = strFormat != null && !"yyyy-MM-dd".equals(strFormat) ? strFormat
                : org.jeecg.modules.extbpm.process.adapter.mq.utils.date.DesformDateQueryUtils.resolveDateFormat(queryItem, formKey);
        DateField valueUnit = SystemVariableEnums.nowDate.name().equals(variableValue) ? DateField.DAY_OF_MONTH : null;
        Date[] period = org.jeecg.modules.extbpm.process.adapter.mq.utils.date.DesformDateQueryUtils.computePeriod(DateUtils.getDate(), fieldFormat, valueUnit);
        Date beginDate = period[0];
        Date endDate = period[1];

        String begin;
        String end;
        if (strFormat != null) {
            begin = DateUtils.formatDate(beginDate, strFormat);
            end = DateUtils.formatDate(endDate, strFormat);
            queryItem.setType(WidgetTypes.INPUT.getType());
        } else {
            begin = String.valueOf(beginDate.getTime());
            end = String.valueOf(endDate.getTime());
        }
        log.info("日期条件[{}] 当前时间段：{} ~ {}，组件格式：{}，字符串格式：{}",
                queryItem.getField(), begin, end, fieldFormat, strFormat);

        org.jeecg.modules.extbpm.process.adapter.mq.utils.date.DesformDateQueryUtils.setQueryValues(queryItem, begin, end, valKey);
        if (strFormat != null) {
            org.jeecg.modules.extbpm.process.adapter.mq.utils.date.DesformDateQueryUtils.formatRangeValues(queryItem, strFormat);
        }
    }

    /**
     * 定时任务的新增和更新
     *
     * @param designFormData 表单数据
     * @param childAttr      触发配置
     * @param processKey     流程key
     */
    public void scheduleTimerJob(DesignFormData designFormData, ChildAttr childAttr, String processKey) {
        String formTableCode = childAttr.getFormTableCode();
        String triggerField = childAttr.getTriggerField();
        Integer executeType = childAttr.getExecuteType();//1是当天，2是前多少多少
        Integer plusDate = oConvertUtils.getInt(childAttr.getPlusDate(), 0);
        Integer plusDateUnit = childAttr.getPlusDateUnit();
        String executionTime = childAttr.getExecutionTime();
        String triggerFieldType = childAttr.getTriggerFieldType();
        Integer cycleType = childAttr.getCycleType();
        JSONObject jsonObject = designFormData.getDesformData();
        Date triggerFieldValue = jsonObject.getDate(triggerField); //触发字段值
        String dataId = designFormData.getId();
        String hour = "1";
        String mins = "0";
        Date targetTime = null;  //目标时间
        String repeat = "";
        if (executeType.equals(2) && plusDate != null) {
            plusDate = -plusDate;//-0代表当天
        }
        if (executeType.equals(1)) {
            targetTime = triggerFieldValue;
        } else if (ObjectUtils.isNotEmpty(triggerFieldValue)) {
            if (plusDateUnit == null) {
                targetTime = org.apache.commons.lang3.time.DateUtils.addDays(triggerFieldValue, plusDate);
            } else if (plusDateUnit.equals(1)) {
                targetTime = org.apache.commons.lang3.time.DateUtils.addMinutes(triggerFieldValue, plusDate);
            } else if (plusDateUnit.equals(2)) {
                targetTime = org.apache.commons.lang3.time.DateUtils.addHours(triggerFieldValue, plusDate);
            } else if (plusDateUnit.equals(3)) {
                targetTime = org.apache.commons.lang3.time.DateUtils.addDays(triggerFieldValue, plusDate);
            }
        }
        Map timerJob = findTimerJob(processKey, dataId, triggerField);
        if (targetTime != null && ObjectUtils.isEmpty(timerJob)) {//存在就不重复执行
            if (StringUtils.isNotEmpty(triggerFieldType) && (triggerFieldType.equals("year") || triggerFieldType.equals("month") || triggerFieldType.equals("date"))) {
                //时：分，设置了执行时间则取执行时间的时分
                if (StringUtils.isNotEmpty(executionTime)) {
                    String[] executionTimeArray = executionTime.split(":");
                    hour = executionTimeArray[0];
                    mins = executionTimeArray[1];
                }
            }
            DateUtil.format(targetTime, "HH:mm:ss");
            if (StringUtils.isNotEmpty(executionTime)) {//执行时间
                targetTime = org.apache.commons.lang3.time.DateUtils.addHours(targetTime, Integer.parseInt(hour));
                targetTime = org.apache.commons.lang3.time.DateUtils.addMinutes(targetTime, Integer.parseInt(mins));
            }
            //cycleType 为1时，targetTime 要在当前时间的后面，否则不执行
            boolean isAfter = true;
            if (Integer.valueOf(1).equals(cycleType)) {
                isAfter = targetTime.after(DateUtils.getDate());
            }
            if (isAfter) {
                if (cycleType.equals(4)) {  //每周
                    String week = formatWeekDay(targetTime);
                    repeat = MessageFormat.format("0 {0} {1} ? * {2}", mins, hour, week);
                }
                if (cycleType.equals(3)) {
                    int day = targetTime.getDate(); //31日
                    repeat = MessageFormat.format("0 {0} {1} {2} * ?", mins, hour, day);
                }
                if (cycleType.equals(2)) {
                    int month = targetTime.getMonth() + 1; //1月
                    int day = targetTime.getDate(); //31日
                    repeat = MessageFormat.format("0 {0} {1} {2} {3} ?", mins, hour, day, month);
                }
                managementService.executeCommand(new CustomTimeStartJobCmd(processKey, formTableCode, dataId, targetTime, "admin", repeat, triggerField));
            }
        }
    }

    /**
     * 查询已执行的任务
     *
     * @param processKey
     * @param dataId
     * @return
     */
    public Map findTimerJob(String processKey, String dataId, String triggerField) {
        log.info("检测定时任务是否存在getTimerJob,dataId:{} ,processKey:{}", dataId, processKey);
        List<Map> mapList = flowTimerJobMapper.selectTimerJob(dataId, processKey);
        if (ObjectUtils.isNotEmpty(mapList)) {
            for (Map map : mapList) {
                String handlerCfg = MapUtil.getStr(map, "HANDLER_CFG_");
                JSONObject jsonObject = JSONObject.parseObject(handlerCfg);
                if (ObjectUtils.isNotEmpty(jsonObject)) {
                    String data_id = jsonObject.getString("BPM_DATA_ID");
                    String time_trigger_field = jsonObject.getString("TIME_TRIGGER_FIELD");//触发字段
                    if (dataId.equals(data_id) && triggerField.equals(time_trigger_field)) {
                        return map;
                    }
                }
            }
        }
        return null;
    }


    public static String formatWeekDay(Date date) {// 英文星期缩写，如 MON
        SimpleDateFormat sdf = new SimpleDateFormat("E", Locale.ENGLISH);
        String week = sdf.format(date);
        return week.toUpperCase();
    }

    /**
     * 根据条件组生成分支条件表达式
     * branchForm 分支选择的表单信息：formNodeId、formNodeType、formTableCode
     */
    public static String buildConditionExpression(String branchForm, List<ConditionGroup> groups) {
        StringBuilder sb = new StringBuilder();
        String content = "";
        sb.append("${");
        int i = 1;
        String branchFormExpress = "";
        String branchFormTableCode = "";
        if (oConvertUtils.isNotEmpty(branchForm)) {
            JSONObject branchFormJson = JSONObject.parseObject(branchForm);
            branchFormTableCode = oConvertUtils.getString(branchFormJson.getString("formTableCode"));
            String formNodeId = branchFormJson.getString("formNodeId");
            if (!"start".equals(formNodeId)) {//分支的是表单
                String formNodeType = branchFormJson.getString("formNodeType");
                String formTableCode = branchFormJson.getString("formTableCode");
                branchFormExpress = formTableCode + "." + formNodeType + "." + formNodeId + ".";
            }
        }

        if (ObjectUtils.isNotEmpty(groups)) {
            for (ConditionGroup group : groups) {
                int groupSize = groups.size();
                String matchType = group.getMatchType();  //组内条件之间的关系
                if (groupSize > 1) {
                    sb.append("(");
                }
                List<Conditions> conditions = group.getQueryItems();
                if (ObjectUtils.isNotEmpty(conditions)) {
                    int j = 1;
                    for (Conditions c : conditions) {
                        if (StringUtil.isNotEmpty(c.getField())) {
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
                            if (ObjectUtils.isNotEmpty(optType)) {//${xxx.eq('A.type','内部会议1')}
                                if (j > 1) {
                                    if ("or".equalsIgnoreCase(matchType)) {
                                        sb.append(" || ");
                                    } else {
                                        sb.append(" && ");
                                    }
                                }
                                j++;
                                String exp = ExpressionTemplateUtils.getTemplate(optType.getCondition());
                                if (oConvertUtils.isNotEmpty(conditionValue)) {
                                    if (valIsObj) {
                                        conditionValue = "'@@@" + conditionValue + "###'";
                                    } else {
                                        String type = c.getType();
                                        if (!isNumberType(type) && !StringUtil.isNumeric(conditionValue)) {
                                            conditionValue = "'" + conditionValue + "'";
                                        }
                                    }
                                } else {
                                    conditionValue = "''";
                                }
                                String fieldName = "'" + branchFormExpress + c.getField() + "'";//字段
                                if (QueryRuleEnum.RANGE == c.getRule()) {
                                    String conditionValue1 = formatConditionValue(c, c.getBeginVal());
                                    String conditionValue2 = formatConditionValue(c, c.getEndVal());
                                    String str = String.format(exp, fieldName, "execution.getId()", "execution.getProcessInstanceId()", conditionValue1, conditionValue2);
                                    sb.append(" " + str + " ");
                                } else if (org.jeecg.modules.extbpm.process.adapter.mq.utils.condition.LinkRecordQueryHelper.isLinkRecordLike(c.getType(), optType)) {
                                    String titleExp = ExpressionTemplateUtils.getTemplate(QueryRuleEnum.LIKE == optType ? "title_like" : "title_not_like");
                                    String str = String.format(titleExp, fieldName, "execution.getId()", "execution.getProcessInstanceId()",
                                            conditionValue, "'" + branchFormTableCode + "'");
                                    sb.append(" " + str + " ");
                                } else if (WidgetTypes.AREA_LINKAGE.getType().equals(c.getType())
                                        && QueryRuleEnum.RIGHT_LIKE == optType) {
                                    String areaExp = ExpressionTemplateUtils.getTemplate("area_belong");
                                    String str = String.format(areaExp, fieldName, "execution.getId()", "execution.getProcessInstanceId()", conditionValue);
                                    sb.append(" " + str + " ");
                                } else {
                                    String str = String.format(exp, fieldName, "execution.getId()", "execution.getProcessInstanceId()", conditionValue);
                                    sb.append(" " + str + " ");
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
                i++;
            }
            sb.append("}");
            content = sb.toString();
            if (content.equals("${}")) {// 条件格式为空，避免条件校验出错
                content = "";
            }
        }
        return content;
    }

    private static String formatConditionValue(Conditions c, String conditionValue) {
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
            if (!isNumberType(type) && !StringUtil.isNumeric(conditionValue)) {
                conditionValue = "'" + conditionValue + "'";
            }
        }
        return conditionValue;
    }

    /**
     * @param jsonObject 变量对象（formNodeType、variableValue）
     * @param params     用户事件参数
     * @return
     */
    public static Object resolveVariableValue(JSONObject jsonObject, Map<String, Object> params) {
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
                long temp = System.currentTimeMillis() / 1000;
                return temp;
            }
            if (variableValue.equals(SystemVariableEnums.millisecond.name())) {
                result = System.currentTimeMillis();
            }
        } else if ("userEvent".equals(formNodeType)) {//子流程触发
            result = params.get(variableValue);
        }

        return result;
    }

    public static Boolean checkConditionGroups(List<ConditionGroup> groups, LoginUser eventUserInfo) {
        if (groups == null || groups.size() == 0) {
            return true;
        }
        Boolean flag = false;
        String userStr = JSON.toJSONStringWithDateFormat(eventUserInfo, "yyyy-MM-dd", new SerializerFeature[0]);
        Map params = (Map) JSONObject.parseObject(userStr, Map.class);
        Class clazz = org.jeecg.modules.extbpm.process.adapter.mq.utils.condition.ConditionEvaluator.class;
        //每个group之间是 or 条件，即一个成立，其他不判断，全部false则返回false
        for (ConditionGroup conditionGroup : groups) {
            List<Conditions> queryItems = conditionGroup.getQueryItems();
            if (queryItems == null || queryItems.size() == 0) {
                continue;
            }
            boolean conditionFlag = true;
            for (Conditions condition : queryItems) {
                String conditionField = condition.getField();
                Object eventFieldValue = params.get(conditionField);
                String conditionValue = condition.getVal();

                if (QueryRuleEnum.RANGE == condition.getRule()) {
                    String beginVal = condition.getBeginVal();
                    beginVal = resolveConditionValue(beginVal, params);
                    String endVal = condition.getEndVal();
                    endVal = resolveConditionValue(endVal, params);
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
                    conditionValue = resolveConditionValue(conditionValue, params);
                }

                QueryRuleEnum optType = condition.getRule();
                String methodName = oConvertUtils.camelName(optType.getCondition());//eq
                try {
                    log.info("-------调用方法ConditionUtil.{},方法参数：[{}], [{}]------", methodName, eventFieldValue, conditionValue);
                    Method method = clazz.getMethod(methodName, Object.class, String.class);
                    Boolean temp = (Boolean) method.invoke(null, eventFieldValue, conditionValue);
                    conditionFlag = temp && conditionFlag;
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            //多个group之间的条件是或的关系，成立一组就行
            if (conditionFlag) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * 条件取值，如果是系统环境变量则取对应值，否则返回原始值
     *
     * @param conditionValue
     * @param params
     * @return
     */
    public static String resolveConditionValue(String conditionValue, Map<String, Object> params) {
        boolean valIsObj = false;
        JSONObject conditionValJson = null;
        try {
            conditionValJson = JSONObject.parseObject(conditionValue);
            valIsObj = true;
        } catch (Exception e) {
            valIsObj = false;
        }

        if (valIsObj && conditionValJson != null) {
            Object variableVal = resolveVariableValue(conditionValJson, params);
            if (variableVal == null) {
                conditionValue = "";
            } else {
                conditionValue = variableVal.toString();
            }
        }
        return conditionValue;
    }

    /**
     * 根据条件组生成 EL 条件表达式
     *
     * @param groups
     * @return
     */
    public static String buildElExpression(List<ConditionGroup> groups) {
        StringBuilder sb = new StringBuilder();
        String content = "";
        sb.append("${");
        int i = 1;
        if (ObjectUtils.isNotEmpty(groups)) {
            for (ConditionGroup group : groups) {
                int groupSize = groups.size();

                if (groupSize > 1) {
                    sb.append("(");//括号作用，单独的一个组，有多个条件
                }
                List<Conditions> conditions = group.getQueryItems();
                if (ObjectUtils.isNotEmpty(conditions)) {
                    int j = 1;
                    for (Conditions c : conditions) {
                        if (StringUtil.isNotEmpty(c.getField())) {
                            boolean valIsObj = false;

                            String conditionValue = c.getVal();

                            try {
                                JSONObject.parseObject(conditionValue);
                                valIsObj = true;
                            } catch (Exception e) {
                                valIsObj = false;
                            }
                            QueryRuleEnum optType = c.getRule();
                            if (ObjectUtils.isNotEmpty(optType)) {//${pkid_A==pkid_B}
                                if (j > 1) {
                                    sb.append(" && ");
                                }
                                j++;
                                if (optType.getCondition().equalsIgnoreCase("empty")) {
                                    sb.append("(" + c.getField());
                                    sb.append("==null");
                                    sb.append(" || ");
                                    sb.append(c.getField());
                                    sb.append("==''");
                                    sb.append(")");
                                } else if (optType.getCondition().equalsIgnoreCase("not_empty")) {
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
                                        sb.append("@@@" + conditionValue + "###");
                                    } else {
                                        String type = c.getType();
                                        if (!isNumberType(type) && !StringUtil.isNumeric(conditionValue)) {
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
                i++;
            }
            sb.append("}");
            content = sb.toString();

            if (content.equals("${}")) {// 条件格式为空，避免条件校验出错
                content = "";
            }
        }
        return content;
    }

    /**
     * 将表达式中的 @@@变量对象### 占位符替换为 params 中对应的值
     *
     * @param conditionValue 表达式
     * @param params         变量值
     */
    public static String replaceVariablePlaceholders(String conditionValue, Map<String, Object> params) {
        String text = conditionValue;
        if (conditionValue.contains("@@@")) {
            String conditionText = text.substring(text.indexOf("@@@"), text.indexOf("###") + 3);
            String objText = conditionText.replace("@@@", "").replace("###", "");
            JSONObject jsonObject = JSONObject.parseObject(objText);
            if (ObjectUtils.isNotEmpty(jsonObject)) {
                Object value = null;

                String variableValue = jsonObject.getString("variableValue");
                if (StringUtil.isNotEmpty(variableValue) && ObjectUtils.isNotEmpty(params)) {
                    value = params.get(variableValue);//取form的字段值
                }
                if (ObjectUtils.isNotEmpty(value)) {
                    text = text.replace(conditionText, "'" + value.toString() + "'");
                } else {
                    text = text.replace(conditionText, "''");//转换成空字段
                }
            }
            if (text.contains("@@@")) {
                text = replaceVariablePlaceholders(text, params);
            }
        }
        return text.replace("${", "").replace("}", "");
    }

    public static boolean isNumberType(String type) {
        String[] numberTypes = {"number", "money", "rate", "slider", "date"};
        return ArrayUtil.contains(numberTypes, type);
    }

    /**
     * 从业务表查询业务信息
     *
     * @param formTableCode
     * @param dataId        id
     * @return
     */
    public DesignFormData queryFormData(String formTableCode, String dataId) {
        DesignFormData designFormData = null;

        if (oConvertUtils.isNotEmpty(dataId)) {
            if ("sys_user".equalsIgnoreCase(formTableCode)) {
                JSONObject userJson = baseApi.queryUserById(dataId);
                if (userJson != null) {
                    String username = userJson.getString("username");

                    List<String> departIds = baseApi.getDepartIdsByUsername(username);
                    if (departIds != null && departIds.size() > 0) {
                        userJson.put("depart", oConvertUtils.list2JSONArray(departIds));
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
                List<QueryCondition> conditions = new ArrayList<QueryCondition>();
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
     * 从业务表查询业务信息
     *
     * @param formKey
     * @param dataId  id
     * @return
     */
    public DesignFormData queryMongoFormData(String formKey, String dataId) {
        DesignFormData designFormData = null;

        Document document = mongoTemplate.findById(dataId, Document.class, formKey);
        if (ObjectUtils.isNotEmpty(document)) {
            designFormData = new DesignFormData(formKey, document);
        }
        return designFormData;
    }

    /**
     * DesignFormData 转 DesignFormDataVo
     *
     * @param designFormData
     * @return
     */
    public DesignFormDataVo toFormDataVo(DesignFormData designFormData) {
        DesignFormDataVo designFormDataVo = new DesignFormDataVo();
        BeanUtils.copyProperties(designFormData, designFormDataVo);
        return designFormDataVo;
    }

    /**
     * 根据表达式获取任务处理人
     *
     * @param multiple                是否多选
     * @param variableContentEncode   变量内容字符串 需要base64解码
     * @param processInstanceId       流程实例id
     * @param executionId             执行id
     * @return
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

        if (StringUtil.isNotEmpty(variableContent) && variableContent.startsWith("[") && variableContent.endsWith("]")) {
            JSONArray result = new JSONArray();
            JSONArray distinctJsonArray = new JSONArray();
            //按jsonarray处理
            JSONArray jsonObjectList = JSONObject.parseArray(variableContent);
            for (int i = 0; i < jsonObjectList.size(); i++) {
                JSONObject jsonObject = jsonObjectList.getJSONObject(i);
                Object oneResult = resolveAssigneeValue(multiple, executionId, processInstanceId, jsonObject);
                if (oneResult instanceof JSONArray) {
                    if (oneResult != null && ((JSONArray) oneResult).size() > 0) {
                        result.addAll((JSONArray) oneResult);
                    }
                } else {
                    if (oConvertUtils.isNotEmpty(oneResult)) {
                        result.add(oneResult);
                    }
                }
            }
            //查询数据库可能返回多个，如果多个数据存在相同数据，需要把他们去重
            log.info("合并多字段结果集合 ：{} ", result);
            List distinctList = (List) result.stream().distinct().collect(Collectors.toList());
            distinctJsonArray.addAll(distinctList);
            log.info("合并多字段结果集合——去重复 ：{} ", distinctJsonArray);
            if (!multiple) {//不允许多选时只返回第一个
                if (distinctJsonArray != null && distinctJsonArray.size() > 0) {
                    return distinctJsonArray.get(0);
                }
            }
            return distinctJsonArray;
        } else if (StringUtil.isNotEmpty(variableContent)) {
            JSONObject jsonObject = JSONObject.parseObject(variableContent);
            return resolveAssigneeValue(multiple, executionId, processInstanceId, jsonObject);
        } else {
            log.info("自定义表达式 minFlowUtils.getAssigneeUser，结果为空");
            return "";
        }
    }

    public Object resolveAssigneeValue(Boolean multiple, String executionId, String processInstanceId, JSONObject jsonObject) {
        try {
            if (jsonObject != null) {
                String formTableCode = jsonObject.getString("formTableCode");
                String fieldName = jsonObject.getString("fieldName");
                String nodeType = jsonObject.getString("nodeType");
                String nodeId = jsonObject.getString("nodeId");
                DesignFormData designFormData = null;
                if (FormTableTypeEnums.table.name().equals(nodeType)) {
                    designFormData = loadFormDataFromExecution(executionId, formTableCode);
                }
                //查询数据
                if (FormTableTypeEnums.search.name().equals(nodeType)) {
                    //通过变量获取
                    String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, nodeId);
                    String dataId = (String) runtimeService.getVariable(executionId, formDataSourceKey, String.class);
                    designFormData = queryMongoFormData(formTableCode, dataId);
                }
                //新增数据
                if (FormTableTypeEnums.plus.name().equals(nodeType)) {
                    //通过变量获取
                    String formDataSourceKey = MessageFormat.format("flow:task:form_data:{0}:{1}", processInstanceId, nodeId);
                    String dataId = (String) runtimeService.getVariable(executionId, formDataSourceKey, String.class);
                    designFormData = queryMongoFormData(formTableCode, dataId);
                }
                //获取业务数据的多个用户部门角色
                if (FormTableTypeEnums.getMoreUserDeptRole.name().equals(nodeType)) {

                    //通过变量获取
                    String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, nodeId);
                    String dataId = (String) runtimeService.getVariable(executionId, formDataSourceKey, String.class);
                    designFormData = queryFormData(formTableCode, dataId);
                }
                if (ObjectUtils.isNotEmpty(designFormData)) {
                    Object resultDataValue = null;
                    JSONObject desformData = designFormData.getDesformData();
                    String dataValue = desformData.getString(fieldName);
                    log.info("自定义表达式 minFlowUtils.getAssigneeUser，dataValue = {}", dataValue);
                    if (ObjectUtils.isNotEmpty(dataValue)) {
                        if (dataValue.contains("[")) {
                            JSONArray jsonArray = JSONArray.parseArray(dataValue);
                            if (!multiple && jsonArray != null && jsonArray.size() > 0) {
                                resultDataValue = jsonArray.get(0);
                            } else {
                                resultDataValue = JSONArray.parseArray(dataValue);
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
                        //部门选择组件的值需转换为部门下的用户账号集合
                        if ("select-user".equals(fieldType)) {

                        } else if ("select-depart".equals(fieldType)) {
                            List<String> deptIds = new ArrayList<>();
                            if (resultDataValue instanceof JSONArray) {
                                deptIds = ((JSONArray) resultDataValue).toJavaList(String.class);
                            } else {
                                deptIds.add(resultDataValue.toString());
                            }
                            List<UserAccountInfo> userAccountList = baseApi.queryUserAccountsByDeptIds(deptIds);
                            if (!CollectionUtils.isEmpty(userAccountList)) {
                                resultDataValue = JSONArray.parseArray(JSON.toJSONString(userAccountList));
                            } else {
                                return "";
                            }
                        }
                        return resultDataValue;//非空已经判断了，不是空，则返回
                    }
                }
            }
        } catch (Exception e) {
            log.error("表达式minFlowUtils.getAssigneeUser取值报错：" + e.getMessage(), e);
        }
        log.info("自定义表达式 minFlowUtils.getAssigneeUser，结果为空");
        return "";
    }

    /**
     * 加载业务表单
     *
     * @param executionId
     * @param formTableCode
     * @return
     */


    public DesignFormData loadFormDataFromExecution(String executionId, String formTableCode) {
        DesignFormData designFormData = null;
        JSONObject data = (JSONObject) runtimeService.getVariable(executionId, "BPM_DELETE_DATA", JSONObject.class);
        if (data != null) {
            DesignFormDataVo designFormDataVo = JSONObject.toJavaObject(data, DesignFormDataVo.class);
            designFormData = new DesignFormData();
            BeanUtils.copyProperties(designFormDataVo, designFormData);
        } else {
            String dataId = (String) runtimeService.getVariable(executionId, WorkFlowGlobals.BPM_DATA_ID, String.class);
            // 根据流程变量中的数据ID获取表单数据
            designFormData = queryMongoFormData(formTableCode, dataId);
        }
        return designFormData;
    }


    public static String buildCronExpression(ChildAttr childAttr) {
        String cron = "0 {0} {1} {2} {3} {4}";
        String minutes = "0";//分
        String param1 = "*";
        String param2 = "*";
        String param3 = "*";
        String param4 = "?";
        try {
            Date beginTime = DateUtils.parseDate(childAttr.getBeginDateStr(), "yyyy-MM-dd HH:mm");
            if (beginTime.getMinutes() != 0) {
                minutes = beginTime.getMinutes() + "";
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Integer hourType = oConvertUtils.getInt(childAttr.getHourType(), 1);
        if (hourType.equals(2)) {
            Integer hourValueMin = childAttr.getHourValueMin();
            Integer hourValueMax = childAttr.getHourValueMax();
            param1 = hourValueMin + "-" + hourValueMax;
        }
        if (hourType.equals(3)) {
            Integer[] hourValues = childAttr.getHourValues();
            String value = ArrayUtil.join(hourValues, ",");
            param1 = value;
        }
        if (hourType.equals(4)) {
            Integer hourValueMin = childAttr.getHourValueMin();
            Integer hourValueMax = childAttr.getHourValueMax();
            param1 = hourValueMin + "/" + hourValueMax;
        }


        Integer dayValue = oConvertUtils.getInt(childAttr.getDayValue(), 1);
        Integer dayOrWeekType = oConvertUtils.getInt(childAttr.getDayOrWeekType(), 1);
        if (dayOrWeekType.equals(1)) {
            if (dayValue.equals(2)) {
                Integer dayValueMin = childAttr.getDayValueMin();
                Integer dayValueMax = childAttr.getDayValueMax();
                param2 = dayValueMin + "-" + dayValueMax;

            }
            if (dayValue.equals(3)) {
                Integer[] dayValues = childAttr.getDayValues();
                String value = ArrayUtil.join(dayValues, ",");
                param2 = value;

            }
            if (dayValue.equals(4)) {
                Integer dayValueMin = childAttr.getDayValueMin();
                Integer dayValueMax = childAttr.getDayValueMax();
                param2 = dayValueMin + "/" + dayValueMax;
            }
            if (dayValue.equals(5)) {
                Integer days = getDaysOfMonth();
                param2 = days + "";
            }
        }

        //参数2和参数4必须有一个是问号
        if (dayOrWeekType.equals(2)) {
            String[] weekValue = childAttr.getWeekValue();
            String value = ArrayUtil.join(weekValue, ",");
            param2 = "?";
            param4 = value;
        }


        Integer monthType = oConvertUtils.getInt(childAttr.getMonthType(), 1);
        if (monthType.equals(2)) {
            Integer[] monthValues = childAttr.getMonthValues();
            String value = ArrayUtil.join(monthValues, ",");
            param3 = value;
        }
        cron = MessageFormat.format(cron, minutes, param1, param2, param3, param4);
        return cron;
    }

    /**
     * 计算前7次需要执行规则
     *
     * @param cron
     * @return
     */
    public static List<String> computeCronFireTimes(String cron, String beginDateStr, String endDate) {
        List<String> result = new ArrayList<>();
        try {
            CronTriggerImpl cronTriggerImpl = new CronTriggerImpl();
            log.info("定时触发，起始时间：{}", beginDateStr);
            log.info("定时触发，cron：{}", cron);
            cronTriggerImpl.setCronExpression(cron);
            Date beginTime = DateUtils.parseDate(beginDateStr, "yyyy-MM-dd HH:mm");
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, 2);
            List<Date> dates = TriggerUtils.computeFireTimesBetween(cronTriggerImpl, null, beginTime, calendar.getTime());
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (int i = 0; i < 7 && i < dates.size(); i++) {
                Date date = dates.get(i);
                if (org.apache.commons.lang.StringUtils.isNotEmpty(endDate)) {
                    if (!date.after(DateUtils.parseDate(endDate, "yyyy-MM-dd HH:mm"))) {
                        //只取设置的结束时间之前的
                        result.add(dateFormat.format(date));
                    }
                } else {
                    result.add(dateFormat.format(date));
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取本月天数
     *
     * @return
     */
    private static int getDaysOfMonth() {
        Date date = DateUtils.getDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        //获取月份中的天数
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }


    /**
     * 按流程配置的 copyTableRels 替换变量对象中的表单编码
     *
     * @param valueObj
     * @param process
     */
    public static void replaceCopyTableCode(JSONObject valueObj, ExtActProcess process) {
        String str = process.getProcessJson();
        JSONObject node = JSONObject.parseObject(str);
        JSONObject json = node.getJSONObject("attr");
        if (json.containsKey("copyTableRels")) {
            JSONObject refs = json.getJSONObject("copyTableRels");
            if (valueObj.containsKey("formTableCode")) {
                String tableCode = valueObj.getString("formTableCode");
                if (refs.containsKey(tableCode)) {
                    String newCode = refs.getString(tableCode);
                    if (newCode != null) {
                        valueObj.put("formTableCode", newCode);
                    }
                }
            }
        }
    }
    public List<String> getDepartUsers(String departIdString) {
        return getDepartUsers(departIdString, 1);
    }

    public List<String> getDepartUsers(String departIdString, int assigneeIsEmpty) {
        if (!oConvertUtils.isNotEmpty(departIdString)) {
            return new ArrayList<>();
        }
        List<String> deptIdList = splitToList(departIdString);
        List<String> userIds = baseApi.queryUserIdsByDeptIds(deptIdList);
        List<String> result = queryUsernamesByIds(userIds);
        if (result.isEmpty() && assigneeIsEmpty != 1) {
            List<JSONObject> deptInfoList = baseApi.queryDepartsByIds(departIdString);
            String deptNames = deptInfoList.stream()
                    .map(d -> d.getString("departName"))
                    .filter(name -> name != null && !name.isEmpty())
                    .collect(Collectors.joining("、"));
            String label = oConvertUtils.isNotEmpty(deptNames) ? deptNames : departIdString;
            throw new MinFlowBizException(
                    "会签审批人为空：部门 [" + label + "] 下未查询到任何成员，请检查部门人员配置");
        }
        return result;
    }
   /**
     * 会签部门转用户
     * @param departIdString
     * @param execution
     * @return
     */
    public List<String> getDepartUsersLoop(String departIdString,DelegateExecution execution) {
        return getDepartUsersLoop(departIdString, execution, 1);
    }

    public List<String> getDepartUsersLoop(String departIdString, DelegateExecution execution, int assigneeIsEmpty) {
        List<String> list = (List<String>) execution.getVariable(loopAssigneeCollectionKey, List.class);
        if (list != null && list.size() != 0) {
            return list;
        }
        List<String> usersList = getDepartUsers(departIdString, assigneeIsEmpty);
        log.info(" >>> " + loopAssigneeCollectionKey + "为空，初始化默认值：" + usersList.toString());
        execution.setVariableLocal(loopAssigneeCollectionKey, usersList);
        return usersList;
    }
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
        if (oConvertUtils.isNotEmpty(roleCodeString)) {
            List<String> roleCodeList = splitToList(roleCodeString);
            List<String> userIds = baseApi.queryUserIdsByRoleds(roleCodeList);
            return queryUsernamesByIds(userIds);
        } else {
            return new ArrayList<>();
        }
    }

    public List<String> getRoleUsersLoop(String roleCodeString,DelegateExecution execution) {
        List<String> list = (List<String>)execution.getVariable(loopAssigneeCollectionKey, List.class);
        if (list != null && list.size() != 0) {
            return list;
        } else {
            List<String> usersList = this.getRoleUsers(roleCodeString);
            log.info(" >>> " + loopAssigneeCollectionKey + "为空，初始化默认值：" + usersList.toString());
            execution.setVariableLocal(loopAssigneeCollectionKey, usersList);
            return usersList;
        }
    }
    public List<String> getPositionUsers(String positionIdString) {
        if (oConvertUtils.isNotEmpty(positionIdString)) {
            List<String> positionIdList = splitToList(positionIdString);
            List<String> userIds = baseApi.queryUserIdsByPositionIds(positionIdList);
            return queryUsernamesByIds(userIds);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * 会签岗位转用户
     * @param positionIdString
     * @param execution
     * @return
     */
    public List<String> getPositionUsersLoop(String positionIdString, DelegateExecution execution) {
        List<String> list = (List<String>) execution.getVariable(loopAssigneeCollectionKey, List.class);
        if (list != null && list.size() != 0) {
            return list;
        } else {
            List<String> usersList = this.getPositionUsers(positionIdString);
            log.info(" >>> " + loopAssigneeCollectionKey + "为空，初始化默认值：" + usersList.toString());
            execution.setVariableLocal(loopAssigneeCollectionKey, usersList);
            return usersList;
        }
    }
    private List<String> splitToList(String string) {
        String[] arr = string.split(",");
        List<String> list = new ArrayList<>();
        for (String id : arr) {
            list.add(id.trim());
        }
        return list;
    }

    private List<String> queryUsernamesByIds(List<String> userIds) {
        if (userIds != null && userIds.size() > 0) {
            String[] ids = userIds.toArray(new String[userIds.size()]);
            List<UserAccountInfo> list = baseApi.queryAllUserByIds(ids);
            if (list != null && list.size() > 0) {
                Set<String> usernames = new HashSet<>();
                for (UserAccountInfo u : list) {
                    usernames.add(u.getUsername());
                }
                return new ArrayList<>(usernames);
            }
        }
        return new ArrayList<>();
    }

    /**
     * 是否为业务表单。不是流程变量区域。
     */
    public static boolean isBusinessForm(String formKey) {
        if (oConvertUtils.isEmpty(formKey)) {
            return false;
        }
        if ("_variable_".equals(formKey)) {
            return false;
        }
        if ("sys_user".equals(formKey) || "sys_depart".equals(formKey) || "sys_role".equals(formKey)) {
            return false;
        }
        return !"EXT_ACT_DESIGN_FLOW_DATA".equalsIgnoreCase(formKey);
    }

    @Generated
    public MinFlowUtils(final MongoTemplate mongoTemplate, final RuntimeService runtimeService,
            final ManagementService managementService, final FlowTimerJobMapper flowTimerJobMapper,
            final ISysBaseAPI baseApi) {
        this.mongoTemplate = mongoTemplate;
        this.runtimeService = runtimeService;
        this.managementService = managementService;
        this.flowTimerJobMapper = flowTimerJobMapper;
        this.baseApi = baseApi;
    }

    public static final String loopAssigneeCollectionKey="loopAssigneeCollection";
}
