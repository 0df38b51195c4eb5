/*
 * Turns MongoDB documents into fastjson objects and turns advanced-query strings into typed values
 * for Mongo criteria. parseQueryValue is the entry point: it looks up the widget type from the
 * type string. A known widget goes to convertValue; an unknown one goes to convertByPeriod, which
 * treats the type as a period name. Range rules split "a,b" into a list of up to two converted
 * values. Conversions end in toDecimal128, splitValues or toDateValue.
 */
package org.jeecg.modules.online.desform.mongo.convert;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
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
import org.jeecg.modules.online.desform.util.DesformFormulaUtils;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;

public class MongoValueConverter {

    /**
     * One shared instance, passed as the Decimal128 converter whenever a document is written out
     * as JSON.
     */
    private static final DecimalConverter decimal128Converter = new DecimalConverter();

    public static JSONObject documentToJson(Document document) {
        JsonWriterSettings writerSettings = JsonWriterSettings.builder()
                .decimal128Converter(decimal128Converter).build();
        return JSON.parseObject(document.toJson(writerSettings));
    }

    public static Object parseQueryValue(String type, String value, SuperQueryItem queryItem) {
        // An empty value is returned unchanged, without any conversion.
        if (oConvertUtils.isNotEmpty(value)) {
            WidgetTypes widgetType = WidgetTypes.getByValue(type);
            DesformOptions desformOptions = new DesformOptions();
            // fastjson's getBooleanValue gives false when "timestamp" is absent, so dates default
            // to formatted strings.
            desformOptions.setTimestamp(queryItem.getOriginalJson().getBooleanValue("timestamp"));

            if (widgetType != null) {
                desformOptions.setFormat(queryItem.getFormatStr());

                // A date widget with no format gets one from its type: "datetime_s" gives
                // "yyyy-MM-dd HH", "datetime_sf" gives "yyyy-MM-dd HH:mm", and other types keep no
                // format.
                if (widgetType == WidgetTypes.DATE && oConvertUtils.isEmpty(desformOptions.getFormat())) {
                    switch (type) {
                        case "datetime_s":
                            desformOptions.setFormat("yyyy-MM-dd HH");
                            break;
                        case "datetime_sf":
                            desformOptions.setFormat("yyyy-MM-dd HH:mm");
                    }
                }

                // "1,5" becomes a two-element list. A single value becomes a list of one, and with
                // three parts only the first is kept. "," splits to zero parts because trailing
                // empty strings are dropped, so it yields an empty list.
                if (QueryRuleEnum.RANGE == queryItem.getRule() || QueryRuleEnum.NOT_RANGE == queryItem.getRule()) {
                    String[] arr = value.split(",");
                    List<Object> list = new ArrayList<>();
                    if (arr.length == 0) return list;

                    list.add(convertValue(widgetType, arr[0], desformOptions, queryItem));
                    if (arr.length == 2) {
                        list.add(convertValue(widgetType, arr[1], desformOptions, queryItem));
                    }
                    return list;
                }

                return convertValue(widgetType, value, desformOptions, queryItem);
            } else {
                // No widget matched, so the type is tried as a period name such as year or month.
                desformOptions.setFormat(queryItem.getFormatStr());
                if (QueryRuleEnum.RANGE == queryItem.getRule() || QueryRuleEnum.NOT_RANGE == queryItem.getRule()) {
                    String[] arr = value.split(",");
                    List<Object> list = new ArrayList<>();
                    if (arr.length == 0) return list;

                    list.add(convertByPeriod(type, arr[0], desformOptions));
                    if (arr.length == 2) {
                        list.add(convertByPeriod(type, arr[1], desformOptions));
                    }
                    return list;
                }
                return convertByPeriod(type, value, desformOptions);
            }
        }

        return value;
    }

    public static Object convertValue(WidgetTypes type, Object value,
                                      DesformOptions options, SuperQueryItem queryItem) {
        if (oConvertUtils.isEmpty(value)) return value;

        // A bracketed string such as ["a","b"] has its brackets and quotes stripped and becomes
        // the list [a, b], whatever the widget type.
        if (value instanceof String && value.toString().startsWith("[") && value.toString().endsWith("]")) {
            String val = value.toString();
            val = val.substring(1, val.length() - 1).replace("\"", "");
            value = Arrays.asList(val.split(","));
            return value;
        }

        switch (type) {
            case NUMBER:
            case MONEY:
            case INTEGER:
            case SLIDER:
            case RATE:
            case SUMMARY:
                // Numeric widgets become Decimal128, and an unparseable number becomes null
                // instead of an error.
                return toDecimal128(value);
            case FORMULA:
                BigDecimal formulaNumber = DesformFormulaUtils.parseNumber(value);
                // Formula values become Decimal128 only when they parse as a number; otherwise the
                // raw value passes through.
                return formulaNumber != null ? new Decimal128(formulaNumber) : value;
            case SELECT:
            case TABLE_DICT:
            case SELECT_TREE:
                // Single-select values stay scalar; multi-select values are split on commas.
                if (options.isMultiple()) {
                    return splitValues(value);
                }
                return value;
            case SELECT_USER:
                if (Boolean.TRUE.equals(queryItem.getIsSystemField())) return value;
                // System fields and create_by/update_by hold one user and stay unchanged, while
                // other user fields are split.
                if (!"create_by".equals(queryItem.getField()) && !"update_by".equals(queryItem.getField())) {
                    return splitValues(value);
                }
                return value;
            case SELECT_DEPART:
            case ORG_ROLE:
            case CHECKBOX:
                return splitValues(value);
            case DATE:
            case TIME:
                return toDateValue(value, options.getFormat(), options.getTimestamp());
            default:
                return value;
        }
    }

    public static Object convertByPeriod(String type, Object value, DesformOptions options) {
        if (oConvertUtils.isEmpty(value)) return value;

        if (oConvertUtils.isEmpty(type)) return value;

        // Month always yields epoch milliseconds, whatever the timestamp flag; quarter and week
        // both parse as full dates.
        switch (type) {
            case "year":
                return toDateValue(value, "yyyy", options.getTimestamp());
            case "quarter":
                return toDateValue(value, "yyyy-MM-dd", options.getTimestamp());
            case "month":
                return toDateValue(value, "yyyy-MM", true);
            case "week":
                return toDateValue(value, "yyyy-MM-dd", options.getTimestamp());
            default:
                return value;
        }
    }

    public static Decimal128 toDecimal128(Object value) {
        try {
            return Decimal128.parse(String.valueOf(value));
        } catch (Exception e) {
            return null;
        }
    }

    public static Object splitValues(Object value) {
        String splitStr = ",";
        // Returns a String[] with no trimming, so "a, b" gives "a" and " b".
        return value.toString().split(splitStr);
    }

    public static Object toDateValue(Object value, String formatStr, boolean timestamp) {
        try {
            String str = String.valueOf(value);
            // Strings of five or more characters are first tried as epoch milliseconds, so "12345"
            // gives 12345L; non-numeric ones throw NumberFormatException into the handler below.
            if (str.length() >= 5) { //会抛出异常转Long
                return Long.parseLong(str);
            } else {
                // Shorter strings, such as a four-digit year, are parsed with the pattern into
                // milliseconds.
                SimpleDateFormat format = new SimpleDateFormat(formatStr);
                try {
                    return format.parse(value.toString()).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                    // An unparseable short value is returned as given.
                    return value;
                }
            }
        } catch (NumberFormatException nfe) {
            if (formatStr != null) {
                SimpleDateFormat format = new SimpleDateFormat(formatStr);
                try {
                    // With the timestamp flag the parsed date becomes milliseconds; without it,
                    // the value is re-rendered through the same pattern into a normalized string.
                    if (timestamp) {
                        return format.parse(value.toString()).getTime();
                    }
                    return format.format(format.parse(value.toString()));
                } catch (ParseException e) {
                    e.printStackTrace();
                    return value;
                }
            }
            // With no pattern there is nothing to parse against, so a non-numeric value passes
            // through unchanged.
            return value;
        }
    }

}
