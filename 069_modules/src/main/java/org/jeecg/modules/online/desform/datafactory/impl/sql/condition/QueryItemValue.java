/*
 * Converts the raw string of one SuperQueryItem into the typed value that FormQueryBuilder
 * compares, and records in columnName which design_form_column_data column holds that value for
 * the widget type. The constructor sets isEmptyValue, isMultiValue and isRange before calling
 * parseValue; parseValue reads isEmptyValue and can turn isMultiValue on. A range string is split
 * into parts, and each non-empty part is parsed separately. getFirstValue and getValueList give
 * text forms of the value for LIKE, IN and multi-value rules.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.condition;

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
import org.jeecg.modules.online.desform.util.DesformFormulaUtils;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;

/**
 * 解析查询条件值, 并确定 design_form_column_data 中对应的值列
 * - value_long (long): 整数、滑块、汇总、日期/时间类
 * - value_decimal (BigDecimal): 数字、评分、公式、金额
 * - value (String): 其余类型
 */
@Slf4j
public class QueryItemValue {

    public static final String VALUE_COLUMN = "value";
    public static final String LONG_VALUE_COLUMN = "value_long";
    public static final String DECIMAL_VALUE_COLUMN = "value_decimal";

    /**
     * Integer-like widgets and date or time granularities are compared in value_long, with dates
     * converted to epoch milliseconds.
     */
    private final List<String> longTypes = Arrays.asList(
        WidgetTypes.INTEGER.getType(), WidgetTypes.SLIDER.getType(), WidgetTypes.SUMMARY.getType(),
        WidgetTypes.DATE.getType(), "year", "month", "quarter", "week", // 时间
        "datetime", "datetime_s", "datetime_sf");
    private final List<String> decimalTypes = Arrays.asList(
            WidgetTypes.NUMBER.getType(), WidgetTypes.RATE.getType(), WidgetTypes.FORMULA.getType(),
            WidgetTypes.MONEY.getType()); // 映射 decimal.
    /**
     * These types always count as multi-value. Select-style widgets are added later in parseValue.
     */
    private final List<String> multiValueTypes = Arrays.asList(
            WidgetTypes.CHECKBOX.getType(), WidgetTypes.LINK_RECORD.getType(),
            WidgetTypes.CATEGORY_LINKAGE.getType());


    /**
     * This is set only as a side effect of parseValue, so for a range it reflects the last
     * non-empty part that was parsed.
     */
    public String columnName;
    /**
     * 解析后的条件值
     */
    public Object value;
    /**
     * 是否多值
     */
    public boolean isMultiValue;
    /**
     * Describes the whole raw string, including for ranges.
     */
    public boolean isEmptyValue;
    public final boolean isRange;
    private final String type;

    public QueryItemValue(SuperQueryItem queryItem) {
        String val = queryItem.getVal();
        this.type = queryItem.getType();
        QueryRuleEnum rule = queryItem.getRule();
        // Must be set before parseValue runs, because parseValue checks it to return "" for empty
        // input.
        this.isEmptyValue = oConvertUtils.isEmpty(val);
        this.isMultiValue = multiValueTypes.contains(type);
        this.isRange = (rule == QueryRuleEnum.RANGE || rule == QueryRuleEnum.NOT_RANGE);
        // 范围值: 去掉方括号后按逗号拆分, 空项记为 null
        if (isRange) {
            // "[1,5]" becomes "1,5" and then [1,5]. "[,5]" gives [null,5]. "[1,]" gives only [1],
            // because split drops trailing empty parts.
            String rangeValStr = val.trim();
            if (rangeValStr.startsWith("[") && rangeValStr.endsWith("]")){
                rangeValStr = (rangeValStr).substring(1, (rangeValStr).length() - 1);
            }
            List<Object> rangeVal = new ArrayList<>();
            for (String item : rangeValStr.split(",")) {
                if (oConvertUtils.isNotEmpty(item.trim())) {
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
     * 按控件类型确定值列并转换条件值
     * @param val
     * @return
     */
    private Object parseValue(String val) {
        // System-variable expressions containing "#{" are resolved through
        // QueryGenerator.getSqlRuleValue before any type conversion.
        if (null != val && val.contains("#{")) {
            // 解析系统变量规则值
            val = QueryGenerator.getSqlRuleValue(val);
        }

        Object value;
        // 整数/日期类型使用 value_long
        if (longTypes.contains(type)) {
            this.columnName = LONG_VALUE_COLUMN;
            // 空值
            if (this.isEmptyValue) {
                // An empty result is "" rather than null; FormQueryBuilder treats it as empty and
                // skips value-based rules.
                value = "";
            } else if ("year".equals(type) || "month".equals(type) || "date".equals(type)
                    || "quarter".equals(type) || "week".equals(type)) {
                // Month values get "-01" appended and four-character years get "-01-01", so all of
                // them parse with the date pattern into epoch milliseconds. Text that still fails
                // to parse is tried as a number of milliseconds, and "" is the last resort.
                String dateStr = val;
                try {
                    if ("month".equals(type)) {
                        dateStr = val + "-01";
                    } else if (val != null && "year".equals(type) && val.length() == 4) {
                        // 给定年份补充为日期
                        dateStr = dateStr + "-01-01";
                    }
                    Date date = DateUtils.parseDate(dateStr, DateUtils.date_sdf.get().toPattern());
                    value = date.getTime();
                } catch (ParseException e) {
                    try {
                        value = Long.parseLong(val);
                    } catch (Exception ex) {
                        log.error("日期转换失败: {}", dateStr);
                        value = "";
                    }
                }
            } else if ("datetime".equals(type) || type.startsWith("datetime_")){
                // 日期时间: 补齐后按完整日期时间格式解析
                switch (type) {
                    // datetime_s values are given ":00:00" and datetime_sf values ":00", so they
                    // fit the full date-time pattern. They then fall back to milliseconds the same
                    // way dates do.
                    case "datetime_s":
                        // 补齐分和秒
                        val = val + ":00:00";
                        break;
                    case "datetime_sf":
                        // 补齐秒
                        val = val + ":00";
                        break;
                }
                try {
                    Date date = DateUtils.parseDate(val, DateUtils.datetimeFormat.get().toPattern());
                    value = date.getTime();
                } catch (ParseException e) {
                    try {
                        value = Long.parseLong(val);
                    } catch (Exception ex) {
                        log.error("日期时间转换失败: {}", val);
                        value = "";
                    }
                }
            } else {
                // Integer, slider and summary values are parsed with Long.parseLong. A parse
                // exception propagates to FormQueryBuilder.applyItem, which drops the item.
                value = Long.parseLong(val);
            }
        }else if (WidgetTypes.FORMULA.getType().equals(type) && !this.isEmptyValue) {
            // 公式: 可解析为数字时按 value_decimal 查询, 否则按 value 查询
            BigDecimal formulaNumber  = DesformFormulaUtils.parseNumber(val);
            this.columnName = formulaNumber != null ? DECIMAL_VALUE_COLUMN : VALUE_COLUMN;
            value = formulaNumber != null ? formulaNumber : val;
        }else if (decimalTypes.contains(type)) {
            // 小数类型使用 value_decimal
            this.columnName = DECIMAL_VALUE_COLUMN;
            // new BigDecimal throws on non-numeric text, which likewise ends in applyItem
            // returning false.
            value = this.isEmptyValue ? "" : new BigDecimal(val);
        }else {
            // 其余类型使用 value 列
            this.columnName = VALUE_COLUMN;
            // 下拉/选人/选部门/角色控件按多值处理
            if (WidgetTypes.SELECT.getType().equals(type)
                || WidgetTypes.SELECT_USER.getType().equals(type)
                || WidgetTypes.SELECT_DEPART.getType().equals(type)
                || WidgetTypes.ORG_ROLE.getType().equals(type)) {
                // Select, user, department and role widgets are treated as multi-value, so "a,b"
                // becomes ["a","b"].
                this.isMultiValue = true;
                value = toStringList(val);
            } else {
                value = val;
            }
        }
        return value;
    }

    public boolean isValueColumn() {
        return VALUE_COLUMN.equals(columnName);
    }

    public boolean isLongValueColumn() {
        return LONG_VALUE_COLUMN.equals(columnName);
    }

    public boolean isDecimalValueColumn() {
        return DECIMAL_VALUE_COLUMN.equals(columnName);
    }


    /**
     * 取第一个值
     * @return
     */
    public String  getFirstValue() {
        // Arrays and lists yield their first element as text, for example ["a","b"] gives "a".
        // Other values yield their own toString.
        if (oConvertUtils.isEmpty(value)) {
            return "";
        }
        // 情况1：数组
        if (value.getClass().isArray()) {
            Object[] arr = (Object[]) value;
            if (arr.length == 0) return "";
            return arr[0].toString();
        }
        // 情况2：集合 List
        else if (value instanceof List) {
            List<?> list = (List<?>) value;
            if (list.isEmpty()) return "";
            return list.get(0).toString();
        }
        // 情况3：兜底（字符串/普通值，直接返回）
        return value.toString();
    }

    public List<String> getValueList() {
        return toStringList(this.value);
    }

    /**
     * 将 Object 类型的参数统一转为 List<String>
     * 兼容：数组/List/字符串（含JSON数组格式）/单个值
     */
    public List<String> toStringList(Object value) {
        // Strings are split on commas after brackets and double quotes are removed, so "[\"a\",
        // \"b\"]" gives ["a","b"] and "a,,b" gives ["a","b"]. Empty input gives a new empty list,
        // and null list elements become "null".
        if (oConvertUtils.isEmpty(value)) {
            return new ArrayList<>();
        }
        // 情况1：数组
        if (value.getClass().isArray()) {
            Object[] arr = (Object[]) value;
            if (arr.length == 0) {
                return new ArrayList<>();
            }
            return Arrays.stream(arr)
                    .map(Object::toString)
                    .collect(Collectors.toList());
        }
        // 情况2：集合 List
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            if (list.isEmpty()) {
                return new ArrayList<>();
            }
            return list.stream()
                    .map(Objects::toString)
                    .collect(Collectors.toList());
        }
        // 字符串: 去掉方括号与双引号后按逗号拆分
        String val = value.toString();
        if (val.startsWith("[") && val.endsWith("]")) {
            val = val.substring(1, val.length() - 1)
                    .replace("\"", "");
        }
        return Arrays.stream(val.split(","))
                .map(String::trim)
                .filter(oConvertUtils::isNotEmpty)
                .collect(Collectors.toList());
    }
}
