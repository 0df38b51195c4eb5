/*
 * Builds validation rules for form widgets. Each rule holds a pattern, which is either a regular
 * expression or one of two marker keywords for the required and numeric checks, and an error
 * message that starts with the widget name in square brackets. Callers can ask a rule whether it
 * is one of the marker checks instead of comparing strings.
 */
package org.jeecg.modules.online.desform.vo.excel;

import java.util.List;

import lombok.Data;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.vo.widget.DesformCheckRule;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 校验规则
 *
 */
@Data
public class ValidateRule {

    /**
     * 非空校验
     */
    public static final String NOT_NULL = "_NOT_NULL";
    /**
     * 数字校验
     */
    public static final String NUM = "_NUM";

    /**
     * 规则（正则表达式 or 关键字）
     */
    private String pattern;
    /**
     * 错误提示
     */
    private String msg;

    /**
     * 非空校验规则
     * @param widget
     * @return
     */
    public static ValidateRule notNull(DesformWidget widget) {
        ValidateRule rule = new ValidateRule();
        // 非空校验规则
        rule.setPattern(NOT_NULL);
        // 错误提示
        rule.setMsg(getWidgetName(widget) + "必须填写");
        return rule;
    }

    /**
     * 根据正则表达式获取校验规则
     * @param pattern
     * @param widget
     * @return
     */
    public static ValidateRule getRuleByPattern(String pattern, DesformWidget widget) {

        ValidateRule rule = new ValidateRule();
        // 正则（或者关键字）
        rule.setPattern(pattern);
        List<DesformCheckRule> rules = widget.getRules();
        // The first widget rule whose pattern exactly equals the requested one supplies the
        // message. If no rule matches, the message stays null. A null rule list would throw here.
        for(DesformCheckRule checkRule : rules) {
            if (pattern.equals(checkRule.getPattern())) {
                rule.setMsg(getErrorTip(widget, checkRule.getMessage()));
                break;
            }
        }

        return rule;
    }

    /**
     * 获取数字类型校验规则
     * @param widget
     * @return
     */
    public static ValidateRule getNumberRule(DesformWidget widget) {
        ValidateRule rule = new ValidateRule();
        // 数字校验规则
        rule.setPattern(NUM);
        rule.setMsg(getWidgetName(widget) + "必须是数值类型");
        return rule;
    }

    private static String getWidgetName(DesformWidget widget) {
        return "[" + widget.getName() + "]";
    }

    private static String getErrorTip(DesformWidget widget, String message) {
        String nameStr = getWidgetName(widget);
        // A null or empty configured message falls back to the generic "format does not match"
        // text after the bracketed name.
        if (oConvertUtils.isEmpty(message)) {
            return nameStr + "格式不匹配";
        }
        // For example, with widget name 年龄 and message "${title}不能为空", every placeholder is
        // replaced, giving "[年龄]不能为空". Without a placeholder, the name is simply put in front of
        // the message.
        if (message.indexOf("${title}") >= 0) {
            return message.replace("${title}", nameStr);
        }
        return nameStr + message;
    }

    /**
     * Only the marker constant matches here, so a rule built from a regular expression is never
     * reported as a required or numeric check.
     */
    public boolean isNotNull() {
        return NOT_NULL.equals(this.pattern);
    }

    public boolean isNum() {
        return NUM.equals(this.pattern);
    }
}
