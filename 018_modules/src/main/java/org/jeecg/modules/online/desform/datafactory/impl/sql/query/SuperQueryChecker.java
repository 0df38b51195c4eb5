/*
 * Turns one advanced-query item (widget type, rule and raw text value) into the typed value and
 * storage column that SQL-building code binds against. The constructor decides range and
 * multi-value handling, then calls parseValue for each value. As a side effect, parseValue records
 * which of value, value_long or value_decimal is matched. The is*Value checks, getValueString and
 * getValueList read that result afterwards. Dates and date-times become epoch milliseconds,
 * numbers become Long or BigDecimal, and select-like widgets become string lists.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.query;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;

/**
 * 高级查询值转换
 * <p>
 * 不仅仅是值的转换，也是SQL拼接程序的值配置者
 */
@Slf4j
public class SuperQueryChecker {

    /**
     * value字段
     */
    public static final String VALUE_KEY = "value";

    /**
     * value_long字段
     */
    public static final String VALUE_LONG_KEY = "value_long";

    /**
     * value_decimal字段
     */
    public static final String VALUE_DECIMAL_KEY = "value_decimal";

    /**
     * 存储integer类型值字段的组件类型
     */
    private final List<String> integerTypes = Arrays.asList(
            WidgetTypes.INTEGER.getType(),
            WidgetTypes.SLIDER.getType(),
            WidgetTypes.SUMMARY.getType(),
            WidgetTypes.DATE.getType(),
            // extend
            "year",
            "month",
            "quarter",
            "week",
            "datetime",
            "datetime_s",
            "datetime_sf"
    );

    /**
     * 存储decimal类型值字段的组件类型
     */
    private final List<String> decimalTypes = Arrays.asList(
            WidgetTypes.NUMBER.getType(),
            WidgetTypes.RATE.getType(),
            WidgetTypes.FORMULA.getType(),
            WidgetTypes.MONEY.getType()
    );

    /**
     * 可能是多选的组件类型（以此判断是否需要按照多值包含参加sql查询）
     */
    private final List<String> multiTypes = Arrays.asList(
            // base
            WidgetTypes.CHECKBOX.getType(),
            WidgetTypes.LINK_RECORD.getType(),
            WidgetTypes.CATEGORY_LINKAGE.getType()
    );

    /**
     * 数据字段key：value、value_long 或 value_decimal
     * <p>
     * 存储的字段
     */
    public String valueKey;

    /**
     * 查询值
     * <p>
     * 单值：对象；多值：集合
     */
    public Object value;

    /**
     * 是否多值查询
     * <p>
     * 可能是多选的组件
     * 动作决定性：是否需要以多值查询的方式进行拼接SQL
     */
    public boolean multiValued;

    /**
     * 是否为空
     */
    public boolean empty;

    /**
     * 是否范围查询（rule为范围或者非范围）
     */
    public final boolean range;

    /**
     * parseValue picks the column and the conversion from this widget type, so it is assigned
     * before any parsing.
     */
    private final String type;

    /**
     * 根据组件类型和查询规则解析查询值
     */
    public SuperQueryChecker(SuperQueryItem queryItem) {
        String val = queryItem.getVal();
        this.type = queryItem.getType();
        QueryRuleEnum rule = queryItem.getRule();
        // Emptiness is judged on the whole raw value, before any trim or split, and parseValue
        // reuses this flag for every range item.
        this.empty = oConvertUtils.isEmpty(val);
        //属性默认情况
        this.multiValued = multiTypes.contains(type);
        this.range = rule == QueryRuleEnum.RANGE || rule == QueryRuleEnum.NOT_RANGE;
        if (this.range) {
            //范围查询 特殊处理
            String rangeValStr = this.empty ? "" : val.trim();
            if (rangeValStr.startsWith("[") && rangeValStr.endsWith("]")) {
                rangeValStr = rangeValStr.substring(1, rangeValStr.length() - 1);
            }
            List<Object> rangeVal = new ArrayList<>();
            for (String item : rangeValStr.split(",")) {
                if (oConvertUtils.isNotEmpty(item.trim())) {
                    // valueKey is set only inside parseValue, so when every range item is blank it
                    // stays null and none of the is*Value checks is true.
                    Object value = parseValue(item.trim());
                    rangeVal.add(value);
                } else {
                    rangeVal.add(null);
                }
            }
            this.value = rangeVal;
        } else {
            this.value = parseValue(val);
        }
    }

    /**
     * 解析单值
     */
    private Object parseValue(String val) {
        Object value;
        // 处理动态值
        if (val != null && val.contains("#{")) {
            val = QueryGenerator.getSqlRuleValue(val);
        }
        if (integerTypes.contains(type)) {
            valueKey = VALUE_LONG_KEY;
            // For every integer-stored type, empty input maps to an empty string rather than a
            // number.
            if (this.empty) {
                value = "";
            } else if ("year".equals(type) || "month".equals(type) || "date".equals(type) || "quarter".equals(type) || "week".equals(type)) {
                // Partial dates are padded to a full day before parsing with the date pattern: a
                // month value gets '-01' and a year value gets '-01-01'. The parsed Date is stored
                // as epoch milliseconds.
                String dateStr = val;
                try {
                    if ("month".equals(type)) {
                        dateStr = val + "-01";
                    } else if ("year".equals(type)) {
                        dateStr = dateStr + "-01-01";
                    }
                    Date date = DateUtils.parseDate(dateStr, DateUtils.date_sdf.get().toPattern());
                    value = date.getTime();
                } catch (ParseException e) {
                    try {
                        //兼容直接传入数值的情况
                        value = Long.parseLong(val);
                    } catch (Exception ex) {
                        log.error("日期转换失败: {}", dateStr);
                        value = "";
                    }
                }
            } else if ("datetime".equals(type) || type.startsWith("datetime_")) {
                switch (type) {
                    // These types carry truncated times, so the missing minutes and seconds, or
                    // only the seconds, are appended as zeros before parsing with the full
                    // date-time pattern.
                    case "datetime_s":
                        val = val + ":00:00";
                        break;
                    case "datetime_sf":
                        val = val + ":00";
                        break;
                }
                try {
                    Date date = DateUtils.parseDate(val, DateUtils.datetimeFormat.get().toPattern());
                    value = date.getTime();
                } catch (ParseException e) {
                    try {
                        //兼容直接传入数值的情况
                        value = Long.parseLong(val);
                    } catch (Exception ex) {
                        log.error("日期时间转换失败: {}", val);
                        value = "";
                    }
                }
            } else {
                // The remaining integer-stored widgets are parsed as a plain Long; non-numeric
                // text throws NumberFormatException out of the constructor.
                value = Long.parseLong(val);
            }
        } else if (decimalTypes.contains(type)) {
            valueKey = VALUE_DECIMAL_KEY;
            // BigDecimal keeps the exact decimal text; non-numeric input throws
            // NumberFormatException here as well.
            value = empty ? "" : new BigDecimal(val);
        } else {
            valueKey = VALUE_KEY;
            // These widgets may store several comma-separated ids in one string. The value is
            // therefore split into a list, and the item is forced to multi-value matching.
            if (WidgetTypes.SELECT.getType().equals(type)
                    || WidgetTypes.SELECT_USER.getType().equals(type)
                    || WidgetTypes.SELECT_DEPART.getType().equals(type)
                    || WidgetTypes.ORG_ROLE.getType().equals(type)
            ) {
                //兼容多选、角色组件，多选，通过判断字符串形式
                multiValued = true;
                value = toStringList(val);
            } else {
                value = val;
            }
        }
        return value;
    }

    public boolean isPlainValue() {
        return VALUE_KEY.equals(valueKey);
    }

    public boolean isLongValue() {
        return VALUE_LONG_KEY.equals(valueKey);
    }

    public boolean isDecimalValue() {
        return VALUE_DECIMAL_KEY.equals(valueKey);
    }

    /**
     * 单值获取
     */
    public String getValueString() {
        // Returns the first element when the value is an array or list (for example the lower
        // bound of a range); otherwise it returns the value's text.
        if (oConvertUtils.isEmpty(value)) {
            return "";
        }
        if (value.getClass().isArray()) {
            Object[] arr = (Object[]) value;
            if (arr.length == 0) {
                return "";
            }
            return arr[0].toString();
        } else if ((value instanceof List)) {
            List<?> list = (List<?>) value;
            if (list.isEmpty()) {
                return "";
            }
            return Objects.toString(list.get(0), "");
        }
        return value.toString();
    }

    /**
     * 获取值列表
     */
    public List<String> getValueList() {
        return toStringList(value);
    }

    /**
     * 组件值转字符串集合（字符串按逗号分隔）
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
            return Arrays.stream(arr).map(Object::toString).collect(Collectors.toList());
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            if (list.isEmpty()) {
                return new ArrayList<>();
            }
            return list.stream().map(Objects::toString).collect(Collectors.toList());
        }
        // Plain text follows the stored-widget convention: '["a", "b"]' loses its brackets and
        // quotes, and then splitting, trimming and dropping blanks give [a, b]. 'a,,b' likewise
        // gives [a, b].
        String val = value.toString();
        //兼容一些字符串以中括号包裹 逗号分割的存储方式（组件值存储约定），强制以","分割判断
        if (val.startsWith("[") && val.endsWith("]")) {
            val = val.substring(1, val.length() - 1).replace("\"", "");
        }
        return Arrays.stream(val.split(",")).map(String::trim).filter(oConvertUtils::isNotEmpty).collect(Collectors.toList());
    }
}
