/*
 * Computes one value for a Flowable service task and stores it as a process variable. The
 * calculation depends on the child attribute's function type: a numeric expression, a record
 * count, a general function expression, a date shift or a date difference. execute runs only after
 * the inherited init succeeds. It then calls one private method and writes the result under
 * flow:task:get_data:{processInstanceId}:{activityId}, the same key pattern that record-fetching
 * nodes write to. The expression modes rewrite {{key.field}} placeholders into variable names and
 * pass the text and a variable map to FunctionUtil, while the date modes build fixed argN maps
 * instead.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate.datahandle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.JavaDelegate;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.adapter.delegate.datahandle.base.BaseDataDelegate;
import org.jeecg.modules.minides.enums.GetDataTypeEnums;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.function.util.FunctionUtil;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Slf4j
@Scope("prototype")
@Component("functionDelegate")
public class FunctionDelegate extends BaseDataDelegate implements JavaDelegate {

    /**
     * Accepted values of childAttr.getFunType(). execute matches them exactly and
     * case-sensitively, and any other value leaves the result null.
     */
    public static final String FUN_TYPE_NUM = "number";
    public static final String FUN_TYPE_RECORD = "record";
    public static final String FUN_TYPE_FUN = "fun";
    public static final String FUN_TYPE_DATE = "date";
    public static final String FUN_TYPE_DATE_DIFF = "date-diff";

    @Override
    public void execute(DelegateExecution delegateExecution) {
        log.info("---------进入运算处理-服务节点 functionDelegate-----------");
        // Any exception from init or a calculation, including JSON and number errors that the
        // helpers do not catch, is logged and handed to handleException.
        try {
            boolean init = super.init(delegateExecution);
            // When init returns false, nothing is computed and no variable is written.
            if (init) {
                String funText = childAttr.getFunText();
                String funContextString = childAttr.getFunContext();
                String type = childAttr.getFunType();
                Object obj = null;
                if (FUN_TYPE_NUM.equals(type)) {
                    obj = getNumberResult(funText, funContextString);
                } else if (FUN_TYPE_RECORD.equals(type)) {
                    obj = getRecordSize(funContextString);
                } else if(FUN_TYPE_FUN.equals(type)){
                    obj = getFunCalcResult(funText, funContextString);
                } else if(FUN_TYPE_DATE.equals(type)){
                    obj = getDateResult();
                }else if(FUN_TYPE_DATE_DIFF.equals(type)){
                    obj = getDateDiffResult();
                }
                // The result is stored even when it is null, as it is for an unknown type, and it
                // replaces any earlier value under this key. getRecordSize reads other nodes'
                // values through the same key pattern.
                String processVariableKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, activityId);
                delegateExecution.setVariable(processVariableKey, obj);
            }
        } catch (Exception exception) {
            log.error("流程错误", exception);
            super.handleException(exception);
        }
    }

    /**
     * Counts the records an earlier data node produced, found through the key
     * flow:task:get_data:{processInstanceId}:{nodeId} using the nodeId in funContext. For
     * sys_user, sys_depart and sys_role (matched case-insensitively) the variable itself must be a
     * List. For other tables getDataType decides the meaning: either the variable is a Redis key
     * whose value is a list of DesignFormData, or it is a list of data ids that are queried again
     * from formTableCode. These two shapes match what GetMoreRecordDelegate stores for each mode.
     * A missing variable, an unknown getDataType or a null query result all yield 0.
     */
    private int getRecordSize(String funContextString){
        JSONObject funContext = JSON.parseObject(funContextString);
        String formNodeId = funContext.getString("nodeId");
        String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
        String formTableCode = funContext.getString("formTableCode");
        if ("sys_user".equalsIgnoreCase(formTableCode) ||
                "sys_depart".equalsIgnoreCase(formTableCode) ||
                "sys_role".equalsIgnoreCase(formTableCode)) {
            Object obj = delegateExecution.getVariable(formDataSourceKey);
            if (obj != null && obj instanceof List) {
                List list = (List) obj;
                return list.size();
            }
        } else {
            Integer getDataType = funContext.getInteger("getDataType");
            if (GetDataTypeEnums.from_redis.getType().equals(getDataType)) {
                //如果是从redis获取
                String redisKey = delegateExecution.getVariable(formDataSourceKey, String.class);
                if (redisKey != null) {
                    // Redis holds the full record list, so its size is counted without a database
                    // query.
                    Object obj = redisUtil.get(redisKey);
                    if (obj != null) {
                        List<DesignFormData> records = (List<DesignFormData>) obj;
                        return records.size();
                    }
                }
            } else if (GetDataTypeEnums.from_db.getType().equals(getDataType)) {
                //如果是从数据库获取
                Object obj = delegateExecution.getVariable(formDataSourceKey);
                if (obj != null) {
                    List<String> dataIds = (List<String>) obj;
                    DesformSuperQuery superQuery = new DesformSuperQuery();
                    superQuery.setIdList(dataIds);
                    // The count is the number of rows the query returns for these ids, not the
                    // length of dataIds.
                    List<DesignFormData> records = designFormDataService.list(formTableCode, superQuery);
                    if (records != null) {
                        return records.size();
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Evaluates a numeric formula. Each funContext entry maps a key to a URL-encoded JSON
     * descriptor that is resolved by getVariableValue. The first {{key.field}} placeholder for
     * that key is rewritten to a variable name, and the resolved value goes into env as a
     * BigDecimal. Example: key node1 and funText {{node1.amount}}*2 become anode1_amount*2, with
     * env holding anode1_amount=value. Only one placeholder per key is replaced, so a second
     * {{node1.other}} stays in the text unchanged.
     */
    private Object getNumberResult(String funText, String funContextString){
        Map<String,Object> env = new HashMap<>();
        JSONObject funContext = JSON.parseObject(funContextString);
        for(String key: funContext.keySet()){
            try {
                String str = URLDecoder.decode(funContext.getString(key),"UTF-8");
                JSONObject params= JSON.parseObject(str);
                // A key that appears in the text only outside {{...}} passes this test but finds
                // no match below.
                if(funText.indexOf(key)>=0){
                    Pattern p = Pattern.compile("\\{\\{"+key+"\\.\\w+\\}\\}");
                    Matcher matcher = p.matcher(funText);
                    if(matcher.find()){
                        String exp = matcher.group();
                        String envKey = "a"+exp.replace("{{","").replace("}}","").replace(".","_");
                        funText = funText.replace(exp, envKey);
                        Object value = getVariableValue(params, null, false);
                        if(value!=null){
                            // A value whose text is not a number throws NumberFormatException
                            // here, which the catch below does not handle.
                            env.put(envKey, new BigDecimal(value.toString()));
                        }else{
                            // A null value still gets an env entry, so the rewritten name is
                            // present in the map.
                            env.put(envKey, null);
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return FunctionUtil.getExpressionVal(funText, env);
    }
    /**
     * 获取函数计算结果
     */
    private Object getFunCalcResult(String funText, String funContextString){
        // Uses the same placeholder rewrite as getNumberResult, with two differences.
        // getVariableValue gets true as its third argument, and values are normalised by
        // getValueString instead of being turned into BigDecimal. Arrays therefore arrive as
        // comma-joined strings, and the text is evaluated by getExpressionStringVal.
        Map<String,Object> env = new HashMap<>();
        JSONObject funContext = JSON.parseObject(funContextString);
        for(String key: funContext.keySet()){
            try {
                String str = URLDecoder.decode(funContext.getString(key),"UTF-8");
                JSONObject params= JSON.parseObject(str);
                if(funText.indexOf(key)>=0){
                    Pattern p = Pattern.compile("\\{\\{"+key+"\\.\\w+\\}\\}");
                    Matcher matcher = p.matcher(funText);
                    if(matcher.find()){
                        String exp = matcher.group();
                        String envKey = "a"+exp.replace("{{","").replace("}}","").replace(".","_");
                        funText = funText.replace(exp, envKey);
                        Object value = getVariableValue(params, null, true);
                        if(value!=null){
                            value = getValueString(value);
                        }
                        env.put(envKey, value);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return FunctionUtil.getExpressionStringVal(funText, env);


    }

    /**
     * 获取日期差
     */
    private Object getDateDiffResult(){
        // Both field settings are required; if either one is empty, the method returns null before
        // any evaluation.
        String beginVal = childAttr.getDateFieldVal();
        String endVal = childAttr.getDateFieldEndVal();
        String dateFunctionFormat = childAttr.getDateFunctionFormat();
        if(oConvertUtils.isEmpty(beginVal)){
            return null;
        }
        if(oConvertUtils.isEmpty(endVal)){
            return null;
        }
        Map<String,Object> env = new HashMap<>();
        try{
            // Each setting is first tried as a JSON variable descriptor. If parsing or resolution
            // throws, the raw setting text is used as the argument instead.
            JSONObject beginParams = JSONObject.parseObject(beginVal);
            Object beginValue = getVariableValue(beginParams, null, false);
            env.put("arg1", beginValue);
        }catch (Exception e){
            env.put("arg1", beginVal);
        }
        try{
            JSONObject endParams = JSONObject.parseObject(endVal);
            Object endValue = getVariableValue(endParams, null, false);
            env.put("arg2", endValue);
        } catch (Exception e){
            env.put("arg2", endVal);
        }
        // These are the defaults for arg3 and arg4 of DATEIF. A format object can override each
        // one separately, and a missing end or out key falls back to its default.
        String defEndFormat = "2";
        String defOutFormat = "d";

        if(oConvertUtils.isEmpty(dateFunctionFormat)){
            //没有设置格式，使用默认格式
            env.put("arg3", defEndFormat);
            env.put("arg4", defOutFormat);
        } else {
            JSONObject formatObj = JSONObject.parseObject(dateFunctionFormat);
            String endFormat = formatObj.getString("end");
            String outFormat = formatObj.getString("out");
            env.put("arg3", oConvertUtils.getString(endFormat, defEndFormat));
            env.put("arg4", oConvertUtils.getString(outFormat, defOutFormat));
        }
        String expression = "DATEIF(arg1, arg2, arg3, arg4)";
        return FunctionUtil.getExpressionStringVal(expression, env);
    }

    /**
     * 获取日期时间结果
     */
    private Object getDateResult(){
        // Reads its settings straight from childAttr rather than from execute's arguments. funText
        // and funContext feed getComplexValText, which supplies the third DATEADD2 argument.
        String funText = childAttr.getFunText();
        String funContextString = childAttr.getFunContext();
        String valStr = childAttr.getDateFieldVal();
        String dateFunctionFormat = childAttr.getDateFunctionFormat();

        if(oConvertUtils.isEmpty(valStr)){
            return null;
        }
        Map<String,Object> env = new HashMap<>();
        try{
            // Uses the same fallback as getDateDiffResult: the descriptor's value if it resolves,
            // otherwise the raw text.
            JSONObject params = JSONObject.parseObject(valStr);
            Object value = getVariableValue(params, null, false);
            env.put("arg1", value);
        }catch (Exception e){
            env.put("arg1", valStr);
        }


        // arg2 and arg4 both default to datetime, and the argument and result keys of the format
        // object can override each one separately.
        String datetime = "datetime";
        if(oConvertUtils.isEmpty(dateFunctionFormat)){
            //没有设置格式，使用默认格式
            env.put("arg2", datetime);
            env.put("arg4", datetime);
        } else {
            JSONObject formatObj = JSONObject.parseObject(dateFunctionFormat);
            String argFormat = formatObj.getString("argument");
            String resFormat = formatObj.getString("result");
            env.put("arg2", oConvertUtils.getString(argFormat, datetime));
            env.put("arg4", oConvertUtils.getString(resFormat, datetime));
        }
        String how2do = getComplexValText(funText, funContextString, null);
        // An empty result from getComplexValText is replaced by an empty string in arg3.
        if(oConvertUtils.isEmpty(how2do)){
            env.put("arg3", "");
        } else {
            env.put("arg3", how2do);
        }
        String expression = "DATEADD2(arg1, arg2, arg3, arg4)";
        return FunctionUtil.getExpressionStringVal(expression, env);



    }

    /**
     * Converts a resolved value into what the string expression evaluator receives. A JSONArray,
     * or text such as ["x","y"], becomes x,y. Integer, BigDecimal and Double values pass through
     * unchanged, and anything else becomes its toString. An empty array leaves the list empty and
     * so falls through, returning the text [].
     */
    private Object getValueString(Object value){
        List<String> list = new ArrayList<>();
        if(value instanceof JSONArray){
            JSONArray array = (JSONArray)value;
            for(int i=0;i<array.size();i++){
                list.add(array.getString(i));
            }
        }else{
            String str = value.toString();
            // Text that starts with [ and ends with ] is parsed as a JSON array; if it is not
            // valid JSON, the parse exception propagates to the caller.
            if(str.startsWith("[") && str.endsWith("]")){
                JSONArray array = JSONArray.parseArray(str);
                for(int i=0;i<array.size();i++){
                    list.add(array.getString(i));
                }
            }
        }
        if(list.size()>0){
            return String.join(",",list);
        }else{
            if(value instanceof Integer || value instanceof BigDecimal || value instanceof Double){
                return value;
            }
            return value.toString();
        }
    }
}
