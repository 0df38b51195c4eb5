/*
 * Turns one query item's raw text value into a typed value plus the name of the value column
 * (value_long, value_decimal or value) that it must be compared against. The constructor records
 * whether the whole value is empty, multi-valued or a range. It then hands the value, or for range
 * rules each comma-separated piece, to convertValue, which also sets valueColumn as a side effect.
 * The SQL builder reads the public fields afterwards. The helper methods reduce the value to its
 * first element or to a list of strings for LIKE, IN and element-match rules.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.c;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;

/**
 * 解析查询项的值，并确定对应的值列
 */
@Slf4j
public class ConditionValue {

    // 按值列分类的控件类型
    private final List<String> longTypes = Arrays.asList(WidgetTypes.INTEGER.getType(), WidgetTypes.RATE.getType(), WidgetTypes.SLIDER.getType(), WidgetTypes.SUMMARY.getType(), WidgetTypes.DATE.getType(),
            "year", "month", "datetime", "datetime_s", "datetime_sf");
    /**
     * Values of these types are parsed into BigDecimal and compared on value_decimal.
     */
    private final List<String> decimalTypes = Arrays.asList(WidgetTypes.NUMBER.getType(), WidgetTypes.FORMULA.getType(), WidgetTypes.MONEY.getType());
    /**
     * Checkbox and linked-record values start out multi-valued; convertValue can also switch this
     * on for select-style widgets.
     */
    private final List<String> multiValueTypes = Arrays.asList(WidgetTypes.CHECKBOX.getType(), WidgetTypes.LINK_RECORD.getType());
    // 最终结果
    public String valueColumn;
    public Object value;
    public boolean multiValued;
    /**
     * Reflects the whole raw string, so in range mode it is false even when a single item is
     * blank.
     */
    public boolean empty;
    /**
     * Range rules make value a List of start and end instead of a single value.
     */
    public final boolean range;
    // 当前字段的类型
    private final String type;

    public ConditionValue(SuperQueryItem queryItem) {
        String val = queryItem.getVal();
        this.type = queryItem.getType();
        QueryRuleEnum rule = queryItem.getRule();
        this.empty = oConvertUtils.isEmpty(val);
        this.multiValued = multiValueTypes.contains(type);
        this.range = rule == QueryRuleEnum.RANGE || rule == QueryRuleEnum.NOT_RANGE;
        if (this.range) {
            List<Object> rangeVal = new ArrayList<>();
            // Blank items become null so the positions still mean start and end; String.split
            // drops trailing empty strings, so "10," gives a one-item list and ",20" gives [null,
            // 20].
            for (String item : val.split(",")) {
                if (oConvertUtils.isNotEmpty(item.trim())) {
                    Object value = convertValue(item.trim());
                    rangeVal.add(value);
                } else {
                    rangeVal.add(null);
                }
            }
            this.value = rangeVal;
        } else {
            this.value = convertValue(val);
        }
    }

    private Object convertValue(String val) {
        Object value;
        // Dates and times are turned into epoch milliseconds here so they compare numerically on
        // value_long.
        if (longTypes.contains(type)) {
            this.valueColumn = "value_long";
            // An empty value becomes "", which the builder treats as empty and then adds no value
            // condition.
            if (this.empty) {
                value = "";
            } else if ("year".equals(type) || "month".equals(type) || "date".equals(type)) {
                String dateStr = val;
                try {
                    // A month value gets "-01" appended and a year value gets "-01-01" appended,
                    // so both parse as the first day under the plain date pattern.
                    if ("month".equals(type)) {
                        dateStr = val + "-01";
                    } else if ("year".equals(type)) {
                        dateStr = dateStr + "-01-01";
                    }
                    Date date = DateUtils.parseDate(dateStr, DateUtils.date_sdf.get().toPattern());
                    value = date.getTime();
                } catch (ParseException e) {
                    // If the text is not a date, it is read as a millisecond timestamp; if that
                    // also fails, the failure is logged and the value falls back to "".
                    try {
                        value = Long.parseLong(val);
                    } catch (Exception e2) {
                        log.error("日期转换失败: {}", dateStr);
                        value = "";
                    }
                }
            } else if ("datetime".equals(type) || type.startsWith("datetime_")) {
                // Hour-precision values get ":00:00" and minute-precision values get ":00", so the
                // full datetime pattern can parse them.
                switch (type) {
                    case "datetime_s":
                        val += ":00:00";
                        break;
                    case "datetime_sf":
                        val += ":00";
                        break;
                    default:
                        break;
                }
                try {
                    Date date = DateUtils.parseDate(val, DateUtils.datetimeFormat.get().toPattern());
                    value = date.getTime();
                } catch (ParseException e) {
                    try {
                        value = Long.parseLong(val);
                    } catch (Exception e2) {
                        log.error("日期时间转换失败: {}", val);
                        value = "";
                    }
                }
            } else {
                // Integer-like widgets; non-numeric text throws NumberFormatException, which the
                // caller catches, and the item is then skipped.
                value = Long.parseLong(val);
            }
        } else if (decimalTypes.contains(type)) {
            this.valueColumn = "value_decimal";
            // Invalid decimal text also throws here, with the same effect as above.
            value = this.empty ? "" : new BigDecimal(val);
        } else {
            this.valueColumn = "value";
            // 这些控件的值按多值处理
            if (WidgetTypes.SELECT.getType().equals(type) || WidgetTypes.SELECT_USER.getType().equals(type) || WidgetTypes.SELECT_DEPART.getType().equals(type) || WidgetTypes.ORG_ROLE.getType().equals(type)) {
                // Select, user, department and role pickers store several values, so they are
                // marked multi-valued and split into a string list.
                this.multiValued = true;
                value = toStringList(val);
            } else {
                value = val;
            }
        }
        return value;
    }

    /**
     * 提取第一个值作为字符串（使用于 LIKE 、 NOT LIKE ...）
     */
    public String firstValueString() {
        if (oConvertUtils.isEmpty(this.value)) {
            return "";
        }
        if (this.value.getClass().isArray()) {
            Object[] arr = (Object[]) this.value;
            if (arr.length == 0) {
                return "";
            }
            // For arrays and lists only the first element is used, so a LIKE on a multi-valued
            // item matches only its first value.
            return arr[0].toString();
        }
        if (this.value instanceof List) {
            List<?> list = (List<?>) this.value;
            if (list.isEmpty()) {
                return "";
            }
            return list.get(0).toString();
        }
        return this.value.toString();
    }

    /**
     * 将当前值解析为字符串 List
     */
    public List<String> getValueList() {
        // The value may be a list (range or select types) or a plain string; either way the result
        // is a list of strings.
        return toStringList(this.value);
    }

    /**
     * 将值（数组、List 或 "[1,2]"、"1,2" 形式的字符串）转换为字符串 List
     */
    public List<String> toStringList(Object value) {
        if (oConvertUtils.isEmpty(value)) {
            return new ArrayList<>();
        }
        if (value.getClass().isArray()) {
            Object[] arr = (Object[]) value;
            if (arr.length == 0) {
                return new ArrayList<>();
            }
            return Arrays.stream(arr)
                    .map(Object::toString)
                    .collect(Collectors.toList());
        }
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            if (list.isEmpty()) {
                return new ArrayList<>();
            }
            // Objects.toString turns null elements, such as a blank range bound, into the string
            // "null".
            return list.stream()
                    .map(Objects::toString)
                    .collect(Collectors.toList());
        }

        // value 是字符串，可能是 "[1,2,3]" 或 "1,2,3"
        String val = value.toString();
        // 去掉首尾的方括号和可能存在的多余双引号
        if (val.startsWith("[") && val.endsWith("]")) {
            // Example: the text ["a", "b"] becomes a, b and then [a, b]; "1,,2 " becomes [1, 2]
            // because blank pieces are filtered out.
            val = val.substring(1, val.length() - 1).replace("\"", "");
        }
        return Arrays.stream(val.split(","))
                .map(String::trim)
                .filter(oConvertUtils::isNotEmpty)
                .collect(Collectors.toList());
    }


}
