/*
 * Evaluates a workflow branch condition for a running process instance and returns true when it
 * passes. getConditionValue stores the execution id, instance id and instance in fields.
 * resolveExpression then replaces each marker block (JSON between "@@@" and "###") with a
 * generated variable name, and stores the value from resolveFormValue in expressionValues. The
 * rewritten text is compiled with Aviator and run against the execution's process variables plus
 * those generated values. resolveFormValue reads executionId and processInstanceId from the
 * fields, so its results depend on getConditionValue having set them first; both public methods
 * synchronize on the bean that holds this shared state.
 */
package org.jeecg.modules.extbpm.process.adapter.mq.utils;

import com.alibaba.fastjson.JSONObject;
import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.Expression;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtil;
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

@Slf4j
@Component("branchUtils")
public class BranchUtils {

    @Autowired
    private RuntimeService runtimeService;

    @Autowired
    private IDesignFormDataService designFormDataService;

    /**
     * Per-call state, overwritten by each getConditionValue call and read by the resolve helpers.
     */
    private String processInstanceId;
    private String executionId;
    private ProcessInstance processInstance;
    /**
     * Maps each generated variable name to its value; its current size numbers the next name, so
     * names run bpmCondVar0, bpmCondVar1 and so on.
     */
    private Map<String, Object> expressionValues;

    public synchronized Boolean getConditionValue(String executionId, String processInstanceId, String conditionValue) {
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (StringUtil.isNotEmpty(conditionValue)) {
            this.processInstance = processInstance;
            this.executionId = executionId;
            this.processInstanceId = processInstanceId;
            // A fresh map per call makes the generated names start again from bpmCondVar0.
            this.expressionValues = new HashMap<>();
            // 处理condition中的表单流程变量
            String expression = resolveExpression(conditionValue);
            // 如果可以正常获取变量值并解析表达式
            if (StringUtil.isNotEmpty(expression)) {
                // The execution's variables are copied and the generated values are laid over
                // them, so a generated name wins over a process variable of the same name.
                Map<String, Object> variables = new HashMap<>(runtimeService.getVariables(executionId));
                variables.putAll(expressionValues);
                Expression compile = AviatorEvaluator.compile(expression);
                // The cast requires the expression to yield a Boolean: for example bpmCondVar0 > 5
                // with bpmCondVar0 = 7 gives true.
                Boolean execute = (Boolean) compile.execute(variables);
                log.info("【条件评估】Aviator表达式:<{}> | 结果:<{}> | 流程实例:<{}>", expression, Boolean.TRUE.equals(execute) ? "✓通过" : "✗失败", processInstanceId);
                return execute;
            }
        }
        // An empty condition, or one that resolves to empty text, counts as not passing.
        return false;
    }

    /**
     * 解析表达式
     */
    private String resolveExpression(String conditionValue) {
        String text = conditionValue;
        if (conditionValue.contains("@@@")) {
            // Each pass handles only the first marker: for ${@@@{...}### > 5} the slice runs from
            // the first "@@@" through the end of the first "###", and the JSON between them is
            // parsed.
            String conditionText = text.substring(text.indexOf("@@@"), text.indexOf("###") + 3);
            String objText = conditionText.replace("@@@", "").replace("###", "");
            JSONObject jsonObject = JSONObject.parseObject(objText);

            if (ObjectUtils.isNotEmpty(jsonObject)) {
                Object value = resolveFormValue(jsonObject);
                String name = "bpmCondVar" + expressionValues.size();
                int start = text.indexOf(conditionText);
                int end = start + conditionText.length();
                // When the marker starts the text, before becomes the zero char, which never
                // equals a quote.
                char before = start > 0 ? text.charAt(start - 1) : 0;
                // A marker wrapped in matching quotes, as in '@@@{...}###' == 'x', loses its
                // quotes and its value is stored as a string, with an empty value stored as the
                // text null. Otherwise only the marker is replaced and the value is typed by
                // toExpressionValue.
                if ((before == '\'' || before == '"') && end < text.length() && text.charAt(end) == before) {
                    // 引号中的表单值按字符串传入
                    expressionValues.put(name, ObjectUtils.isNotEmpty(value) ? value.toString() : "null");
                    text = text.substring(0, start - 1) + name + text.substring(end + 1);
                } else {
                    expressionValues.put(name, toExpressionValue(value));
                    text = text.substring(0, start) + name + text.substring(end);
                }
            }
            // Recursion handles the remaining markers one at a time.
            if (text.contains("@@@")) {
                text = resolveExpression(text);
            }
        }
        // Every "${" and "}" is stripped at the end, so ${bpmCondVar0 > 5} becomes bpmCondVar0 > 5
        // for Aviator.
        return text.replace("${", "").replace("}", "");
    }

    /**
     * 将表单值转换为表达式变量值
     */
    private Object toExpressionValue(Object value) {
        // Empty values become null. Numbers and booleans pass through unchanged. A numeric string
        // such as " 12.50 " is trimmed and becomes BigDecimal 12.50, and "true" or "false" becomes
        // a Boolean, so Aviator compares numerically or logically rather than as text.
        if (ObjectUtils.isEmpty(value)) {
            return null;
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value;
        }
        String str = value.toString().trim();
        if (str.matches("^-?\\d+(\\.\\d+)?$")) {
            return new BigDecimal(str);
        }
        if ("true".equals(str) || "false".equals(str)) {
            return Boolean.valueOf(str);
        }
        return value.toString();
    }

    /**
     * 处理表单变量解析
     */
    public synchronized Object resolveFormValue(JSONObject jsonObject) {
        // Dispatch is on formNodeType. The system and variable types return at once, and an empty
        // type returns null. The other types read a value from a flow variable or from a form data
        // row.
        String formNodeId = jsonObject.getString("formNodeId");
        // 节点类型
        String formNodeType = jsonObject.getString("formNodeType");
        // 获取表ID
        String formTableCode = jsonObject.getString("formTableCode");
        // 获取流程变量名字
        String variableValue = jsonObject.getString("variableValue");
        if ("system".equals(formNodeType)) {
            Object val = resolveSystemVariable(jsonObject);
            return val;
        } else if ("variable".equals(formNodeType)) {
            return runtimeService.getVariable(executionId, variableValue);
        } else if (!StringUtil.isNotEmpty(formNodeType)) {
            return null;
        }
        // 函数节点：从流程变量中取计算结果
        if (FormTableTypeEnums.function.name().equals(formNodeType)) {
            // Function nodes keep their result in a process variable keyed by instance and node
            // id. A non-numeric stored value makes the BigDecimal constructor throw, and a missing
            // value falls through the table checks below and ends as null.
            String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
            Object object = runtimeService.getVariable(executionId, formDataSourceKey);
            if (object != null) {
                BigDecimal decimal = new BigDecimal(object.toString());
                return decimal;
            }
        }
        DesignFormData designFormData = null;
        // Table nodes load the row whose id is in the business data id variable. Search and plus
        // nodes take the row id from node-specific variables built with get_data and form_data
        // keys respectively.
        if (FormTableTypeEnums.table.name().equals(formNodeType)) {
            // 从流程变量获取业务数据ID
            String dataId = runtimeService.getVariable(executionId, WorkFlowGlobals.BPM_DATA_ID, String.class);
            designFormData = designFormDataService.getById(formTableCode, dataId);

        }
        if (FormTableTypeEnums.search.name().equals(formNodeType)) {
            String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
            String dataId = runtimeService.getVariable(executionId, formDataSourceKey, String.class);
            designFormData = designFormDataService.getById(formTableCode, dataId);
        }
        if (FormTableTypeEnums.plus.name().equals(formNodeType)) {
            String formDataSourceKey = MessageFormat.format("flow:task:form_data:{0}:{1}", processInstanceId, formNodeId);
            String dataId = runtimeService.getVariable(executionId, formDataSourceKey, String.class);
            designFormData = designFormDataService.getById(formTableCode, dataId);
        }
        // The field named by variableValue is read from the row's form JSON; when no row is found
        // the method returns null.
        if (ObjectUtils.isNotEmpty(designFormData)) {
            // 取表单数据中对应字段的值
            JSONObject sourceJsonObject = designFormData.getDesformData();
            return sourceJsonObject.get(variableValue);
        }
        return null;
    }

    /**
     * 获取系统变量的值
     */
    private Object resolveSystemVariable(JSONObject jsonObject) {
        // The result stays an empty string when variableValue matches none of the known names; the
        // checks are separate ifs, but a given name matches at most one.
        Object result = "";
        String variableValue = jsonObject.getString("variableValue");
        // 当前日期
        if (variableValue.equals(SystemVariableEnums.nowDate.name())) {
            result = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd");
        }
        // 当前具体时间
        if (variableValue.equals(SystemVariableEnums.nowTime.name())) {
            result = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd HH:mm:ss");
        }
        // 当前时间戳（秒）
        if (variableValue.equals(SystemVariableEnums.second.name())) {
            // Integer division of the millisecond time drops the remainder, so the result is whole
            // seconds.
            result = DateUtils.getDate().getTime() / 1000;
        }
        // 当前时间戳（毫秒）
        if (variableValue.equals(SystemVariableEnums.millisecond.name())) {
            result = System.currentTimeMillis();
        }
        // 运行实例ID
        if (variableValue.equals(SystemVariableEnums.executeId.name())) {
            result = executionId;
        }
        //当前流程发起用户ID
        if (SystemVariableEnums.loginUser.name().equals(variableValue)) {
            result = runtimeService.getVariable(executionId, WorkFlowGlobals.APPLY_USER_ID, String.class);
        }
        return result;
    }

}
