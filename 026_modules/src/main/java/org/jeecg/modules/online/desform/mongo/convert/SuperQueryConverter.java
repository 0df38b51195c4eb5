/*
 * Turns advanced-query values, which arrive as strings, into typed values for MongoDB filters, and
 * turns BSON documents into fastjson objects. convertSuperQueryValue chooses the path. A type
 * known as a widget goes through convertByWidgetType; any other type is treated as a date part and
 * goes through convertByDatePart. Range rules split the value on commas first. The helpers do the
 * actual conversion: toDecimal128 returns null and parseDateOrNumber returns the input when
 * parsing fails.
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

public class SuperQueryConverter {
    /**
     * One instance is shared by every toJsonObject call and is set as the Decimal128 converter, so
     * decimals in the JSON text take whatever form it writes.
     */
    private static final DecimalConverter decimalConverter = new DecimalConverter();

    /**
     * Serializes the document with those settings, then parses the text back with fastjson. The
     * result therefore holds only what the JSON text carries.
     */
    public static JSONObject toJsonObject(Document doc) {
        final JsonWriterSettings settings = JsonWriterSettings.builder()
                .decimal128Converter(decimalConverter)
                .build();

        String json = doc.toJson(settings);
        return JSON.parseObject(json);
    }

    /**
     * Empty input, null or "", is returned as given. queryItem and its original JSON are
     * dereferenced before any check, so neither may be null. fastjson's getBooleanValue gives
     * false when the timestamp key is absent.
     */
    public static Object convertSuperQueryValue(String type, String value,SuperQueryItem queryItem){
        if (oConvertUtils.isEmpty(value)) {
            return value;
        }
        WidgetTypes widgetType = WidgetTypes.getByValue(type);
        DesformOptions opts = new DesformOptions();
        opts.setTimestamp(queryItem.getOriginalJson().getBooleanValue("timestamp"));
        //是否是表单 组件数据类型
        if (widgetType != null) {
            opts.setFormat(queryItem.getFormatStr());
            // A date widget with no format gets hour precision for datetime_s and minute precision
            // for datetime_sf. Other types keep a null or empty format, which later reaches
            // SimpleDateFormat.
            if (widgetType == WidgetTypes.DATE && oConvertUtils.isEmpty(opts.getFormat()))
            {
                switch (type) {
                    case "datetime_s":
                    {
                        opts.setFormat("yyyy-MM-dd HH");
                        break;
                    }
                    case "datetime_sf":
                    {
                        opts.setFormat("yyyy-MM-dd HH:mm");
                        break;
                    }
                    default:
                        break;
                }
            }
            // Only the first two comma pieces are converted. For a number widget, "1,5" becomes
            // [1, 5] as Decimal128. "1,5,9" yields just [1], because the second piece is added
            // only when exactly two exist. The empty result comes from input made only of commas,
            // such as ",,", since split drops trailing empty strings.
            if (QueryRuleEnum.RANGE == queryItem.getRule() || QueryRuleEnum.NOT_RANGE == queryItem.getRule()) {
                String[] value_array = value.split(",");
                List<Object> result = new ArrayList<>();
                if (value_array.length == 0) {
                    return result;
                }
                result.add(convertByWidgetType(widgetType,value_array[0],opts,queryItem));
                if (value_array.length == 2) {
                    result.add(convertByWidgetType(widgetType,value_array[1],opts,queryItem));
                }
                return result;
            }
            return convertByWidgetType(widgetType,value,opts,queryItem);
        } else {
            opts.setFormat(queryItem.getFormatStr());
            if (QueryRuleEnum.RANGE == queryItem.getRule() || QueryRuleEnum.NOT_RANGE == queryItem.getRule()) {
                String[] value_array = value.split(",");
                List<Object> result = new ArrayList<>();
                if (value_array.length == 0) {
                    return result;
                }
                result.add(convertByDatePart(type,value_array[0],opts));
                if (value_array.length == 2) {
                    result.add(convertByDatePart(type,value_array[1],opts));
                }
                return result;
            }
            return convertByDatePart(type,value,opts);
        }
    }

    /**
     * Empty input is returned unchanged. A string in brackets is split before the widget type is
     * consulted: ["a","b"] becomes the list [a, b], and ["a", "b"] keeps the leading space in "
     * b". Such text is never parsed as a number or date.
     */
    public static Object convertByWidgetType(WidgetTypes widgetType,Object v, DesformOptions opt, SuperQueryItem queryItem) {

        if (oConvertUtils.isEmpty(v)) {
            return v;
        }
        if (v instanceof String) {
            if (v.toString().startsWith("[") && v.toString().endsWith("]")) {
                String json = v.toString();
                String inner = json.substring(1, json.length() - 1);
                String[] parts = inner.replace("\"", "").split(",");
                return Arrays.asList(parts);
            }
        }
        switch (widgetType) {
            case NUMBER:
            case MONEY:
            case INTEGER:{
                return toDecimal128(v);
            }
            case SELECT:
            case TABLE_DICT:
            case SELECT_TREE:{
                if (opt.isMultiple()) {
                    return splitToArray(v);
                }
                return v;
            }
            // A user field that is a system field, create_by or update_by keeps its single value.
            // Any other user field has no break, falls into the case below and is split on commas.
            case SELECT_USER:
            {
                if (Boolean.TRUE.equals(queryItem.getIsSystemField()) ||
                        "create_by".equals(queryItem.getField()) ||
                        "update_by".equals(queryItem.getField())) {
                    return v;
                }
            }
            case SELECT_DEPART:
            case ORG_ROLE:
            case CHECKBOX:{
                return splitToArray(v);
            }
            case SLIDER:
            case RATE: {
                return toDecimal128(v);
            }
            case DATE:
            case TIME: {
                return parseDateOrNumber(v,opt.getFormat(),opt.getTimestamp());
            }
            case FORMULA: {
                return toDecimal128(v);
            }
            case SUMMARY: {
                return toDecimal128(v);
            }
            default: {
                return v;
            }
        }
    }

    /**
     * Handles only year and month, parsed with yyyy and yyyy-MM. An empty or unmatched part
     * returns v unchanged.
     */
    public static Object convertByDatePart(String part,Object v, DesformOptions opt) {

        if (oConvertUtils.isEmpty(v)) {
            return v;
        }
        if (oConvertUtils.isEmpty(part)) {
            return v;
        }
        switch (part) {
            case "year": {
                return parseDateOrNumber(v,"yyyy",opt.getTimestamp());
            }
            case "month": {
                return parseDateOrNumber(v,"yyyy-MM",opt.getTimestamp());
            }
            default: {
                return v;
            }
        }
    }

    /**
     * Returns null rather than throwing for text that is not a decimal, such as "abc". A null v
     * becomes the string "null" and also yields null.
     */
    public static Decimal128 toDecimal128(Object v){
        try{
            return Decimal128.parse(String.valueOf(v));
        }catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a String array, not a List; "a,b" gives {"a", "b"}. v must not be null.
     */
    public static Object splitToArray(Object v){
        String str = v.toString();
        return str.split(",");
    }

    /**
     * Strings of five or more characters are tried first as epoch milliseconds, so "12345" returns
     * 12345L. Longer non-numeric text fails Long.parseLong and is parsed with format: it returns
     * milliseconds when timestamp is set, or else the text re-formatted with the same pattern.
     * Strings under five characters skip the long parse and always return milliseconds whatever
     * timestamp says. A parse failure returns v.
     */
    public static Object parseDateOrNumber(Object v,String format,boolean timestamp){
        try{
            String str = String.valueOf(v);
            if (str.length() >= 5) {
                return Long.parseLong(str);
            }
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            try {
                return sdf.parse(v.toString()).getTime();
            }catch (ParseException e) {
                e.printStackTrace();
                return v;
            }
        }catch (NumberFormatException e) {
            if(format != null){
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                try {
                    if (timestamp){
                        return sdf.parse(v.toString()).getTime();
                    }else{
                        return sdf.format(sdf.parse(v.toString()));
                    }
                }catch (ParseException pe) {
                    pe.printStackTrace();
                    return v;
                }
            }else{
                return v;
            }
        }

    }

}
