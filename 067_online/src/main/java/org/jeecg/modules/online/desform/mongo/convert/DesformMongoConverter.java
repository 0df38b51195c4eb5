/*
 * Turns MongoDB documents into fastjson objects and converts raw super-query text into the Java
 * types that Mongo queries compare against. autoParseBySuperQuery is the entry point: it uses the
 * widget-typed autoParse when the type string maps to a WidgetTypes value, otherwise the
 * string-typed one, and for range rules it converts each comma-separated bound separately. Numbers
 * become Decimal128, multi-value widgets become String arrays, and date widgets go through
 * parseDatetime, which yields epoch milliseconds or reformatted text.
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

/**
 * @Description: desform mongo 转换器
 */
public class DesformMongoConverter {

    /**
     * 数字类型转换器
     */
    private static final BigDecimalConverter BIG_DECIMAL_CONVERTER = new BigDecimalConverter();

    /**
     * 文档转 fastjson对象 特殊类型转换（BigDecimal）
     */
    public static JSONObject parseJSONObject(Document document){
        // Without the custom Decimal128 converter, decimals would be written as a wrapper object,
        // and fastjson would yield a nested object instead of a numeric value.
        JsonWriterSettings writerSettings = JsonWriterSettings.builder().decimal128Converter(BIG_DECIMAL_CONVERTER).build();
        return JSON.parseObject(document.toJson(writerSettings));
    }

    /**
     * 高级查询参数转类型转换
     * @param type 高级查询组件类型
     * @param value 值 String
     * @param queryItem 查询参数 SuperQueryItem
     */
    public static Object autoParseBySuperQuery(String type, String value, SuperQueryItem queryItem){
        // Null or empty input is returned as is, so blank criteria are never converted.
        if (oConvertUtils.isNotEmpty(value)) {
            WidgetTypes widgetType = WidgetTypes.getByValue(type);
            DesformOptions desformOptions = new DesformOptions();
            // 设置时间戳
            desformOptions.setTimestamp(queryItem.getOriginalJson().getBooleanValue("timestamp"));
            if (widgetType != null) {
                desformOptions.setFormat(queryItem.getFormatStr());
                // For range rules the value holds both bounds split by a comma, e.g. "1,5" on a
                // number widget gives a list of Decimal128 1 and 5; with no comma the list has
                // only the lower bound, and parts past the second are dropped.
                if (QueryRuleEnum.RANGE == queryItem.getRule() || QueryRuleEnum.NOT_RANGE == queryItem.getRule()) {
                    String[] arr = value.split(",");
                    List<Object> list = new ArrayList<>();
                    list.add(autoParse(widgetType, arr[0], desformOptions, queryItem));
                    if (arr.length == 2) {
                        list.add(autoParse(widgetType, arr[1], desformOptions, queryItem));
                    }
                    return list;
                } else {
                    return autoParse(widgetType, value, desformOptions, queryItem);
                }
            } else{
                // Unknown widget types still get the format, but the string overload converts only
                // the types year and month.
                desformOptions.setFormat(queryItem.getFormatStr());
                if (QueryRuleEnum.RANGE == queryItem.getRule() || QueryRuleEnum.NOT_RANGE == queryItem.getRule()) {
                    String[] arr = value.split(",");
                    List<Object> list = new ArrayList<>();
                    list.add(autoParse(type, arr[0], desformOptions));
                    if (arr.length == 2) {
                        list.add(autoParse(type, arr[1], desformOptions));
                    }
                    return list;
                } else {
                    return autoParse(type, value, desformOptions);
                }
            }
        }
        return value;
    }


    /**
     * 根据类型自动转换
     * @param type 类型
     * @param value 值
     * @param options desform 参数
     */
    public static Object autoParse(WidgetTypes type, Object value, DesformOptions options, SuperQueryItem queryItem) {
        if (oConvertUtils.isEmpty(value)) {
            return value;
        }
        // Bracketed text is split before any type check, so ["a","b"] becomes the list a, b for
        // every widget type; quotes are stripped but spaces after commas are kept.
        if (value instanceof String && value.toString().startsWith("[") && value.toString().endsWith("]")) {
            String val = value.toString();
            val = val.substring(1,val.length() - 1).replace("\"", "");
            value = Arrays.asList(val.split(","));
            return value;
        }
        // Numeric widgets become Decimal128; text that is not a number makes Decimal128.parse
        // throw rather than return the input.
        if (type == WidgetTypes.NUMBER || type == WidgetTypes.MONEY || type == WidgetTypes.INTEGER ||
                type == WidgetTypes.SLIDER || type == WidgetTypes.RATE ||
                type == WidgetTypes.FORMULA || type == WidgetTypes.SUMMARY) {
            return parseNumber(value);
        } else if (type == WidgetTypes.SELECT || type == WidgetTypes.TABLE_DICT || type == WidgetTypes.SELECT_TREE) {
            // Single selects keep the raw string; multi-selects are split on commas into a String
            // array.
            if (options.isMultiple()) {
                return parseMultiple(value);
            }
            return value;
        } else if (type == WidgetTypes.SELECT_USER ){
            // The create_by and update_by fields are kept as one string, while every other user
            // field is split into an array.
            if ("create_by".equals(queryItem.getField()) || "update_by".equals(queryItem.getField())){
                return value;
            } else {
                return parseMultiple(value);
            }
        } else if (type == WidgetTypes.SELECT_DEPART || type == WidgetTypes.ORG_ROLE || type == WidgetTypes.CHECKBOX) {
            return parseMultiple(value);
        } else if (type == WidgetTypes.DATE || type == WidgetTypes.TIME) {
            // Date and time widgets use the format and timestamp flag that autoParseBySuperQuery
            // copied from the query item.
            return parseDatetime(value, options.getFormat(), options.getTimestamp());
        }
        return value;
    }

    /**
     * 根据类型自动转换
     * @param type 类型 String
     * @param value 值
     * @param options desform 参数
     */
    public static Object autoParse(String type, Object value, DesformOptions options) {
        if (oConvertUtils.isEmpty(value)) {
            return value;
        }
        if (oConvertUtils.isEmpty(type)) {
            return value;
        }

        // Only year and month are handled, each with a fixed pattern that ignores the options' own
        // format; any other type returns the value unchanged.
        switch (type) {
            case "year":
                return parseDatetime(value, "yyyy", options.getTimestamp());
            case "month":
                return parseDatetime(value, "yyyy-MM", options.getTimestamp());
        }
        return value;
    }

    /**
     * 转换数字
     */
    public static Decimal128 parseNumber(Object value) {
        // String.valueOf lets numbers and strings share one path, e.g. 12.5 becomes Decimal128
        // 12.5.
        return Decimal128.parse(String.valueOf(value));
    }

    /**
     * 转换多选
     */
    public static Object parseMultiple(Object value) {
        // Returns a String[], not a List as the bracketed-text path does; input without commas
        // yields a one-element array.
        String splitStr = ",";
        return value.toString().split(splitStr);
    }

    /**
     * 转换时间
     * @param formatStr 格式化
     * @param timestamp 时间戳
     */
    public static Object parseDatetime(Object value, String formatStr, boolean timestamp) {
        try {
            String str = String.valueOf(value);
            // Text of five or more characters is first tried as epoch milliseconds, e.g. a
            // 13-digit string comes back as a long; shorter text such as a four-digit year goes
            // straight to the pattern.
            if (str.length() >= 5) {
                return Long.parseLong(str);
            }
            SimpleDateFormat format = new SimpleDateFormat(formatStr);
            try {
                // A short value parsed here always becomes milliseconds, whatever the timestamp
                // flag says.
                return format.parse(value.toString()).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
                return value;
            }
        } catch (NumberFormatException nfe) {
            // Reached when longer text is not a plain number, such as a dashed date string; with
            // no pattern the text is returned unchanged.
            if (formatStr != null) {
                SimpleDateFormat format = new SimpleDateFormat(formatStr);
                try {
                    // With the timestamp flag the date becomes epoch milliseconds; without it the
                    // text is parsed and formatted back, so it is normalized to the pattern, e.g.
                    // a month written 3 returns as 03 under MM.
                    if (timestamp) {
                        return  format.parse(value.toString()).getTime();
                    }
                    return format.format(format.parse(value.toString()));
                } catch (ParseException e) {
                    // Unparseable text comes back as the original value, so callers may get a
                    // Long, the input, or formatted text from this method.
                    e.printStackTrace();
                    return value;
                }
            } 
            return value;
        }
    }
}
