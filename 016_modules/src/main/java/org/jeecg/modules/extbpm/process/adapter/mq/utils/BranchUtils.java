/*
 * Evaluates flow branch conditions with Aviator after replacing form, process-variable and
 * system-value placeholders in the condition text. getConditionValue stores the execution and
 * instance ids in fields. resolveExpression then replaces each @@@{json}### block using
 * getFormNodeValue, and replaceWithOperand either inlines a numeric or boolean literal or binds
 * the value to a generated name in expressionArgs. The execution's process variables plus those
 * bound names form the evaluation environment. Because this per-call state lives in fields of the
 * bean, the entry points are synchronized, and getFormNodeValue reads the ids set by the last
 * getConditionValue call.
 */
package org.jeecg.modules.extbpm.process.adapter.mq.utils;

import com.alibaba.fastjson.JSONObject;
import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.Expression;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.runtime.ProcessInstance;
import org.jeecg.common.util.DateUtils;
import org.jeecg.modules.extbpm.process.common.WorkFlowGlobals;
import org.jeecg.modules.minides.enums.FormTableTypeEnums;
import org.jeecg.modules.minides.enums.SystemVariableEnums;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("branchUtils")
@Slf4j
public class BranchUtils {
    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private IDesignFormDataService designFormDataService;

    /**
     * Set at the start of each evaluation and read by getFormNodeValue and resolveSystemVariable
     * to build variable keys and answer executeId.
     */
    private String processInstanceId;
    private String executionId;
    private ProcessInstance processInstance;
    /**
     * Holds the values bound to generated names during one evaluation; it is replaced on each
     * call, so names restart at _branchArg0.
     */
    private Map<String, Object> expressionArgs = new HashMap<>();

    /**
     * Accepts an optional minus, digits and an optional fraction. So 42 and -3.5 are inlined,
     * while 1e3 or .5 are bound as string arguments.
     */
    private static final Pattern NUMERIC_LITERAL = Pattern.compile("-?\\d+(\\.\\d+)?");

    /**
     * 获取输入参数的表达式结果，值是否为true。
     */
    public synchronized Boolean getConditionValue(String executionId , String processInstanceId, String conditionValue) {
        // 1. 根据流程实例ID，查询ProcessInstance流程实例的实体对象
        ProcessInstance processInstance =
                runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        // A null or empty condition evaluates to false without touching the fields.
        if (StringUtils.isNotEmpty(conditionValue)) {
            this.processInstance = processInstance;
            this.executionId = executionId;
            this.processInstanceId = processInstanceId;
            this.expressionArgs = new HashMap<>();
            String expression = resolveExpression(conditionValue);
            if (StringUtils.isNotEmpty(expression)) {
                Map<String, Object> variables = runtimeService.getVariables(executionId);
                Map<String, Object> env = new HashMap<>();
                if (variables != null) {
                    env.putAll(variables);
                }
                // Bound arguments are added after the process variables, so a generated name wins
                // over a process variable with the same name.
                env.putAll(this.expressionArgs);
                final Expression compile = AviatorEvaluator.compile(expression);
                // The compiled expression must yield a Boolean; any other result type fails the
                // cast.
                return (Boolean) compile.execute(env);
            }
        }
        return false;
    }

    /**
     * 获取出参数条件表达式
     */
    private String resolveExpression(String conditionValue) {
        // 1. 解析表达式参数。
        String text = conditionValue;
        if (conditionValue.contains("@@@")) {
            // Cuts from the first @@@ to the first ### in the text, markers included, so the JSON
            // between them is parsed and the whole block can be replaced.
            String conditionText = text.substring(text.indexOf("@@@") , (text.indexOf("###") + 3));
            String objText = conditionText.replace("@@@", "").replace("###", "");
            //转JSONObject
            JSONObject jsonObject = JSONObject.parseObject(objText);
            if (ObjectUtils.isNotEmpty(jsonObject)) {
                Object value = getFormNodeValue(jsonObject);
                if (ObjectUtils.isNotEmpty(value)) {
                    //替换文本
                    text = replaceWithOperand(text, conditionText, value);
                } else {
                    // A missing or empty value becomes the literal null in the expression.
                    text = text.replace(conditionText, "null");
                }
            }
            //判断是否继续替换值
            if (text.contains("@@@")) {
                // Each pass handles one block, and the recursive call takes the next one.
                text = resolveExpression(text);
            }
        }
        // Removes every ${ and }. For example, ${@@@{...}### > 10} with a resolved value of 25
        // ends as 25 > 10, which Aviator compiles.
        return text.replace("${", "").replace("}", "");
    }

    private String replaceWithOperand(String text, String conditionText, Object value) {
        String str = value.toString();
        int start = text.indexOf(conditionText);
        int end = start + conditionText.length();
        // Requiring start > 0 and end < length guarantees a character on each side of the
        // placeholder to test as a quote.
        if (start > 0 && end < text.length()) {
            char quote = text.charAt(start - 1);
            if ((quote == '\'' || quote == '"') && text.charAt(end) == quote) {
                // For '@@@{...}###' == 'x' with value abc, the quoted placeholder becomes
                // _branchArg0 == 'x' and _branchArg0 maps to abc. The value is compared as a
                // string without being pasted into the expression, and every identical quoted
                // occurrence gets the same name.
                return text.replace(quote + conditionText + quote, bindExpressionArg(str));
            }
        }
        if (NUMERIC_LITERAL.matcher(str).matches() || "true".equals(str) || "false".equals(str)) {
            return text.replace(conditionText, str);
        }
        return text.replace(conditionText, bindExpressionArg(str));
    }

    private String bindExpressionArg(Object value) {
        // Naming by the current map size gives _branchArg0, _branchArg1 and so on, each unique
        // within one evaluation.
        String name = "_branchArg" + this.expressionArgs.size();
        this.expressionArgs.put(name, value);
        return name;
    }
    /**
     * 获取节点表单或系统变量值。
     */
    public synchronized Object getFormNodeValue(JSONObject jsonObject) {
        // 1. 解析参数对象
        String formNodeId = jsonObject.getString("formNodeId");
        String formNodeType = jsonObject.getString("formNodeType");
        String formTableCode = jsonObject.getString("formTableCode");
        String variableValue = jsonObject.getString("variableValue");

        // 2. 判断处理类型是系统变量
        if (formNodeType.equals("system")) {
            // 2.1 获取系统变量值
            return this.resolveSystemVariable(jsonObject);
        }
        //3. 判断触发节点的类型为变量
        if (formNodeType.equals("variable")) {
            // 3.1 查询流程变量值
            return runtimeService.getVariable(executionId, variableValue);
        }

        //4. 判断流程获取方式不为空
        if (StringUtils.isNotEmpty(formNodeType)) {
            // 4.1 若为 function 类型，从流程变量中读取缓存值并转为数值
            if (FormTableTypeEnums.function.name().equals(formNodeType)) {
                // 4.1.1 表单缓存的KEY组成
                String formDataSourceKey =
                        MessageFormat.format("flow:task:get_data:{0}:{1}",
                                processInstanceId, formNodeId);
                // 组成一个自定义键 流程实例id，节点id
                Object object = runtimeService.getVariable(executionId, formDataSourceKey);
                if (object != null) {
                    return new BigDecimal(object.toString());
                }
            }
            // 4.2 否则按表单类型，从流程变量中取得表单数据id，再查询表单数据
            DesignFormData designFormData = null; // 当前节点的数据信息
            if (FormTableTypeEnums.table.name().equals(formNodeType)) {
                // 表单固化的数据缓存key是固定的如：BPM_DATA_ID
                String dataId = runtimeService.getVariable(executionId, WorkFlowGlobals.BPM_DATA_ID, String.class);
                designFormData = designFormDataService.getById(formTableCode, dataId);
            }
            // 4.2.2 判断独立表单
            if (FormTableTypeEnums.search.name().equals(formNodeType)) {
                // 独立表单的流程变量key
                String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                // 获取当前来源节点，它的表单，也就是表单的数据id
                String dataId = runtimeService.getVariable(executionId, formDataSourceKey, String.class);
                designFormData = designFormDataService.getById(formTableCode, dataId);
            }
            // 4.2.3 判断子表单、副表单
            if (FormTableTypeEnums.plus.name().equals(formNodeType)) {
                // 副表单、子表单的单次缓存的key
                String formDataSourceKey = MessageFormat.format("flow:task:form_data:{0}:{1}", this.processInstanceId, formNodeId);
                // 获取来源节点id 它的表单的数据id
                String dataId = runtimeService.getVariable(executionId, formDataSourceKey, String.class);
                designFormData = designFormDataService.getById(formTableCode, dataId);
            }

            // 5. 如果数据存在，那么直接获取表单的字段的值
            if (ObjectUtils.isNotEmpty(designFormData)) {
                JSONObject sourceJsonObject = designFormData.getDesformData();
                // variableValue names the field read from the form's JSON data.
                return sourceJsonObject.get(variableValue);
            }
        }
        return null;
    }

    /**
     * Returns "" for an unrecognised name, which the caller treats as empty and turns into null.
     */
    private Object resolveSystemVariable(JSONObject jsonObject) {
        Object result = "";
        String variableValue = jsonObject.getString("variableValue");
        if (variableValue.equals(SystemVariableEnums.nowDate.name())) {
            //当前日期
            result = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd");
        }
        // These are separate ifs, but the names differ, so at most one of them assigns result.
        if (variableValue.equals(SystemVariableEnums.nowTime.name())) {
            //当前时间
            result = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd HH:mm:ss");
        }
        if (variableValue.equals(SystemVariableEnums.second.name())) {
            //当前时间戳
            result = DateUtils.getDate().getTime() / 1000;
        }
        if (variableValue.equals(SystemVariableEnums.millisecond.name())) {
            //当前毫秒
            result = System.currentTimeMillis();
        }
        if (variableValue.equals(SystemVariableEnums.executeId.name())) {
            //当前执行id
            result = this.executionId;
        }
        return result;
    }
}
