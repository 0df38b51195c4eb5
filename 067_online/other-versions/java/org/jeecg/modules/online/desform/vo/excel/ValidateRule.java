/*
 * Builds validation rules for Excel cells bound to form widgets. Each rule pairs a pattern with a
 * failure message, and every message starts with the widget name in brackets. The two constants
 * mark the built-in not-null and number checks, and isNotNull and isNum test a rule's pattern
 * against them.
 */
package org.jeecg.modules.online.desform.vo.excel;

import java.util.List;

import lombok.Data;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.vo.widget.DesformCheckRule;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * excel数据的 校验规则
 */
@Data
public class ValidateRule {

    /**
     * 必填验证：_NOT_NULL
     */
    public static final String NOT_NULL = "_NOT_NULL";

    /**
     * 数字验证：_NUM
     */
    public static final String NUM = "_NUM";

    /**
     * 校验表达式
     */
    private String pattern;

    /**
     * 校验失败msg
     */
    private String msg;

    /**
     * 生成 必填验证（_NOT_NULL）的校验规则
     */
    public static ValidateRule notNull(DesformWidget widget) {
        ValidateRule rule = new ValidateRule();
        rule.setPattern(NOT_NULL);
        rule.setMsg(getWidgetName(widget) + "必须填写");
        return rule;
    }

    /**
     * The message comes from the first widget rule whose pattern equals the given one. If no rule
     * matches, the message stays null while the pattern is still set.
     */
    public static ValidateRule getRuleByPattern(String pattern, DesformWidget widget) {
        ValidateRule rule = new ValidateRule();
        rule.setPattern(pattern);
        List<DesformCheckRule> rules = widget.getRules();
        for (DesformCheckRule temp : rules) {
            if (pattern.equals(temp.getPattern())) {
                rule.setMsg(getErrorTip(widget, temp.getMessage()));
                break;
            }
        }
        return rule;
    }

    public static ValidateRule getNumberRule(DesformWidget widget) {
        ValidateRule rule = new ValidateRule();
        rule.setPattern(NUM);
        rule.setMsg(getWidgetName(widget) + "必须是数值类型");
        return rule;
    }

    private static String getWidgetName(DesformWidget widget) {
        return "[" + widget.getName() + "]";
    }

    /**
     * With a widget named Age, an empty message gives "[Age]格式不匹配". A message of "${title}有误"
     * gives "[Age]有误", where every placeholder is replaced. Any other message gets "[Age]" put in
     * front.
     */
    private static String getErrorTip(DesformWidget widget, String message) {
        String nameStr = getWidgetName(widget);
        if (oConvertUtils.isEmpty(message)) {
            return nameStr + "格式不匹配";
        }
        if (message.indexOf("${title}") >= 0) {
            return message.replace("${title}", nameStr);
        }
        return nameStr + message;
    }

    /**
     * The check compares only the pattern text. A rule built by getRuleByPattern with "_NOT_NULL"
     * therefore counts too, and the same holds for isNum.
     */
    public boolean isNotNull() {
        return NOT_NULL.equals(this.pattern);
    }

    public boolean isNum() {
        return NUM.equals(this.pattern);
    }
}
