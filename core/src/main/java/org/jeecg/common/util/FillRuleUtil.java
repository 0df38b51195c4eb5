package org.jeecg.common.util;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.Map;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.handler.IFillRuleHandler;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Runs a fill rule by its code: the row of sys_fill_rule with that code names the
 * {@link IFillRuleHandler} class and its settings.
 */
public class FillRuleUtil {

    /** The rule's value, or null when no rule has that code. */
    public static Object executeRule(String ruleCode, JSONObject formData) {
        List<Map<String, Object>> rules = SpringContextUtils.getBean(JdbcTemplate.class)
                .queryForList("SELECT rule_class, rule_params FROM sys_fill_rule WHERE rule_code = ?", ruleCode);
        if (rules.isEmpty()) {
            return null;
        }
        String ruleClass = (String) rules.get(0).get("rule_class");
        Object ruleParams = rules.get(0).get("rule_params");
        IFillRuleHandler handler;
        try {
            handler = (IFillRuleHandler) Class.forName(ruleClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new JeecgBootException("填值规则的类无法创建：" + ruleClass);
        }
        JSONObject params = ruleParams == null ? new JSONObject() : JSONObject.parseObject(ruleParams.toString());
        return handler.execute(params, formData == null ? new JSONObject() : formData);
    }
}
