/*
 * Turns one advanced-query item from a form widget into a typed comparison value and picks which
 * stored column it is compared against. The constructor reads the item's raw string, widget type
 * and rule and sets the empty, multi-value and range flags. It then either splits a range string
 * on commas and parses each side, or parses the whole string, through parseValue. parseValue also
 * sets columnType and may switch isMultiValue on for select-like widgets, so both fields are
 * settled only once construction ends. getFirstValue and getValues flatten the parsed value into
 * strings for LIKE-style and list-based conditions.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.condition;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryValue {
    private static final Logger log = LoggerFactory.getLogger(QueryValue.class);
    /**
     * Widget types compared as longs against the value_long column; the date-like types are
     * converted to epoch milliseconds so they compare numerically.
     */
    private final List<String> numericTypes = Arrays.asList(
        //数字和日期(均将日期数字化进行比较，年月日目前不考虑时区)
        WidgetTypes.INTEGER.getType(),
        WidgetTypes.RATE.getType(),
        WidgetTypes.SLIDER.getType(),
        WidgetTypes.SUMMARY.getType(),
        WidgetTypes.DATE.getType(),
        "year",
        "month",
        "datetime"
    );
    /**
     * Widget types parsed into BigDecimal and compared against the value_decimal column, so
     * decimal values compare exactly.
     */
    private final List<String> decimalTypes = Arrays.asList(
        //高精度计算使用decimal
        WidgetTypes.NUMBER.getType(),
        WidgetTypes.FORMULA.getType(),
        WidgetTypes.MONEY.getType()
    );
    /**
     * Widget types that start out multi-valued; parseValue can still turn the flag on for
     * select-style widgets.
     */
    private final List<String> multiValueTypes = Arrays.asList(
        //允许多选的条件（一些条件这里限制了单选）
        WidgetTypes.CHECKBOX.getType(), WidgetTypes.LINK_RECORD.getType()
    );
    /**
     * 数据库查询列名（根据前端控件类型定位）
     */
    public String columnType;
    /**
     * 查询值
     */
    public Object value;
    /**
     * 是否允许多值
     */
    public boolean isMultiValue;
    /**
     * 是否为空值
     */
    public boolean isEmptyValue;
    /**
     * 是否为范围选择
     */
    public final boolean isRange;

    /**
     * Assigned before any parseValue call, because parseValue branches on it.
     */
    private final String widgetType;

    /**
     * 解析前端控件类型和值，并转换为对应的值
     */
    public QueryValue(SuperQueryItem superQueryItem) {
        String val = superQueryItem.getVal();
        this.widgetType = superQueryItem.getType();
        QueryRuleEnum rule = superQueryItem.getRule();
        // Must be set before parseValue runs, since parseValue returns "" for an empty input
        // instead of trying to parse it.
        this.isEmptyValue = oConvertUtils.isEmpty(val);
        this.isMultiValue = multiValueTypes.contains(widgetType);
        this.isRange = rule == QueryRuleEnum.RANGE || rule == QueryRuleEnum.NOT_RANGE;

        //值的解析
        if (isRange) {
            List<Object> ranges = new ArrayList<>();
            // Example on an integer widget: "10,20" gives [10, 20] and ",20" gives [null, 20].
            // String.split drops trailing empty pieces, so "10," gives only [10].
            String[] rangeVals = val.split(",");
            for (String s : rangeVals) {
                if (oConvertUtils.isNotEmpty(s.trim())) {
                    ranges.add(parseValue(s.trim()));
                } else {
                    ranges.add(null);
                }
            }
            this.value = ranges;
        } else {
            this.value = parseValue(val);
        }

    }

    /**
     * 对字符串进行简单的类型转换(默认使用真实值查询)
     */
    private Object parseValue(String val) {
        Object v = null;
        if (numericTypes.contains(widgetType)) {
            //数字&日期
            columnType = "value_long";
            // An empty input yields "" rather than null, and callers treat "" as empty.
            if (isEmptyValue) {
                v = "";
            } else if ("year".equals(widgetType)
                || "month".equals(widgetType)
                || "date".equals(widgetType)) {
                //年月日 yyyy=>yyyy-01-01 yyyy-MM=>yyyy-MM-01 yyyy-MM-dd
                String timeStr = val;
                try {
                    // Pads partial dates to the full date pattern: yyyy becomes yyyy-01-01 and
                    // yyyy-MM becomes yyyy-MM-01, so all three types parse with the same pattern.
                    if ("month".equals(widgetType)) {
                        timeStr = val + "-01";
                    } else if ("year".equals(widgetType)) {
                        timeStr = timeStr + "-01-01";
                    }
                    v = DateUtils.parseDate(timeStr, DateUtils.date_sdf.get().toPattern()).getTime();
                } catch (ParseException e) {
                    // If the text is not a date, a raw millisecond number is accepted; if that
                    // also fails, the error is logged and "" is used.
                    try {
                        v = Long.parseLong(val);
                    } catch (Exception ex) {
                        log.error("日期转换失败: {}", timeStr);
                        v = "";
                    }
                }
            } else if ("datetime".equals(widgetType)) {
                //日期时间 yyyy-MM-dd HH:mm:ss
                try {
                    v = DateUtils.parseDate(val, DateUtils.datetimeFormat.get().toPattern()).getTime();
                } catch (ParseException e) {
                    try {
                        v = Long.parseLong(val);
                    } catch (Exception ex) {
                        log.error("日期时间转换失败: {}", val);
                        v = "";
                    }
                }
            } else {
                // Any other numeric widget must hold a plain integer; other text throws
                // NumberFormatException out of the constructor.
                v = Long.parseLong(val);
            }
        } else if (decimalTypes.contains(widgetType)) {
            //数值
            columnType = "value_decimal";
            v = isEmptyValue ? "" : new BigDecimal(val);
        } else {
            //文本
            columnType = "value";
            if (WidgetTypes.SELECT.getType().equals(widgetType)
                || WidgetTypes.SELECT_USER.getType().equals(widgetType)
                || WidgetTypes.SELECT_DEPART.getType().equals(widgetType)
                || WidgetTypes.ORG_ROLE.getType().equals(widgetType)) {
                // Select-style widgets are forced to multi-value and split into strings, so "a,b"
                // becomes [a, b] and EQ and NE take the subquery path.
                isMultiValue = true;
                v = toStringList(val);
            } else {
                v = val;
            }
        }
        return v;
    }

    /**
     * 获取值的第一个元素（比如对于多个值的查询转为单个值进行查询）
     */
    public String getFirstValue() {
        // Returns "" for an empty value. For an array or list it returns the first element's
        // string; for anything else, the value's own string.
        if (oConvertUtils.isEmpty(value)) {
            return "";
        }
        if (value.getClass().isArray()) {
            Object[] v = (Object[])value;
            if (v.length == 0) {
                return "";
            }
            return v[0].toString();
        } else if (value instanceof List) {
            List v = (List)value;
            if (v.isEmpty()) {
                return "";
            }
            return v.get(0).toString();
        } else {
            return value.toString();
        }

    }

    /**
     * 获取字符串形式的值（一般针对like查询）
     */
    public List<String> getValues() {
        return toStringList(value);
    }

    /**
     * 将值转换为字符串列表
     */
    public List<String> toStringList(Object obj) {
        // An empty input yields a new empty list. Arrays and lists are mapped element by element.
        // A plain string has surrounding brackets and double quotes removed, is split on commas
        // and trimmed, and blank pieces are dropped: ["a", "b"] becomes [a, b].
        if (oConvertUtils.isEmpty(obj)) {
            return new ArrayList<>();
        }
        if (obj.getClass().isArray()) {
            Object[] v = (Object[])obj;
            if (v.length == 0) {
                return new ArrayList<>();
            }
            return Arrays.stream(v).map(Object::toString).collect(Collectors.toList());
        } else if (obj instanceof List) {
            List v = (List)obj;
            if (v.isEmpty()) {
                return new ArrayList<>();
            }
            return ((List<String>)v.stream().map(Objects::toString).collect(Collectors.toList()));
        } else {
            String str = obj.toString();
            if (str.startsWith("[") && str.endsWith("]")) {
                str = str.substring(1, str.length() - 1).replace("\"", "");
            }
            return Arrays.stream(str.split(","))
                .map(String::trim).filter(oConvertUtils::isNotEmpty)
                .collect(Collectors.toList());
        }
    }
}
