package org.jeecg.common.handler;

import com.alibaba.fastjson.JSONObject;

/**
 * A fill rule: builds a value (a number, a code) for a form. Its class is named by a row of
 * sys_fill_rule and run by {@link org.jeecg.common.util.FillRuleUtil#executeRule}.
 */
public interface IFillRuleHandler {

    /**
     * @param params   the rule's own settings (sys_fill_rule.rule_params)
     * @param formData the values of the form being filled
     */
    Object execute(JSONObject params, JSONObject formData);
}
