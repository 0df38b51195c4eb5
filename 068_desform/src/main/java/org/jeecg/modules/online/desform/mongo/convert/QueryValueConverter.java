/*
 * Converts the string values of advanced-query conditions into the types stored in documents, and
 * turns documents into fastjson objects. convertQueryValue is the entry point. It builds
 * DesformOptions from the query item and splits range rules into a list of bounds. It then routes
 * each part to convertByWidgetType when the widget type is known, or else to convertDateValue,
 * which reads the type string as a year/month picker mode. Both paths end in toDecimal128,
 * splitMultiValue or parseDateValue, or return the value unchanged.
 */
package org.jeecg.modules.online.desform.mongo.convert;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.bson.json.JsonWriterSettings;
import org.bson.types.Decimal128;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;

public class QueryValueConverter {

    /**
     * One shared converter instance; it holds no state, so reusing it across calls and threads is
     * fine.
     */
    private static final DecimalConverter decimalConverter = new DecimalConverter();

    public static JSONObject documentToJson(Document document){
        // Decimal128 fields come back as JSON numbers, so fastjson reads them as numeric values
        // rather than as nested objects.
        return JSON.parseObject(document.toJson(JsonWriterSettings.builder().decimal128Converter(decimalConverter).build()));
    }

    /**
     * 将查询条件中的值，根据控件类型转换
     *
     * @param widgetType 控件类型
     * @param value      查询值
     * @param item       查询对象
     * @return
     */
    public static Object convertQueryValue(String widgetType, String value, SuperQueryItem item) {
        // Null or empty values are returned as they are, so no conversion or range list is built
        // for them.
        if (oConvertUtils.isEmpty(value)) {
            return value;
        }
        WidgetTypes widgetType1 = WidgetTypes.getByValue(widgetType);
        DesformOptions options = new DesformOptions();
        // fastjson getBooleanValue yields false when the key is absent, so timestamp output is
        // opt-in per query item.
        options.setTimestamp(item.getOriginalJson().getBooleanValue("timestamp"));
        if (widgetType1 != null) {
            options.setFormat(item.getFormatStr());
            // 范围查询
            if (QueryRuleEnum.RANGE == item.getRule() || QueryRuleEnum.NOT_RANGE == item.getRule()) {
                // Example: NUMBER with "10,20" gives [Decimal128 10, Decimal128 20]. Only the
                // first two parts are used, and "5" alone gives a one-element list.
                String[] split = value.split(",");
                List<Object> list = new ArrayList<>();
                // An empty array arises when the value is only commas, such as ",", because split
                // drops trailing empty strings.
                if (split.length == 0) {
                    return list;
                }
                list.add(convertByWidgetType(widgetType1, split[0], options));
                if (split.length == 2) {
                    list.add(convertByWidgetType(widgetType1, split[1], options));
                }
                return list;
            } else {
                return convertByWidgetType(widgetType1, value, options);
            }
        } else {
            // An unknown widget type is treated as a date picker mode. For example, "year" with
            // "2023,2024" and timestamp off gives ["2023","2024"].
            options.setFormat(item.getFormatStr());
            // 范围查询
            if (QueryRuleEnum.RANGE == item.getRule() || QueryRuleEnum.NOT_RANGE == item.getRule()) {
                String[] split = value.split(",");
                List<Object> list = new ArrayList<>();
                if (split.length == 0) {
                    return list;
                }
                list.add(convertDateValue(widgetType, split[0], options));
                if (split.length == 2) {
                    list.add(convertDateValue(widgetType, split[1], options));
                }
                return list;
            } else {
                return convertDateValue(widgetType, value, options);
            }
        }
    }

    /**
     * 对控件类型，进行字段值的转换
     *
     * @param widgetType
     * @param value
     * @param options
     * @return
     */
    public static Object convertByWidgetType(WidgetTypes widgetType, Object value, DesformOptions options) {
        if (oConvertUtils.isEmpty(value)) {
            return value;
        }
        // 如果格式为 ["1","2"]
        if (value instanceof String && value.toString().startsWith("[") && value.toString().endsWith("]")) {
            String stringValue = value.toString();
            return Arrays.asList(stringValue.substring(1, stringValue.length() - 1).replace("\"", "").split(","));
        }
        switch (widgetType) {
            // 值为数值类型
            case NUMBER:
            case MONEY:
            case INTEGER:
            case SLIDER:
            case RATE:
            case FORMULA:
            case SUMMARY:
                // Numeric widgets are compared as Decimal128. Decimal128.parse throws
                // NumberFormatException on non-numeric text, and that exception reaches the
                // caller.
                return toDecimal128(value);
            case SELECT_USER:
            case SELECT_DEPART:
            case TABLE_DICT:
            case SELECT_TREE:
                // Multi-select pickers store comma-joined values, so the query value becomes a
                // String[] split on commas; single-select values pass through.
                if (options.isMultiple()) {
                    return splitMultiValue(value);
                } else {
                    return value;
                }
            // 日期、时间选择
            case DATE:
            case TIME:
                // Date and time values are parsed with the item's format string and may come back
                // as epoch milliseconds when timestamp is set.
                return parseDateValue(value, options.getFormat(), options.getTimestamp());
            // 其余控件直接返回原值
            default:
                return value;
        }
    }

    /**
     * 对日期选择器比较特殊，转换逻辑也不一样
     *
     * @param dateRangeType   日期类型： year/month
     * @param value
     * @param options
     * @return
     */
    public static Object convertDateValue(String dateRangeType, Object value, DesformOptions options) {
        if (oConvertUtils.isEmpty(value)) {
            return value;
        }
        if (oConvertUtils.isEmpty(dateRangeType)) {
            return value;
        }
        // Only "year" and "month" map to fixed patterns; any other mode returns the value
        // untouched.
        switch (dateRangeType) {
            case "year":
                return parseDateValue(value, "yyyy", options.getTimestamp());
            case "month":
                return parseDateValue(value, "yyyy-MM", options.getTimestamp());
            default:
                return value;
        }
    }


    /**
     * 值转换成 Decimal128
     * @param value
     * @return
     */
    public static Decimal128 toDecimal128(Object value){
        // String.valueOf lets Number, String or other objects all go through the same text parse.
        return Decimal128.parse(String.valueOf(value));
    }

    /**
     * 值拆分
     * @param value
     * @return
     */
    public static Object splitMultiValue(Object value){
        // The result is a String[], not a List, which is unlike the bracket case in
        // convertByWidgetType.
        return value.toString().split(",");
    }

    /**
     * 日期值转换
     * @param value     当前值
     * @param format    原格式
     * @param parseTimestamp 是否返回时间戳
     */
    public static Object parseDateValue(Object value, String format, boolean parseTimestamp) {
        long timestamp;
        try {
            String timeStampStr = String.valueOf(value);
            // 如果长度不小于 5 ，则认为是时间戳格式
            if (timeStampStr.length() >= 5) {
                timestamp = Long.parseLong(timeStampStr);
                return timestamp;
            } else {
                // Shorter text is parsed with format and returns milliseconds only when
                // parseTimestamp is set. A four-digit year with "yyyy" gives midnight on January 1
                // in the JVM's default time zone. A new SimpleDateFormat is made per call because
                // instances are not thread-safe.
                SimpleDateFormat cFormat = new SimpleDateFormat(format);
                try {
                    if (parseTimestamp) {
                        timestamp = cFormat.parse(value.toString()).getTime();
                        return timestamp;
                    }
                    // Parsing and re-formatting normalises the text to the pattern. For example,
                    // "2024" with "yyyy" stays "2024".
                    return cFormat.format(cFormat.parse(value.toString()));
                } catch (ParseException e) {
                    e.printStackTrace();
                    return value;
                }
            }
        } catch (NumberFormatException e) {
            if (format != null) {
                SimpleDateFormat cFormat = new SimpleDateFormat(format);
                try {
                    if (parseTimestamp) {
                        timestamp = cFormat.parse(value.toString()).getTime();
                        return timestamp;
                    } else {
                        return cFormat.format(cFormat.parse(value.toString()));
                    }
                } catch (ParseException ex) {
                    ex.printStackTrace();
                    return value;
                }
            } else {
                return value;
            }
        }
    }
}
