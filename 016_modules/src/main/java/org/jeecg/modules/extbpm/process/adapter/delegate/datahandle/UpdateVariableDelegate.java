/*
 * Flowable service task that sets process variables from configured rules. After the inherited
 * init succeeds, it parses the updateVariable JSON array and, for each rule, writes val to the
 * variable named by field, resolving an object val through getFormFieldValue first.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate.datahandle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.JavaDelegate;
import org.jeecg.modules.extbpm.process.adapter.delegate.datahandle.base.BaseDataDelegate;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component("updateVariableDelegate")
@Slf4j
public class UpdateVariableDelegate extends BaseDataDelegate implements JavaDelegate {

    @Override
    public void execute(DelegateExecution delegateExecution) {
        log.info("---------进入更新流程变量-服务节点 UpdateVariableDelegate-----------");
        try {

            boolean init = super.init(delegateExecution);
            if (init) {
                String updateVariable = childAttr.getUpdateVariable();
                // Nothing is changed when no rules are configured or the parsed array is empty.
                if (StringUtils.isNotEmpty(updateVariable)) {
                    JSONArray jsonArray = JSONArray.parseArray(updateVariable);
                    if (ObjectUtils.isNotEmpty(jsonArray)) {
                        for (Object o : jsonArray) {
                            JSONObject jsonObject = (JSONObject) o;
                            Object val = jsonObject.get("val");
                            String field = jsonObject.getString("field");
                            if (val instanceof JSONObject) {
                                JSONObject valObj = (JSONObject) val;
                                Object result = getFormFieldValue(valObj, null);
                                // A resolved value that is null or empty is skipped, so the
                                // variable keeps its earlier value; a plain val is stored even
                                // when null.
                                if (ObjectUtils.isNotEmpty(result)) {
                                    delegateExecution.setVariable(field, result);
                                }
                            } else {
                                delegateExecution.setVariable(field, val);
                            }

                        }
                    }
                }


            }
        } catch (Exception e) {
            // Exceptions are logged and passed to handleException, and rules after the failing one
            // are not applied.
            log.error("流程错误", e);
            super.handleException(e);
        }
    }
}
