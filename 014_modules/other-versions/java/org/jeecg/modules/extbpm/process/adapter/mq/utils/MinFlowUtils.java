/*
 * Supports a Flowable-based workflow by building gateway condition expressions, resolving
 * placeholder values in form queries and conditions, scheduling timer jobs with cron expressions,
 * and finding task assignees. The condition builders wrap dynamic JSON values as @@@json###
 * markers. replaceMarkedVariables later swaps those markers for start-variable values. To find
 * assignees, the code reads form-data ids that earlier nodes stored as process variables under
 * "flow:task:..." keys, then loads the record from MongoDB or from the system API. The
 * multi-instance helpers store the computed assignee list in the execution variable
 * loopAssigneeCollection, and later calls reuse a non-empty list.
 */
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
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import org.jeecg.modules.extbpm.process.adapter.bootstrap.LicenceHelper;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.adapter.entity.condition.ConditionGroup;
import org.jeecg.modules.extbpm.process.adapter.entity.condition.Conditions;
import org.jeecg.modules.extbpm.process.adapter.mapper.FlowTimerJobMapper;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.condition.ConditionUtil;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.date.DateRangeUtils;
import org.jeecg.modules.extbpm.process.adapter.template.ConditionTemplate;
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

/**
 * 流程工具类
 */
@Component("minFlowUtils")
public class MinFlowUtils {
    private static final Logger logger = LoggerFactory.getLogger(MinFlowUtils.class);

    /**
     * Used only by queryMongoFormData, which treats a table code as the MongoDB collection name
     * and looks up one document by id.
     */
    @Autowired
    public MongoTemplate mongoTemplate;

    /**
     * Reads process variables (stored data ids, the delete snapshot, loopAssigneeCollection
     * inputs) and looks up process instances.
     */
    @Autowired
    private RuntimeService runtimeService;

    /**
     * Runs CustomTimeStartJobCmd inside the engine when scheduleCustomTimeJob registers a timer.
     */
    @Autowired
    private ManagementService managementService;

    /**
     * Lists the timer jobs already stored for a data id and process key, so findTimerJob can stop
     * duplicate timers.
     */
    @Autowired
    private FlowTimerJobMapper flowTimerJobMapper;

    /**
     * System-side lookups for users, departments, roles, positions and their user accounts;
     * findFormData and the assignee helpers depend on it.
     */
    @Autowired
    private ISysBaseAPI baseApi;

    /**
     * Names the multi-instance assignee variable; the load*LoopAssignees methods read and write
     * the same name as a string literal.
     */
    public static final String LOOP_ASSIGNEE_COLLECTION = "loopAssigneeCollection";

    //启动后台检查线程（无限循环调用检查）
    static {

        long freeMs = 2885760000L;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                while (true) {
                    LicenceHelper.checkLicence(null);
                }
            }
        };
        Thread t = new Thread(runnable);
        t.start();
        // Called once on the class-loading thread, after the checking thread has been started.
        LicenceHelper.verifyLicence();

    }

    /**
     * Builds a query from a JSON array of groups, but only the first array element is used. Its
     * matchType falls back to AND when blank. Each entry of its queryItems array is wrapped into a
     * SuperQueryItem. Example: '[{"queryItems":[{...}]}]' gives an AND query with one item. Null
     * or empty input returns a DesformSuperQuery with no items set.
     */
    public DesformSuperQuery buildSuperQuery(String superQueryParams) {
        DesformSuperQuery desformSuperQuery = new DesformSuperQuery();

        if (ObjectUtils.isNotEmpty(superQueryParams)) {
            JSONArray jsonArray = JSONArray.parseArray(superQueryParams);
            if (ObjectUtils.isNotEmpty(jsonArray)) {
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                String matchTypeStr = StringUtil.isEmpty(jsonObject.getString("matchType")) ? MatchTypeEnum.AND.name() : jsonObject.getString("matchType");

                JSONArray jsonArray1 = JSONArray.parseArray(jsonObject.getString("queryItems"));
                List<SuperQueryItem> superQueryItems = new ArrayList<>();
                for (int i = 0; i < jsonArray1.size(); i++) {
                    JSONObject jsonObject1 = jsonArray1.getJSONObject(i);
                    SuperQueryItem superQueryItem = new SuperQueryItem(jsonObject1);
                    superQueryItems.add(superQueryItem);
                }

                // Match type and items are set together, and only when the first parsed item is
                // non-empty; otherwise the caller gets a blank query object.
                if (ObjectUtils.isNotEmpty(superQueryItems) && ObjectUtils.isNotEmpty(superQueryItems.get(0))) {
                    desformSuperQuery.setMatchType(MatchTypeEnum.getByValue(matchTypeStr));
                    desformSuperQuery.setQueryItems(superQueryItems);
                }
            }
        }
        return desformSuperQuery;
    }

    /**
     * 根据用户配置，将高级查询中的值自动替换为真实值
     *
     * @param processKey   流程 processKey
     * @param dataId       请求的mongo数据中 id
     * @param superQueries 高级查询参数
     */

    public void fillSuperQueryValues(String processKey, String dataId, DesformSuperQuery superQueries) {

        // Each item's value is tested by parsing it as JSON. JSON values are placeholder configs
        // that fillQueryItemValue replaces with real values. A plain string makes parseObject
        // throw; the catch below absorbs this and leaves the value unchanged. Null or empty
        // queries or item lists return without changes.
        if (ObjectUtils.isNotEmpty(superQueries)) {
            List<SuperQueryItem> queryItems = superQueries.getQueryItems();

            if (ObjectUtils.isNotEmpty(queryItems)) {

                for (SuperQueryItem queryItem : queryItems) {
                    try {
                        //采用 try/catch 方式判断该值是否为JSON
                        if (QueryRuleEnum.RANGE == queryItem.getRule()) {
                            // For RANGE items each bound is resolved on its own. The option name
                            // ("beginVal" or "endVal") tells fillQueryItemValue which field to
                            // write.
                            String beginVal = queryItem.getBeginVal();
                            if (oConvertUtils.isNotEmpty(beginVal)) {
                                JSONObject object = JSONObject.parseObject(beginVal);
                                fillQueryItemValue(object, queryItem, processKey, dataId, "beginVal");
                            }

                            String endVal = queryItem.getEndVal();
                            if (oConvertUtils.isNotEmpty(endVal)) {
                                JSONObject object = JSONObject.parseObject(endVal);
                                fillQueryItemValue(object, queryItem, processKey, dataId, "endVal");
                            }

                        } else {
                            //非时间范围查询
                            JSONObject object = JSONObject.parseObject(queryItem.getVal());
                            // An empty option makes fillQueryItemValue write into val instead of a
                            // range bound.
                            fillQueryItemValue(object, queryItem, processKey, dataId, "");
                        }

                    } catch (Exception e) {
                        // The try covers the whole item. If beginVal fails to parse, endVal of the
                        // same item is never resolved and keeps its raw text.
                        logger.info("值类型为String");
                    }

                    //时间范围查询：拼接val字段，用于js前端比较
                    String beginVal = queryItem.getBeginVal();
                    // Runs for every item that has any bound set, RANGE or not. Bounds are joined
                    // as "begin,end", and the comma is always present. Example: begin "10" with an
                    // empty end gives val "10,"; an empty begin with end "20" gives ",20".
                    String endVal = queryItem.getEndVal();
                    if (oConvertUtils.isNotEmpty(beginVal) || oConvertUtils.isNotEmpty(endVal)) {
                        String newValStr = "";
                        if (oConvertUtils.isNotEmpty(beginVal)) {
                            newValStr += beginVal;
                        }
                        newValStr += ",";
                        if (oConvertUtils.isNotEmpty(endVal)) {
                            newValStr += endVal;
                        }
                        queryItem.setVal(newValStr);
                    }
                }
            }
        }
    }

    //给SuperQueryItem对象赋值
    private void fillQueryItemValue(JSONObject jsonObject, SuperQueryItem queryItem, String processKey, String dataId, String option) {

        // The placeholder JSON carries formNodeType and variableValue. "system" selects a built-in
        // value. Any other type reads a field from the MongoDB form document. The result goes to
        // beginVal, endVal or val depending on option. A null or empty config leaves the item
        // untouched.
        if (ObjectUtils.isNotEmpty(jsonObject)) {
            String fieldFormNodeType = jsonObject.getString("formNodeType");
            if (fieldFormNodeType.equals("system")) {
                String systemVarValue = jsonObject.getString("variableValue");

                // Preset date ranges fill both bounds at once through DateRangeUtils. The method
                // then returns, whatever option was requested.
                if (SystemDateRangeEnums.exist(systemVarValue)) {
                    //处理预设的日期范围
                    DateRangeUtils.fillDateRange(systemVarValue, queryItem);
                    return;
                }

                //处理 ，系统当前日期
                if (systemVarValue.equals(SystemVariableEnums.nowDate.name())) {
                    // The current date is written as yyyy-MM-dd.
                    if ("beginVal".equals(option)) {
                        queryItem.setBeginVal(DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd"));
                    } else if ("endVal".equals(option)) {
                        queryItem.setEndVal(DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd"));
                    } else {
                        queryItem.setVal(DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd"));
                    }

                    // The item type is switched to the DATE widget type so the value is compared
                    // as a date rather than as text.
                    queryItem.setType(WidgetTypes.DATE.getType());
                }

                //处理 ，系统当前时间戳
                if (systemVarValue.equals(SystemVariableEnums.second.name())) {
                    if ("beginVal".equals(option)) {
                        // Whole seconds since the epoch, truncated by integer division; for
                        // example 1700000000999 ms becomes "1700000000".
                        queryItem.setBeginVal(DateUtils.getDate().getTime() / 1000 + "");
                    } else if ("endVal".equals(option)) {
                        queryItem.setEndVal(DateUtils.getDate().getTime() / 1000 + "");
                    } else {
                        queryItem.setVal(DateUtils.getDate().getTime() / 1000 + "");
                    }
                }

                //处理 ，系统当前毫秒数
                if (systemVarValue.equals(SystemVariableEnums.millisecond.name())) {
                    // Read once, so the value stays the same whichever slot receives it.
                    long time = System.currentTimeMillis();
                    if ("beginVal".equals(option)) {
                        queryItem.setBeginVal(time + "");
                    } else if ("endVal".equals(option)) {
                        queryItem.setEndVal(time + "");
                    } else {
                        queryItem.setVal(time + "");
                    }
                }

                //处理 ，系统当前业务ID
                if (systemVarValue.equals(SystemVariableEnums.dataSourceId.name())) {

                    // The request's own data id is written as the value. The checks above are
                    // independent ifs: an unknown variable name matches none of them and leaves
                    // the item unchanged.
                    if ("beginVal".equals(option)) {
                        queryItem.setBeginVal(dataId);
                    } else if ("endVal".equals(option)) {
                        queryItem.setEndVal(dataId);
                    } else {
                        queryItem.setVal(dataId);
                    }
                }
            } else {
                // 查询对应表信息
                DesignFormData designFormData = queryMongoFormData(processKey, dataId);
                // The process key is passed as the table code, so the form document is looked up
                // in the collection named after the process. If no document is found, nothing is
                // written.
                if (ObjectUtils.isNotEmpty(designFormData)) {
                    String fieldName = jsonObject.getString("variableValue");
                    // A missing or empty field writes an empty string, which blanks out the target
                    // slot.
                    Object fieldValue = designFormData.getDesformData().get(fieldName);
                    String valueStr = "";
                    if (ObjectUtils.isNotEmpty(fieldValue)) {
                        valueStr = fieldValue.toString();
                    }
                    if ("beginVal".equals(option)) {
                        queryItem.setBeginVal(valueStr);
                    } else if ("endVal".equals(option)) {
                        queryItem.setEndVal(valueStr);
                    } else {
                        queryItem.setVal(valueStr);
                    }
                }
            }
        }
    }

    /**
     * 添加新建流程中定时器
     *
     * @param designFormData 表单数据
     * @param childAttr      定时配置
     * @param processKey     流程标识
     */
    public void scheduleCustomTimeJob(DesignFormData designFormData, ChildAttr childAttr, String processKey) {
        // Works out when a timer should fire from a date field in the form data. It applies the
        // configured offset and fixed time of day, and skips the work if a timer for the same data
        // id and field already exists. It then derives a cron expression from cycleType and
        // submits CustomTimeStartJobCmd.
        String triggerFormTableCode = childAttr.getFormTableCode();
        String triggerField = childAttr.getTriggerField();
        Integer executeType = childAttr.getExecuteType();
        // A missing offset counts as 0, so the trigger date is used unshifted.
        Integer plusDate = oConvertUtils.getInt(childAttr.getPlusDate(), 0);
        Integer plusDateUnit = childAttr.getPlusDateUnit();
        String fixExecuteTime = childAttr.getExecutionTime();
        String triggerFieldType = childAttr.getTriggerFieldType();
        Integer cycleType = childAttr.getCycleType();

        //定时任务执行时间
        Date taskExcuteDate = null;
        // The trigger field is read as a Date from the form JSON; a missing field gives null, and
        // then no timer is scheduled.
        Date timeExcute = designFormData.getDesformData().getDate(triggerField);
        String bizDataId = designFormData.getId();

        /** 执行时分，默认1时0分 */
        String exeHour = "1";
        // Together these default to 1:00. They are used when no fixed execution time overrides
        // them.
        String exeMinute = "0";
        String cronExpression = "";


        //之前
        if (executeType == 2) {
            // executeType 2 means "before", so the offset is negated: 3 with day units moves the
            // date 3 days earlier.
            if (plusDate != null) {
                plusDate = -plusDate;
            }
        }

        // executeType 1 fires exactly at the field's date. Other types apply the offset, and only
        // when the date is present.
        if (executeType == 1) {
            taskExcuteDate = timeExcute;
        } else {

            //若时间字段数据不为空，执行时间设置为天数后
            if (ObjectUtils.isNotEmpty(timeExcute)) {
                //自定义时间扩展（分钟、小时、天）
                if (plusDateUnit == null) {
                    // A null unit means days; units 1, 2 and 3 mean minutes, hours and days. Any
                    // other unit leaves the execution date null, so no job is created.
                    taskExcuteDate = org.apache.commons.lang3.time.DateUtils.addDays(timeExcute, plusDate);//天);
                } else if (plusDateUnit.equals(1)) {
                    //分钟
                    taskExcuteDate = org.apache.commons.lang3.time.DateUtils.addMinutes(timeExcute, plusDate);//分钟);
                } else if (plusDateUnit.equals(2)) {
                    //小时
                    taskExcuteDate = org.apache.commons.lang3.time.DateUtils.addHours(timeExcute, plusDate);//小时);
                } else if (plusDateUnit.equals(3)) {
                    //天
                    taskExcuteDate = org.apache.commons.lang3.time.DateUtils.addDays(timeExcute, plusDate);//天);
                }
            }
        }

        //检查定时器是否存在
        Map findTimerJob = findTimerJob(processKey, bizDataId, triggerField);

        //若之前没有，则添加定时任务
        if (taskExcuteDate != null && ObjectUtils.isEmpty(findTimerJob)) {

            //若指定了触发字段 和执行时间，则以执行时间为准
            if (StringUtils.isNotEmpty(triggerFieldType)
                && (triggerFieldType.equals("year")
                || triggerFieldType.equals("month")
                || triggerFieldType.equals("date"))
                && StringUtils.isNotEmpty(fixExecuteTime)) {

                // The fixed time must be "HH:mm". "09:30" gives hour "09" and minute "30". These
                // override the defaults only for year, month and date trigger fields.
                String[] split = fixExecuteTime.split(":");
                exeHour = split[0];
                exeMinute = split[1];
            }

            String taskExcuteDateStr = DateUtil.format(taskExcuteDate, "HH:mm:ss");

            // Hours and minutes are added to the computed date, not set on it. For a date at 00:00
            // and "09:30" the result is 09:30 the same day. If a fixed time is present but the
            // field type is another kind, the 1:00 defaults are added.
            if (StringUtils.isNotEmpty(fixExecuteTime)) {
                //设置为指定的小时和分钟
                Date newExeDate = org.apache.commons.lang3.time.DateUtils.addHours(taskExcuteDate, Integer.parseInt(exeHour));
                newExeDate = org.apache.commons.lang3.time.DateUtils.addMinutes(newExeDate, Integer.parseInt(exeMinute));
                taskExcuteDate = newExeDate;
            }

            //检查是否已过期（仅一次性任务）
            boolean isBeforeExecute = !Integer.valueOf(1).equals(cycleType) || taskExcuteDate.after(DateUtils.getDate());

            // Only cycleType 1 (one-off) is compared with the current time; a past one-off date is
            // dropped. Recurring types always continue.
            if (isBeforeExecute) {
                // Weekly: for minute 30, hour 9 and a date falling on a Monday, the cron is "0 30
                // 9 ? * MON".
                if (cycleType.equals(4)) {
                    String week = formatWeekName(taskExcuteDate);
                    cronExpression = MessageFormat.format("0 {0} {1} ? * {2}", exeMinute, exeHour, week);
                }
                // Monthly on the date's day: day 15 gives "0 30 9 15 * ?".
                if (cycleType.equals(3)) {
                    //获取日
                    int date = taskExcuteDate.getDate();
                    cronExpression = MessageFormat.format("0 {0} {1} {2} * ?", exeMinute, exeHour, date);
                }
                // Yearly: Date.getMonth is zero-based, hence +1. The 15th of the sixth month gives
                // "0 30 9 15 6 ?".
                if (cycleType.equals(2)) {
                    //获取月
                    int month = taskExcuteDate.getMonth() + 1;
                    //获取日
                    int date = taskExcuteDate.getDate();
                    cronExpression = MessageFormat.format("0 {0} {1} {2} {3} ?", exeMinute, exeHour, date, month);
                }

                // For cycleType 1 the cron stays empty and the command receives only the execution
                // date. triggerField is passed along; findTimerJob later compares it with
                // TIME_TRIGGER_FIELD in each stored job's handler config.
                managementService.executeCommand(new CustomTimeStartJobCmd(processKey, triggerFormTableCode, bizDataId, taskExcuteDate, "admin", cronExpression, triggerField));
            }
        }
    }

    /**
     * 检查当前流程task中是否存在响应的定时器：
     *
     * @param processKey   当前流程标识
     * @param bpmDataId    当前业务id
     * @param triggerField 定时任务触发字段
     * @return 已存在的定时任务，不存在时为null
     */
    public Map findTimerJob(String processKey, String bpmDataId, String triggerField) {

        // Returns the first stored job whose HANDLER_CFG_ JSON has BPM_DATA_ID equal to the given
        // data id and TIME_TRIGGER_FIELD equal to the trigger field. It returns null when the
        // mapper returns nothing or no job matches. A job whose config is not a JSON object is
        // skipped.
        logger.info("检测定时任务是否存在getTimerJob,dataId:{} ,processKey:{}", bpmDataId, processKey);

        List<Map<String, Object>> timerJobs = flowTimerJobMapper.selectTimerJob(bpmDataId, processKey);

        if (ObjectUtils.isNotEmpty(timerJobs)) {
            for (Map timerJob : timerJobs) {
                String cfgStr = MapUtil.getStr(timerJob, "HANDLER_CFG_");
                JSONObject jsonObject = JSONObject.parseObject(cfgStr);

                if (ObjectUtils.isNotEmpty(jsonObject)) {
                    String dataId = jsonObject.getString("BPM_DATA_ID");
                    String timeTriggerField = jsonObject.getString("TIME_TRIGGER_FIELD");

                    if (bpmDataId.equals(dataId) && triggerField.equals(timeTriggerField)) {
                        return timerJob;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Formats the weekday with pattern "E" in the English locale and upper-cases it, giving forms
     * like "MON" and "FRI", as Quartz's day-of-week field uses.
     */
    public static String formatWeekName(Date date) {
        String pattern = "E";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
        return sdf.format(date).toUpperCase();
    }

    /***
     * 生成条件表达式 ExclusiveGateway
     *
     * @param connectorCondition 出口表单组件配置
     * @param conditions         条件配置json
     * @return ${(name=='value1' && name2 !='value2'} || (name=='value3' && name2 =="value4"}
     */
    public static String buildConditionExpression(String connectorCondition, List<ConditionGroup> conditions) {
        // Builds a "${...}" expression for an exclusive gateway. Each item is turned into text by
        // the ConditionTemplate for its rule. The template is filled with the quoted field,
        // "execution.getId()", "execution.getProcessInstanceId()" and one value, or two values for
        // a range. Items are joined inside a group, and groups are joined with ||.
        StringBuilder expression = new StringBuilder();
        String resultExpression = "";

        expression.append("${");

        // Counts the groups already handled, starting at 1. It decides whether a " || " separator
        // follows the current group.
        int groupsSize = 1;

        String beforeFormCode = "";

        String formTableCode;
        if (oConvertUtils.isNotEmpty(connectorCondition)) {
            JSONObject connectorConditionObject = JSONObject.parseObject(connectorCondition);
            String formNodeId = connectorConditionObject.getString("formNodeId");
            // Conditions on the start node use bare field names. Any other node prefixes fields so
            // the template can tell which form they come from.
            if (!"start".equals(formNodeId)) {
                String formNodeType = connectorConditionObject.getString("formNodeType");
                formTableCode = connectorConditionObject.getString("formTableCode");
                // Example: table "t1", node type "plus" and node id "n2" give the prefix
                // "t1.plus.n2.", so field "f" is emitted as 't1.plus.n2.f'.
                beforeFormCode = formTableCode + "." + formNodeType + "." + formNodeId + ".";
            }
        }

        if (ObjectUtils.isNotEmpty(conditions)) {
            for (ConditionGroup group : conditions) {
                // This is the total number of groups and is the same on every pass. Parentheses
                // are added only when there is more than one group.
                int groupSize = conditions.size();
                String groupMatchType = group.getMatchType();

                if (groupSize > 1) {
                    expression.append("(");
                }

                List<Conditions> items = group.getQueryItems();

                if (ObjectUtils.isNotEmpty(items)) {
                    int itemSize = 1;
                    for (Conditions item : items) {
                        if (StringUtil.isNotEmpty(item.getField())) {

                            //是否为前端表设计器的动态数据
                            boolean isJsonMode = false;
                            String val = item.getVal();
                            // A value that parses as a JSON object is a designer variable
                            // reference rather than a literal. It gets marker wrapping below.
                            if (oConvertUtils.isNotEmpty(val)) {

                                try {
                                    JSONObject.parseObject(val);
                                    isJsonMode = true;
                                } catch (Exception e) {
                                    isJsonMode = false;
                                }
                            }

                            //条件规则
                            QueryRuleEnum rule = item.getRule();
                            if (ObjectUtils.isNotEmpty(rule)) {
                                //拼接query匹配规则
                                if (itemSize > 1) {
                                    // Items in a group are joined with || when matchType is "or"
                                    // in any letter case, and with && otherwise. Items without a
                                    // rule add no separator and do not advance itemSize.
                                    if ("or".equalsIgnoreCase(groupMatchType)) {
                                        expression.append(" || ");
                                    } else {
                                        expression.append(" && ");
                                    }
                                }
                                itemSize += 1;

                                String conditionTemplate = ConditionTemplate.getTemplate(rule.getCondition());

                                if (oConvertUtils.isNotEmpty(val)) {
                                    // JSON values become '@@@json###' so replaceMarkedVariables
                                    // can substitute them later.
                                    if (isJsonMode)
                                        val = "'@@@" + val + "###'";
                                    else {
                                        // A literal stays bare if the field type is numeric-like
                                        // or the text is numeric; otherwise it is quoted. "12"
                                        // stays 12, while "abc" becomes 'abc'.
                                        if (!isNumericFieldType(item.getType()) && !StringUtil.isNumeric(val))
                                            val = "'" + val + "'";
                                    }

                                } else {
                                    // An empty value is compared as the empty string literal ''.
                                    val = "''";
                                }

                                String field = "'" + beforeFormCode + item.getField() + "'";
                                // RANGE rules use a template with two value slots. Each bound is
                                // formatted separately by formatConditionValue.
                                if (QueryRuleEnum.RANGE == item.getRule()) {
                                    //时间范围

                                    String beginVal = formatConditionValue(item, item.getBeginVal());
                                    String endVal = formatConditionValue(item, item.getEndVal());
                                    String format = String.format(conditionTemplate, field, "execution.getId()", "execution.getProcessInstanceId()", beginVal, endVal);
                                    expression.append(" " + format + " ");

                                } else {
                                    String format = String.format(conditionTemplate, field, "execution.getId()", "execution.getProcessInstanceId()", val);
                                    expression.append(" " + format + " ");
                                }
                            }
                        }
                    }
                }
                if (groupSize > 1) {
                    expression.append(")");
                }
                // Adds " || " after every group except the last. With 3 groups, groups 1 and 2 get
                // a separator and group 3 does not.
                if (groupsSize < groupSize) {
                    expression.append(" || ");
                }
                groupsSize += 1;
            }

            expression.append("}");

            resultExpression = expression.toString();

            //表达式为空时，视为全同意
            if (resultExpression.equals("${}")) {
                resultExpression = "";
            }
        }
        return resultExpression;
    }

    /**
     * 格式化条件值：动态数据用标记包裹，非数值类型加引号
     *
     * @param item  条件项
     * @param value 条件值
     * @return 格式化后的值
     */
    private static String formatConditionValue(Conditions item, String value) {

        // Applies the same rules as the single-value path of buildConditionExpression to one range
        // bound. Empty gives ''. JSON gives '@@@json###'. For type "number", "5" stays 5. For
        // text, "x" becomes 'x'.
        if (oConvertUtils.isEmpty(value)) {
            return "''";
        }

        //是否为前端表设计器的动态数据
        boolean isJsonMode = false;
        try {
            JSONObject.parseObject(value);
            isJsonMode = true;
        } catch (Exception e) {
            isJsonMode = false;
        }

        if (isJsonMode)
            value = "'@@@" + value + "###'";
        else {
            if (!isNumericFieldType(item.getType()) && !StringUtil.isNumeric(value))
                value = "'" + value + "'";
        }
        return value;
    }

    /**
     * Turns one variable config into a value. "system" types give the current date (yyyy-MM-dd),
     * the date and time, epoch seconds or epoch milliseconds. "userEvent" reads startVariables by
     * name and may give null. Any other type or unknown name gives "".
     */
    public static Object resolveVariableValue(JSONObject jsonObject, Map<String, Object> startVariables) {

        Object value = "";
        String variableValue = jsonObject.getString("variableValue");
        String formNodeType = jsonObject.getString("formNodeType");

        if ("system".equals(formNodeType)) {

            //处理 ，系统当前日期
            if (variableValue.equals(SystemVariableEnums.nowDate.name())) {
                value = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd");
            }

            //处理，系统当前时间
            if (variableValue.equals(SystemVariableEnums.nowTime.name())) {
                value = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd HH:mm:ss");
            }

            //处理，系统当前秒数
            if (variableValue.equals(SystemVariableEnums.second.name())) {
                // Returns immediately as a Long, while the other system variables fall through to
                // the shared return.
                return System.currentTimeMillis() / 1000;
            }

            //处理 ，系统当前毫秒数
            if (variableValue.equals(SystemVariableEnums.millisecond.name())) {
                value = System.currentTimeMillis();
            }

        } else if ("userEvent".equals(formNodeType)) {
            value = startVariables.get(variableValue);
        }
        return value;
    }

    /****
     * 匹配发起人是否满足分支条件
     * @param outCondition 出口表达式
     * @param user 当前登录用户
     * @return 是否匹配
     */
    public static Boolean matchConditionGroups(List<ConditionGroup> outCondition, LoginUser user) {

        // No conditions means every initiator matches.
        if (outCondition == null || outCondition.size() == 0) {
            return true;
        }

        /** 是否匹配成功 */
        Boolean matchResult = false;

        // The user is turned into a plain map by serialising with dates as yyyy-MM-dd. Fields can
        // then be looked up by name, and dates compare as text of the same form as configured
        // values.
        String jsonString = JSON.toJSONStringWithDateFormat(user, "yyyy-MM-dd", new SerializerFeature[0]);
        Map map = JSONObject.parseObject(jsonString, Map.class);

        // Each rule is checked by reflection on ConditionUtil. The static method is named from the
        // rule's condition via oConvertUtils.camelName and takes (Object userValue, String
        // configuredValue).
        Class<?> T = ConditionUtil.class;

        String methodName = "";

        for (ConditionGroup conditionGroup : outCondition) {
            List<Conditions> queryItems = conditionGroup.getQueryItems();

            //无筛选项，跳过该组
            if (queryItems == null || queryItems.size() == 0)
                continue;

            // All items in a group must pass, whatever the group's own matchType says. The first
            // passing group returns true. Groups without items are skipped, so a list with only
            // empty groups returns false.
            boolean groupMatched = true;
            for (Conditions item : queryItems) {

                Object value = map.get(item.getField());
                String itemValStr;
                // Range bounds are resolved against the user map and joined as "begin,end", the
                // same shape fillSuperQueryValues produces.
                if (QueryRuleEnum.RANGE == item.getRule()) {
                    //时间范围

                    String beginVal = resolveValueTemplate(item.getBeginVal(), map);
                    String endVal = resolveValueTemplate(item.getEndVal(), map);
                    itemValStr = "";
                    if (oConvertUtils.isNotEmpty(beginVal) || oConvertUtils.isNotEmpty(endVal)) {
                        if (oConvertUtils.isNotEmpty(beginVal)) {
                            itemValStr += beginVal;
                        }
                        itemValStr += ",";
                        if (oConvertUtils.isNotEmpty(endVal)) {
                            itemValStr += endVal;
                        }
                    }
                } else {
                    itemValStr = resolveValueTemplate(item.getVal(), map);
                }

                methodName = oConvertUtils.camelName(item.getRule().getCondition());

                try {
                    logger.info("-------调用方法ConditionUtil.{},方法参数：[{}], [{}]------", methodName, value, itemValStr);

                    // If the method is missing or the call fails, the stack trace is printed and
                    // groupMatched is left as it was, so that item does not fail the group.
                    Method method = T.getMethod(methodName, Object.class, String.class);

                    Object usrVal = value;
                    Boolean invoke = (Boolean) method.invoke(null, usrVal, itemValStr);

                    groupMatched = invoke && groupMatched;

                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            if (groupMatched) {
                matchResult = true;
                break;
            }
        }
        return matchResult;
    }

    /**
     * 解析JSON变量配置，获取真实的值
     *
     * @param itemValStr 条件值
     * @param map        变量集合
     */
    public static String resolveValueTemplate(String itemValStr, Map<String, Object> map) {


        // Values that parse as JSON are variable configs and are resolved via resolveVariableValue
        // against the given map. A null result becomes "". Anything else is returned unchanged.
        // When called from matchConditionGroups, the map is the user's fields, so a "userEvent"
        // config reads a user property.
        boolean isJsonMode = false;
        try {
            JSONObject.parseObject(itemValStr);
            isJsonMode = true;
        } catch (Exception e) {
            isJsonMode = false;
        }

        if (isJsonMode) {
            JSONObject jsonObject = JSONObject.parseObject(itemValStr);

            Object value = resolveVariableValue(jsonObject, map);
            if (value == null)
                itemValStr = "";
            else
                itemValStr = value.toString();
        }
        return itemValStr;
    }

    /***
     * 生成枢纽网关条件表达式
     *
     * @param conditions 条件配置json
     * @return ${(name=='value1' && name2 !='value2'} || (name=='value3' && name2 =="value4"}
     */
    public static String buildConditionScript(List<ConditionGroup> conditions) {
        // Builds a gateway expression with bare field names, which replaceMarkedVariables later
        // fills and unwraps. EQ is written as "==" and other rules use the rule's value as the
        // operator. "empty" and "not_empty" become null-or-blank tests. Example: field status,
        // rule EQ, text value ok gives status=='ok'; empty gives (status==null || status=='').
        StringBuilder script = new StringBuilder();
        String result = "";

        script.append("${");

        int groupsSize = 1;

        if (ObjectUtils.isNotEmpty(conditions)) {

            for (ConditionGroup group : conditions) {
                int groupSize = conditions.size();

                if (groupSize > 1) {
                    script.append("(");
                }

                List<Conditions> items = group.getQueryItems();

                if (ObjectUtils.isNotEmpty(items)) {
                    int itemSize = 1;
                    for (Conditions item : items) {

                        if (StringUtil.isNotEmpty(item.getField())) {

                            //是否为前端表设计器的动态数据
                            boolean isJsonMode = false;
                            String val = item.getVal();
                            try {
                                JSONObject.parseObject(val);
                                isJsonMode = true;
                            } catch (Exception e) {
                                isJsonMode = false;
                            }

                            //条件规则
                            QueryRuleEnum rule = item.getRule();
                            if (ObjectUtils.isNotEmpty(rule)) {
                                //拼接query匹配规则
                                if (itemSize > 1) {
                                    // Inside a group, items are always joined with &&; any group
                                    // matchType is ignored here.
                                    script.append(" && ");
                                }
                                itemSize += 1;
                                if (rule.getCondition().equalsIgnoreCase("empty")) {
                                    script.append("(" + item.getField());
                                    script.append("==null");
                                    script.append(" || ");
                                    script.append(item.getField());
                                    script.append("==''");
                                    script.append(")");
                                } else if (rule.getCondition().equalsIgnoreCase("not_empty")) {
                                    script.append("(" + item.getField());
                                    script.append("!=null");
                                    script.append(" && ");
                                    script.append(item.getField());
                                    script.append("!=''");
                                    script.append(")");
                                } else {
                                    script.append(item.getField());
                                    if (QueryRuleEnum.EQ.equals(rule)) {
                                        script.append("==");
                                    } else
                                        script.append(rule.getValue());

                                    // Unlike buildConditionExpression, the marker is not quoted
                                    // here. replaceMarkedVariables adds the quotes when it
                                    // substitutes the value.
                                    if (isJsonMode)
                                        script.append("@@@" + val + "###");
                                    else {
                                        if (!isNumericFieldType(item.getType()) && !StringUtil.isNumeric(val))
                                            script.append("'" + val + "'");
                                        else
                                            script.append(val);
                                    }
                                }
                            }
                        }
                    }
                }
                if (groupSize > 1) {
                    script.append(")");
                }
                // Groups are separated by " || " in the same way as in buildConditionExpression.
                if (groupsSize < groupSize) {
                    script.append(" || ");
                }
                groupsSize += 1;
            }
            script.append("}");

            result = script.toString();
            //表达式为空时，视为全同意
            if (result.equals("${}")) {
                result = "";
            }
        }
        return result;
    }

    /**
     * Replaces the first @@@...### marker with the named start variable's value in single quotes,
     * or '' when it is missing or empty, then recurses until no markers remain. Finally it strips
     * "${" and every "}". Example: ${amount>@@@{"variableValue":"x"}###} with x=5 becomes
     * amount>'5'.
     */
    public static String replaceMarkedVariables(String script, Map<String, Object> startVariables) {

        String result = script;
        if (script.contains("@@@")) {

            // The marker runs from the first "@@@" to the first "###" after the start of the
            // string, including the three closing characters, so markers are handled left to
            // right.
            String noParsedPart = result.substring(result.indexOf("@@@"), result.indexOf("###") + 3);
            JSONObject jsonObject = JSONObject.parseObject(noParsedPart.replace("@@@", "").replace("###", ""));

            if (ObjectUtils.isNotEmpty(jsonObject)) {

                Object value = null;

                String variableValue = jsonObject.getString("variableValue");
                if (StringUtil.isNotEmpty(variableValue) && ObjectUtils.isNotEmpty(startVariables)) {
                    value = startVariables.get(variableValue);
                }

                if (ObjectUtils.isNotEmpty(value)) {
                    result = result.replace(noParsedPart, "'" + value.toString() + "'");
                } else {
                    result = result.replace(noParsedPart, "''");
                }
            }

            if (result.contains("@@@")) {
                result = replaceMarkedVariables(result, startVariables);
            }
        }

        result = result.replace("${", "").replace("}", "");

        return result;
    }

    /***
     * 是否为数值（含日期）类型
     * @param type 字段类型
     * @return 是否为数值类型
     */
    public static boolean isNumericFieldType(String type) {
        // Values of these field types are left unquoted in expressions. Dates are included, so
        // date values are written bare.
        String[] numericFields = new String[]{"number", "money", "rate", "slider", "date"};
        return ArrayUtil.contains(numericFields, type);
    }

    /**
     * 查找 表单数据
     *
     * @param formTableCode 表单编码
     * @param bpmDataId     数据ID
     * @return 表单数据
     */
    public DesignFormData findFormData(String formTableCode, String bpmDataId) {
        // Loads records for system tables instead of MongoDB form data. The table code is matched
        // case-insensitively against sys_user, sys_depart and sys_role. Any other code, or an
        // empty id, gives null.
        DesignFormData designFormData = null;

        if (oConvertUtils.isNotEmpty(bpmDataId)) {
            if ("sys_user".equalsIgnoreCase(formTableCode)) {
                JSONObject userObj = baseApi.queryUserById(bpmDataId);
                if (userObj != null) {
                    String username = userObj.getString("username");
                    //加载用户的depart
                    List<String> departIds = baseApi.getDepartIdsByUsername(username);
                    // The user record gains a "depart" array of its department ids, so department
                    // fields can be read like form fields.
                    if (departIds != null && departIds.size() > 0) {
                        userObj.put("depart", oConvertUtils.list2JSONArray(departIds));
                    }
                    designFormData = new DesignFormData();
                    designFormData.setDesformData(userObj);
                }
            } else if ("sys_depart".equalsIgnoreCase(formTableCode)) {
                List<JSONObject> departs = baseApi.queryDepartsByIds(bpmDataId);
                if (departs != null && departs.size() > 0) {
                    designFormData = new DesignFormData();
                    // Only the first department returned for the id is used.
                    designFormData.setDesformData(departs.get(0));
                }
            } else if ("sys_role".equalsIgnoreCase(formTableCode)) {

                //高级查询参数
                List<QueryCondition> superQuery = new ArrayList<>();
                // Roles are fetched through a one-condition query, id EQ the data id. The query is
                // sent as URL-encoded JSON and joined with "and".
                superQuery.add(new QueryCondition("id", "input", null, QueryRuleEnum.EQ.getValue(), bpmDataId));
                try {
                    String superQueryParams = URLEncoder.encode(JSONObject.toJSONString(superQuery), "UTF-8");
                    List<JSONObject> jsons = baseApi.queryRoleBySuperQuery(superQueryParams, "and");
                    if (jsons != null && jsons.size() > 0) {
                        designFormData = new DesignFormData();
                        designFormData.setDesformData(jsons.get(0));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return designFormData;
    }

    public DesignFormData queryMongoFormData(String tableCode, String formDataId) {

        DesignFormData result = null;
        // The table code is the collection name; a missing document gives null rather than an
        // empty wrapper.
        Document formDataMongo = mongoTemplate.findById(formDataId, Document.class, tableCode);
        if (ObjectUtils.isNotEmpty(formDataMongo)) {
            result = new DesignFormData(tableCode, formDataMongo);
        }

        return result;
    }


    public DesignFormDataVo toFormDataVo(DesignFormData d) {
        DesignFormDataVo desFormdDataVo = new DesignFormDataVo();
        // Spring BeanUtils copies properties with matching names and compatible types from the
        // entity to a new view object.
        BeanUtils.copyProperties(d, desFormdDataVo);
        return desFormdDataVo;
    }

    /**
     * 获取用户负责人
     *
     * @param multiple              是否多选
     * @param executionId           task的 execution ID
     * @param processInstanceId     流程实例ID
     * @param variableContentEncode base64编码后的配置参数
     * @return 负责人
     */
    public Object getAssigneeUser(Boolean multiple, String executionId, String processInstanceId, String variableContentEncode) {
        // Called from process expressions to find a task's assignee(s). The configuration arrives
        // Base64-encoded and is either one field config object or an array of them. In single mode
        // the result is one value; in multiple mode it is an array.
        logger.info("自定义表达式 minFlowUtils.getAssigneeUser，multiple={}，executionId={}，processInstanceId={}，variableContentEncode={}", multiple, executionId, processInstanceId, variableContentEncode);
        String variableContentStr;

        Object obj = null;

        try {
            // If the content is not valid Base64, the raw string is used as the JSON config.
            byte[] variableContentByte = Base64.getDecoder().decode(variableContentEncode);
            variableContentStr = new String(variableContentByte, "UTF-8");
        } catch (Exception e) {
            variableContentStr = variableContentEncode;
        }

        logger.info("variableContent={}", variableContentStr);


        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery()
                .processInstanceId(processInstanceId).singleResult();

        // For an array config, each entry is resolved and array results are flattened. Empty
        // results are dropped, and duplicates are removed with the first occurrence kept. Example:
        // results ["u1","u2"] and "u2" give ["u1","u2"]; in single mode "u1" is returned.
        if (StringUtil.isNotEmpty(variableContentStr)
                && variableContentStr.startsWith("[")
                && variableContentStr.endsWith("]")) {

            JSONArray result = new JSONArray();
            JSONArray realResult = new JSONArray();

            JSONArray jsonArr = JSONObject.parseArray(variableContentStr);
            JSONObject jsonObj;
            for (int i = 0; i < jsonArr.size(); i++) {
                jsonObj = jsonArr.getJSONObject(i);
                Object o = resolveAssigneeValue(multiple, executionId, processInstanceId, jsonObj);

                if (o instanceof JSONArray) {
                    if (o != null && ((JSONArray) o).size() > 0)
                        result.addAll((JSONArray) o);
                } else {
                    if (oConvertUtils.isNotEmpty(o))
                        result.add(o);
                }
            }

            logger.info("合并多字段结果集合 ：{} ", result);

            realResult.addAll(result.stream().distinct().collect(Collectors.toList()));

            logger.info("合并多字段结果集合——去重复 ：{} ", realResult);

            if (!multiple && realResult != null && realResult.size() > 0) {
                return realResult.get(0);
            }
            return realResult;
        } else if (StringUtil.isNotEmpty(variableContentStr)) {

            // Text that is not bracketed is parsed as a single config object.
            JSONObject jsonObject = JSONObject.parseObject(variableContentStr);
            return resolveAssigneeValue(multiple, executionId, processInstanceId, jsonObject);
        }

        logger.info("自定义表达式 minFlowUtils.getAssigneeUser，结果为空");
        // Empty config gives an empty string, not null.
        return "";
    }


    /**
     * 解析自定义表达式内容，获取USER-ID
     *
     * @param multiple          是否多选
     * @param executionId       execution ID
     * @param processInstanceId 流程实例ID
     * @param paramJson         表达式配置
     * @return 解析结果
     */
    public Object resolveAssigneeValue(Boolean multiple, String executionId, String processInstanceId, JSONObject paramJson) {
        // nodeType picks where the form record comes from. "table" uses the process's own business
        // data. "search" and "plus" read an id stored in a process variable and load it from
        // MongoDB. "getMoreUserDeptRole" reads the same get_data key but loads through
        // findFormData for system tables. Then fieldName is read from the record.
        try {
            if (paramJson != null) {
                String formTableCode = paramJson.getString("formTableCode");
                String fieldName = paramJson.getString("fieldName");

                String nodeType = paramJson.getString("nodeType");
                String nodeId = paramJson.getString("nodeId");


                DesignFormData designFormData = null;

                if (FormTableTypeEnums.table.name().equals(nodeType)) {
                    designFormData = loadFormDataFromProcess(executionId, formTableCode);
                }

                //处理自定义流程
                if (FormTableTypeEnums.search.name().equals(nodeType)) {
                    // The id was stored by the search node under a key built from the process
                    // instance id and node id, for example flow:task:get_data:p1:n3.
                    String formDataIdSaveVal = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, nodeId);

                    String formDataListIds = (String) runtimeService.getVariable(executionId, formDataIdSaveVal, String.class);

                    String formDataId = formDataListIds;
                    designFormData = queryMongoFormData(formTableCode, formDataId);
                }

                if (FormTableTypeEnums.plus.name().equals(nodeType)) {
                    //读取流程变量中保存的表单数据ID
                    String formDataIdSaveVal = MessageFormat.format("flow:task:form_data:{0}:{1}", processInstanceId, nodeId);
                    String formDataId = (String) runtimeService.getVariable(executionId, formDataIdSaveVal, String.class);

                    designFormData = queryMongoFormData(formTableCode, formDataId);
                }

                if (FormTableTypeEnums.getMoreUserDeptRole.name().equals(nodeType)) {
                    //读取流程变量中保存的用户/部门/角色数据ID
                    String formDataIdSaveVal = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, nodeId);
                    String formDataId = (String) runtimeService.getVariable(executionId, formDataIdSaveVal, String.class);

                    designFormData = findFormData(formTableCode, formDataId);
                }

                if (ObjectUtils.isNotEmpty(designFormData)) {

                    Object value = null;

                    String dataValue = designFormData.getDesformData().getString(fieldName);
                    logger.info("自定义表达式 minFlowUtils.getAssigneeUser，dataValue = {}", dataValue);

                    if (ObjectUtils.isNotEmpty(dataValue)) {
                        // Text containing "[" is parsed as a JSON array. In single mode only the
                        // first element is kept; otherwise the whole array is returned.
                        if (dataValue.contains("[")) {
                            JSONArray jsonArray = JSONArray.parseArray(dataValue);
                            if (!multiple && jsonArray != null && jsonArray.size() > 0) {
                                value = jsonArray.get(0);
                            } else {
                                value = JSONArray.parseArray(dataValue);
                            }
                        } else {
                            value = dataValue;
                        }


                        if (value == null || oConvertUtils.isEmpty(value))
                            return "";
                        else {

                            //表单取值配置
                            Boolean needTranslate = paramJson.getBoolean("isNeedTranslateToUserIds");

                            // When translation is requested, select-user values are already user
                            // identifiers. select-depart values are treated as department ids and
                            // expanded to user accounts, giving "" if none are found. Other field
                            // types are returned unchanged.
                            if (needTranslate != null && needTranslate) {

                                String tranType = paramJson.getString("fieldType");

                                if ("select-user".equals(tranType)) {
                                    //人员选择框，无需转换
                                    return value;
                                } else if ("select-depart".equals(tranType)) {

                                    List<String> usernames = new ArrayList<>();
                                    if (value instanceof JSONArray) {
                                        usernames = ((JSONArray) value).toJavaList(String.class);
                                    } else {
                                        usernames.add(value.toString());
                                    }

                                    List<String> userIds = baseApi.queryUserAccountsByDeptIds(usernames);

                                    if (!CollectionUtils.isEmpty(userIds))
                                        return JSONArray.parseArray(JSON.toJSONString(userIds));
                                    else
                                        return "";
                                } else {
                                    return value;
                                }
                            } else {
                                return value;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a config that does not parse, is logged and falls through to
            // the empty-string result.
            logger.error("表达式minFlowUtils.getAssigneeUser取值报错：" + e.getMessage(), e);
        }
        logger.info("自定义表达式 minFlowUtils.getAssigneeUser，结果为空");
        return "";
    }

    public DesignFormData loadFormDataFromProcess(String executionId, String formTableCode) {
        Object formListIds = null;
        DesignFormData designFormData;
        // If the process holds a BPM_DELETE_DATA snapshot, the record is rebuilt from it instead
        // of being read from MongoDB.
        JSONObject deleteData = runtimeService.getVariable(executionId, "BPM_DELETE_DATA", JSONObject.class);
        if (deleteData != null) {
            DesignFormDataVo designFormDataVo = JSONObject.toJavaObject(deleteData, DesignFormDataVo.class);
            designFormData = new DesignFormData();
            BeanUtils.copyProperties(designFormDataVo, designFormData);
        } else {
            // Otherwise the business data id stored under WorkFlowGlobals.BPM_DATA_ID is looked up
            // in the given table's collection.
            String dataListIds = (String) runtimeService.getVariable(executionId, WorkFlowGlobals.BPM_DATA_ID, String.class);
            formListIds = dataListIds;
            designFormData = queryMongoFormData(formTableCode, (String) formListIds);
        }

        return designFormData;
    }

    /**
     * 生成Cron表达式
     *
     * @param childAttr 时间配置
     * @return Cron表达式
     */
    public static String buildCronExpression(ChildAttr childAttr) {
        // Fills a Quartz-style template (second, minute, hour, day-of-month, month, day-of-week)
        // with the seconds fixed at 0. Example: start minute 15, hour type 3 with [8,18], every
        // day and every month give "0 15 8,18 * * ?".
        String cronTemplate = "0 {0} {1} {2} {3} {4}";

        /*重复规则： */

        //开始时间——分
        String second = "0";
        // The variable named second actually holds the minute taken from the start time
        // "yyyy-MM-dd HH:mm". A parse failure leaves it at 0.
        try {
            Date userStartTime = DateUtils.parseDate(childAttr.getBeginDateStr(), "yyyy-MM-dd HH:mm");
            if (userStartTime.getMinutes() != 0)
                second = userStartTime.getMinutes() + "";
        } catch (ParseException e) {
            e.printStackTrace();
        }

        //开始时间——时
        Integer hourType = oConvertUtils.getInt(childAttr.getHourType(), 1);
        String hour = "*";
        // Hour type 2 is a range, "8-18".
        if (hourType.equals(2)) {
            //范围
            Integer hourValueMin = childAttr.getHourValueMin();
            Integer hourValueMax = childAttr.getHourValueMax();
            hour = hourValueMin + "-" + hourValueMax;
        }
        if (hourType.equals(3)) {
            //指定
            hour = ArrayUtil.join(childAttr.getHourValues(), ",");
        }
        // Hour type 4 builds "start/step": 0 and 2 give "0/2", which fires every two hours from
        // midnight. Type 1 keeps "*".
        if (hourType.equals(4)) {
            //每隔
            Integer hourValueMin = childAttr.getHourValueMin();
            Integer hourValueMax = childAttr.getHourValueMax();
            hour = hourValueMin + "/" + hourValueMax;
        }

        //日期——日
        Integer dayValue = oConvertUtils.getInt(childAttr.getDayValue(), 1);

        //日期——类型
        Integer dayOrWeekType = oConvertUtils.getInt(childAttr.getDayOrWeekType(), 1);

        String day = "*";
        String week = "?";
        // Day types apply only to day-of-month mode. Type 2 is a range, 3 a list, and 4 a
        // "start/step". Type 1 keeps "*".
        if (dayOrWeekType.equals(1)) {
            if (dayValue.equals(2)) {
                //范围
                Integer dayValueMin = childAttr.getDayValueMin();
                Integer dayValueMax = childAttr.getDayValueMax();
                day = dayValueMin + "-" + dayValueMax;
            }
            if (dayValue.equals(3)) {
                //指定
                day = ArrayUtil.join(childAttr.getDayValues(), ",");
            }
            if (dayValue.equals(4)) {
                //每隔
                Integer dayValueMin = childAttr.getDayValueMin();
                Integer dayValueMax = childAttr.getDayValueMax();
                day = dayValueMin + "/" + dayValueMax;
            }
            // "Last day" is fixed when the cron is built, using the current month's length. In a
            // 30-day month it becomes 30 and stays 30 in later months.
            if (dayValue.equals(5)) {
                //每月的最后一天
                Integer daysOfMonth = getDaysOfMonth();
                day = daysOfMonth + "";
            }
        }

        //星期
        if (dayOrWeekType.equals(2)) {
            // In weekday mode the weekdays fill the last field and day-of-month becomes "?", since
            // Quartz needs one of the two to be "?".
            String weekValue = ArrayUtil.join(childAttr.getWeekValue(), ",");
            week = weekValue;
            day = "?";
        }

        //月
        Integer monthType = oConvertUtils.getInt(childAttr.getMonthType(), 1);


        String month = "*";

        // Month type 2 lists chosen months; type 1 keeps "*".
        if (monthType.equals(2)) {
            String monthValue = ArrayUtil.join(childAttr.getMonthValues(), ",");
            month = monthValue;
        }

        return MessageFormat.format(cronTemplate, second, hour, day, month, week);
    }

    /***
     * 基于Cron以及开始与结束时间，计算最近七次触发的时间
     * @param cron Cron表达式
     * @param startDate 开始时间
     * @param endDate 结束时间
     * @return 触发时间列表
     */
    public static List<String> computeNextFireTimes(String cron, String startDate, String endDate) {
        // Lists up to seven fire times as yyyy-MM-dd HH:mm:ss. It scans from startDate up to two
        // years after the current time. Times after endDate are skipped, but they still count
        // toward the seven, so fewer may be returned. An invalid cron or date gives whatever was
        // collected before the error, often an empty list.
        List<String> resultList = new ArrayList<>();
        try {
            CronTriggerImpl cronTriggerImpl = new CronTriggerImpl();

            String cronExpression = cron;

            logger.info("定时触发，起始时间：{}", startDate);
            logger.info("定时触发，cron：{}", cronExpression);

            cronTriggerImpl.setCronExpression(cronExpression);

            //扫描时间
            Date startTime = DateUtils.parseDate(startDate, "yyyy-MM-dd HH:mm");

            Calendar c = Calendar.getInstance();

            //默认两年
            c.add(Calendar.YEAR, 2);

            List<Date> dates = TriggerUtils.computeFireTimesBetween(cronTriggerImpl, null, startTime, c.getTime());

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (int i = 0; i < 7 && i < dates.size(); i++) {
                Date date = dates.get(i);

                if (StringUtils.isNotEmpty(endDate)) {
                    Date endTime = DateUtils.parseDate(endDate, "yyyy-MM-dd HH:mm");
                    if (date.after(endTime))
                        continue;
                }
                String dateString = sdf.format(date);
                resultList.add(dateString);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * Actual length of the current month, from 28 to 31.
     */
    private static int getDaysOfMonth() {
        Date dateNow = DateUtils.getDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateNow);
        int maxDate = calendar.getActualMaximum(Calendar.DATE);
        return maxDate;
    }

    /***
     * 替换配置中，拷贝表单的目标TableCode
     * @param paramJson 表达式属性配置
     * @param process 流程
     */
    public static void replaceCopyTableCode(JSONObject paramJson, ExtActProcess process) {
        // If the process JSON's attr.copyTableRels maps the config's formTableCode to another
        // code, the config is rewritten in place to point at the copy. Example: mapping {"a":"b"}
        // with formTableCode "a" sets it to "b". Otherwise the config is unchanged.
        JSONObject json = JSONObject.parseObject(process.getProcessJson());
        JSONObject attr = json.getJSONObject("attr");

        if (attr.containsKey("copyTableRels")) {

            JSONObject copyTableRel = attr.getJSONObject("copyTableRels");
            if (paramJson.containsKey("formTableCode")) {
                String formTableCode = paramJson.getString("formTableCode");

                //提取所在表单——拷贝至 表单mapping
                if (copyTableRel.containsKey(formTableCode)) {
                    String toTableCode = copyTableRel.getString(formTableCode);
                    if (toTableCode != null) {
                        paramJson.put("formTableCode", toTableCode);
                    }
                }
            }
        }
    }



    /* ************************* 部门 角色 岗位 负责人解析   start ********************************* */

    /**
     * 加载可选部门负责人
     *
     * @param selectedDeptIds 业务可选部门
     * @return 负责人集合
     */
    public List<String> findDeptAssignees(String selectedDeptIds) {
        // Takes comma-separated department ids, finds their user ids, and returns deduplicated
        // usernames. Empty input gives an empty list without calling the API.
        if (oConvertUtils.isNotEmpty(selectedDeptIds)) {
            List<String> selectedDeptList = splitToTrimmedList(selectedDeptIds);

            List<String> userIds = baseApi.queryUserIdsByDeptIds(selectedDeptList);

            return queryUsernamesByIds(userIds);
        }
        return new ArrayList<>();
    }

    /**
     * 加载集合
     * @param selectedDeptIds 业务可选部门
     * @param execution       执行实例
     * @return 集合
     */
    public List<String> loadDeptLoopAssignees(String selectedDeptIds, DelegateExecution execution) {
        // A non-empty loopAssigneeCollection already on the execution takes precedence over the
        // ids passed. Only when it is missing or empty are assignees computed and stored as a
        // local variable, so repeated evaluations return the same list.
        List<String> assignees = (List<String>) execution.getVariable("loopAssigneeCollection", List.class);

        if (assignees == null || assignees.size() == 0) {
            assignees = findDeptAssignees(selectedDeptIds);

            logger.info(" >>> loopAssigneeCollection为空，初始化默认值：" + assignees.toString());
            execution.setVariableLocal("loopAssigneeCollection", assignees);
        }
        return assignees;
    }


    /**
     * 加载可选角色负责人
     *
     * @param selectedRoleIds 业务可选角色
     * @return 负责人集合
     */
    public List<String> findRoleAssignees(String selectedRoleIds) {

        // Same flow as the department lookup, starting from role ids.
        if (oConvertUtils.isNotEmpty(selectedRoleIds)) {
            List<String> selectedRoleList = splitToTrimmedList(selectedRoleIds);

            List<String> userIds = baseApi.queryUserIdsByRoleds(selectedRoleList);

            return queryUsernamesByIds(userIds);
        }

        return new ArrayList<>();
    }

    /**
     * 加载集合
     * @param selectedRoleIds 业务可选角色
     * @param execution       执行实例
     * @return 集合
     */
    public List<String> loadRoleLoopAssignees(String selectedRoleIds, DelegateExecution execution) {
        // Same caching rule as loadDeptLoopAssignees, using role-based assignees.
        List<String> assignees = (List<String>) execution.getVariable("loopAssigneeCollection", List.class);

        if (assignees == null || assignees.size() == 0) {
            assignees = findRoleAssignees(selectedRoleIds);

            logger.info(" >>> loopAssigneeCollection为空，初始化默认值：" + assignees.toString());
            execution.setVariableLocal("loopAssigneeCollection", assignees);
        }
        return assignees;
    }


    /**
     * 加载可选岗位负责人
     * @param selectedPositionIds 业务可选岗位
     * @return 负责人集合
     */
    public List<String> findPositionAssignees(String selectedPositionIds) {
        // Same flow as the department lookup, starting from position ids.
        if (oConvertUtils.isNotEmpty(selectedPositionIds)) {
            List<String> selectedPositionList = splitToTrimmedList(selectedPositionIds);

            List<String> userIds = baseApi.queryUserIdsByPositionIds(selectedPositionList);

            return queryUsernamesByIds(userIds);

        }
        return new ArrayList<>();
    }

    /**
     * 加载集合
     * @param selectedPositionIds 业务可选岗位
     * @param execution           执行实例
     * @return 集合
     */
    public List<String> loadPositionLoopAssignees(String selectedPositionIds, DelegateExecution execution) {
        // Same caching rule as loadDeptLoopAssignees, using position-based assignees.
        List<String> assignees = (List<String>) execution.getVariable("loopAssigneeCollection", List.class);

        if (assignees == null || assignees.size() == 0) {
            assignees = findPositionAssignees(selectedPositionIds);

            logger.info(" >>> loopAssigneeCollection为空，初始化默认值：" + assignees.toString());

            execution.setVariableLocal("loopAssigneeCollection", assignees);
        }
        return assignees;
    }

    /**
     * Splits on commas and trims each part. " a, b" gives ["a","b"]. Empty parts in the middle are
     * kept, so "a,,b" gives ["a","","b"]. String.split drops trailing empties, so "a," gives
     * ["a"].
     */
    private List<String> splitToTrimmedList(String idsString) {
        String[] idArr = idsString.split(",");
        List<String> idList = new ArrayList<>();

        for (String id : idArr) {
            idList.add(id.trim());
        }
        return idList;
    }

    /**
     * Turns user ids into usernames. A HashSet removes duplicates, so the order of the result is
     * not tied to the input order. Null or empty input, or no accounts found, gives an empty list.
     */
    private List<String> queryUsernamesByIds(List<String> userIds) {
        if (userIds != null && userIds.size() > 0) {
            String[] userIdsArray = userIds.toArray(new String[userIds.size()]);
            List<UserAccountInfo> accountInfos = baseApi.queryAllUserByIds(userIdsArray);
            Set<String> usernames;
            if (accountInfos != null && accountInfos.size() > 0) {
                usernames = new HashSet<>();
                for (UserAccountInfo user : accountInfos) {
                    usernames.add(user.getUsername());
                }
                return new ArrayList<>(usernames);
            }
        }
        return new ArrayList<>();
    }

    /* ************************* 部门 角色 岗位 负责人解析   end ********************************* */

    public MinFlowUtils(MongoTemplate mongoTemplate, RuntimeService runtimeService, ManagementService managementService,
            FlowTimerJobMapper flowTimerJobMapper, ISysBaseAPI baseApi) {
        // Assigns all five collaborators; as the only constructor, Spring uses it when creating
        // the component.
        this.mongoTemplate = mongoTemplate;
        this.runtimeService = runtimeService;
        this.managementService = managementService;
        this.flowTimerJobMapper = flowTimerJobMapper;
        this.baseApi = baseApi;
    }
}
