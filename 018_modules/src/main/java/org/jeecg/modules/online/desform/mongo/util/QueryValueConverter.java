/*
 * Turns advanced-query values, which arrive as strings, into values that can be compared with
 * stored Mongo fields, and turns a BSON Document into a fastjson object. convertQueryValue picks
 * the path: when the type names a known widget it delegates to convertValueByWidget, otherwise to
 * convertValueByType. For RANGE or NOT_RANGE rules it converts each comma-separated bound and
 * returns the bounds as a list. Both paths end in toDecimal128, splitValue or parseDateValue, or
 * return the value unchanged. The only shared state is one DecimalConverter used by every JSON
 * conversion.
 */
package org.jeecg.modules.online.desform.mongo.util;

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
import org.jeecg.modules.online.desform.mongo.convert.DecimalConverter;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;

public class QueryValueConverter {
    private static final DecimalConverter decimalConverter = new DecimalConverter();

    public static JSONObject documentToJsonObject(Document document) {
        // Decimal128 fields are written through DecimalConverter rather than the writer's default
        // decimal form before fastjson reparses the text.
        JsonWriterSettings writerSettings = JsonWriterSettings.builder().decimal128Converter(decimalConverter).build();
        return JSON.parseObject(document.toJson(writerSettings));
    }

    /**
     * 转换高级查询类型
     *
     * @param type 等待转换值得类型
     * @param value 值
     * @param queryItem 高级查询条目
     */
    public static Object convertQueryValue(String type, String value, SuperQueryItem queryItem){
        //根据字段类型匹配查询
        if(oConvertUtils.isNotEmpty(value)){
            // A null result means the type is not a widget type, which sends the value down the
            // type-string branch below.
            WidgetTypes widgetType = WidgetTypes.getByValue(type);
            //实时获取formatStr
            final DesformOptions desformOptions = new DesformOptions();
            // fastjson's getBooleanValue yields false when the key is absent, so the timestamp
            // flag defaults to off; the item's original JSON must be present.
            desformOptions.setTimestamp(queryItem.getOriginalJson().getBooleanValue("timestamp"));
            if(widgetType != null){
                //日期时间特殊处理
                desformOptions.setFormat(queryItem.getFormatStr());
                //日期类型可能没有format字符串（旧的/扫描录入产生的）
                if(widgetType == WidgetTypes.DATE && oConvertUtils.isEmpty(desformOptions.getFormat())){
                    // Only a DATE widget with no stored format reaches this; datetime_s and
                    // datetime_sf get an hour or minute pattern, and any other raw type keeps the
                    // empty format.
                    switch(type){
                        case "datetime_s":
                            desformOptions.setFormat("yyyy-MM-dd HH");
                            break;
                        case "datetime_sf":
                            desformOptions.setFormat("yyyy-MM-dd HH:mm");
                            break;
                        default:
                    }
                }
                if(QueryRuleEnum.RANGE==queryItem.getRule()|| QueryRuleEnum.NOT_RANGE==queryItem.getRule()) {
                    // Range bounds arrive comma-joined. Since value is non-empty here, a
                    // zero-length array only comes from a value made of commas, e.g. ",", which
                    // yields an empty list.
                    String[] arr = value.split(",");
                    List<Object> list = new ArrayList<>();
                    if(arr.length==0){
                        return list;
                    }

                    // E.g. "10,20" gives [lower, upper]. "10," splits to one part because split
                    // drops trailing empties, so only the lower bound is listed. A third part is
                    // ignored, since the upper bound is added only when there are exactly two.
                    Object lower = convertValueByWidget(widgetType, arr[0], desformOptions, queryItem);
                    list.add(lower);
                    //此判断为兼容根据条件类型范围查询时未选择时的查询的需求
                    if(arr.length==2) {
                        Object upper = convertValueByWidget(widgetType, arr[1], desformOptions, queryItem);
                        list.add(upper);
                    }

                    return list;
                }else{
                    return convertValueByWidget(widgetType,value,desformOptions, queryItem);
                }
            }else{
                // convertValueByType ignores this format and uses its own fixed patterns; only the
                // timestamp flag reaches it.
                desformOptions.setFormat(queryItem.getFormatStr());
                if(QueryRuleEnum.RANGE==queryItem.getRule()|| QueryRuleEnum.NOT_RANGE==queryItem.getRule()) {
                    String[] arr = value.split(",");
                    List<Object> list = new ArrayList<>();
                    if(arr.length==0){
                        return list;
                    }

                    Object lower = convertValueByType(type, arr[0], desformOptions);
                    list.add(lower);

                    if(arr.length==2) {
                        Object upper = convertValueByType(type, arr[1], desformOptions);
                        list.add(upper);
                    }

                    return list;
                }else{
                    return convertValueByType(type, value, desformOptions);
                }
            }
        }
        // Null or empty input is returned as it came.
        return value;
    }

    /**
     * 根据组件值得类型转换高级查询
     * @param type 组件类型
     * @param value 值
     * @param options 配置信息
     */
    public static Object convertValueByWidget(WidgetTypes type, Object value, DesformOptions options, SuperQueryItem queryItem){
        //值不存在时直接返回
        if(oConvertUtils.isEmpty(value)){
            return value;
        }
        //范围选择的，进行特殊处理
        if(value instanceof String && value.toString().startsWith("[") && value.toString().endsWith("]")){
            // A bracketed string such as ["a","b"] becomes the list [a, b] before any widget rule
            // applies, so even number widgets get strings on this path.
            String val = value.toString();
            val = val.substring(1,val.length()-1).replace("\"","");
            value = Arrays.asList(val.split(","));
            return value;
        }
        switch(type){
            case NUMBER:
            case MONEY:
            case INTEGER:
            case SLIDER:
            case RATE:
            case FORMULA:
            case SUMMARY:
                // Unparseable text becomes null rather than an error.
                return toDecimal128(value);
            case SELECT:
            case TABLE_DICT:
            case SELECT_TREE:
                if(options.isMultiple()){
                    return splitValue(value);
                }
                return value;
            case SELECT_USER:
                // System user fields and create_by/update_by keep the whole string; other user
                // selections have no return here and fall through to be split below.
                if(Boolean.TRUE.equals(queryItem.getIsSystemField())){
                    return value;
                }
                if("create_by".equals(queryItem.getField()) || "update_by".equals(queryItem.getField())){
                    return value;
                }
            case ORG_ROLE:
            case SELECT_DEPART:
            case CHECKBOX:
                return splitValue(value);
            case DATE:
            case TIME:
                // The format comes from convertQueryValue, which for DATE widgets may be the
                // datetime_s or datetime_sf fallback.
                return parseDateValue(value, options.getFormat(), options.getTimestamp());
            default:
                return value;
        }
    }

    /**
     * 根据类型处理值
     * @param type 类型
     * @param value 值内容
     * @param options 配置信息
     * @return 内容
     */
    public static Object convertValueByType(String type, Object value, DesformOptions options){
        if(oConvertUtils.isEmpty(value)){
            return value;
        }

        if(oConvertUtils.isEmpty(type)){
            return value;
        }

        switch(type){
            // E.g. month with "2024-05": it has seven characters, so parseDateValue tries
            // Long.parseLong, fails, and parses with yyyy-MM, giving "2024-05", or epoch
            // milliseconds when timestamp is set.
            case "year":
                return parseDateValue(value, "yyyy", options.getTimestamp());
            case "month":
                return parseDateValue(value, "yyyy-MM", options.getTimestamp());
            case "quarter":
            case "week":
                return parseDateValue(value, "yyyy-MM-dd", options.getTimestamp());
            default:
                return value;
        }
    }

    //转换数字
    public static Decimal128 toDecimal128(Object value){
        try{
            // Works from the value's string form, so "12.50" keeps its scale; any parse failure is
            // swallowed and null returned.
            return Decimal128.parse(String.valueOf(value));
        }catch(Exception e){}

        return null;
    }

    //分割值
    public static Object splitValue(Object value){
        String splitStr = ",";
        // Returns a String[]; "a,b," gives {a, b} because trailing empty parts are dropped, and
        // spaces after commas are kept.
        return value.toString().split(splitStr);
    }

    //处理时间值
    public static Object parseDateValue(Object value, String formatStr, boolean timestamp){
        try{
            String str = String.valueOf(value);
            // Strings of five or more characters are first tried as epoch milliseconds, e.g.
            // "1700000000000". Shorter ones, such as "2024" with "yyyy", are parsed with the
            // pattern and returned as milliseconds only when the timestamp flag is set.
            if(str.length() >= 5){
                return Long.parseLong(str);
            }
            // Reached only for strings under five characters; a parse failure is printed and the
            // original value is returned at the end.
            SimpleDateFormat format = new SimpleDateFormat(formatStr);
            try{
                if(timestamp){
                    return format.parse(value.toString()).getTime();
                }
                return format.format(format.parse(value.toString()));
            }catch(ParseException e){
                e.printStackTrace();
            }
        }catch(NumberFormatException nfe){
            // Strings of five or more characters that are not plain digits, such as "2024-05-01",
            // land here; with no pattern they are returned unchanged.
            if(formatStr !=null) {
                SimpleDateFormat format = new SimpleDateFormat(formatStr);
                try {
                    if(timestamp){
                        return format.parse(value.toString()).getTime();
                    }
                    // Parsing and then formatting normalizes the text, e.g. "2024-5" with yyyy-MM
                    // becomes "2024-05".
                    return format.format(format.parse(value.toString()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return value;
    }
}
