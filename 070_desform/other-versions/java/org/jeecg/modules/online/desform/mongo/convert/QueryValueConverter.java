/*
 * Turns superquery text values into typed values for Mongo queries according to the widget type,
 * and renders BSON documents as fastjson objects. convertQueryValue drops out early for
 * unconvertible values or unknown widget types, splits range values on commas, and hands each
 * piece to convertByWidgetType. That method dispatches to toDecimal128, toLongOrDate or
 * splitToArray. The shared DecimalConverter instance is used by documentToJsonObject.
 */
package org.jeecg.modules.online.desform.mongo.convert;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bson.Document;
import org.bson.json.JsonWriterSettings;
import org.bson.types.Decimal128;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.util.DesformCheckUtil;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;

/**
 * 查询值转换器，根据不同控件类型进行不同的值转换
 */
public class QueryValueConverter {
    /**
     * One stateless converter instance is reused for every documentToJsonObject call.
     */
    private static final DecimalConverter decimalConverter = new DecimalConverter();

    /**
     * 兼容decimal128
     *
     * @param document
     * @return
     */
    public static JSONObject documentToJsonObject(Document document) {
        // With this converter Decimal128 values become bare numbers instead of wrapper objects, so
        // fastjson parses them as plain numeric fields.
        return JSON.parseObject(document.toJson(JsonWriterSettings.builder().decimal128Converter(decimalConverter).build()));
    }
    public static Object convertQueryValue(String widgetType, String newVal, SuperQueryItem superQueryItem) {
        if(!DesformCheckUtil.isConvertible(newVal)){
            return newVal;
        }
        WidgetTypes widgetTypeEnum = WidgetTypes.getByValue(widgetType);
        if(widgetTypeEnum == null){
            return newVal;
        }

        // A fresh options object carries only the query item's format; every other option keeps
        // its default.
        DesformOptions options = new DesformOptions();
        options.setFormat(superQueryItem.getFormatStr());
        if(QueryRuleEnum.RANGE == superQueryItem.getRule()){
            // 区间
            String[] parts = newVal.split(",");
            List<Object> vals = new ArrayList<>();
            vals.add(QueryValueConverter.convertByWidgetType(widgetTypeEnum, parts[0], options));
            if(parts.length == 2){
                vals.add(QueryValueConverter.convertByWidgetType(widgetTypeEnum, parts[1], options));
            }
            return vals;
        }else {
            // 单个的
            return QueryValueConverter.convertByWidgetType(widgetTypeEnum, newVal, options);
        }
    }

    /**
     * 根据不同的widgetType和配置项，进行相应的值的转换
     * @param widgetType
     * @param newVal
     * @param options
     * @return
     */
    public static Object convertByWidgetType(WidgetTypes widgetType, Object newVal, DesformOptions options) {
        // Empty values are returned before any parsing is tried.
        if(oConvertUtils.isEmpty(newVal)){
            return newVal;
        }
        switch (widgetType) {
            case NUMBER:
            case MONEY:
            case INTEGER:
            case SLIDER:
            case RATE:
            case FORMULA:
            case SUMMARY:
                return toDecimal128(newVal);
            case DATE:
            case TIME:
                return toLongOrDate(newVal, options.getFormat());
            case SELECT_USER:
            case SELECT_DEPART:
            case SELECT_TREE:
            case TABLE_DICT:
                // 根据widget的多选属性，进行单个和集合值的转换
                if(options.isMultiple()) {
                    return splitToArray(newVal);
                }
                // Single-select pickers and all unlisted widget types return the value unchanged.
                break;
                // 其他默认
        }
        return newVal;
    }

    /**
     * 转换为decimal128类型
     *
     * @param newVal
     * @return
     */
    public static Decimal128 toDecimal128(Object newVal) {
        // String.valueOf lets numbers and strings both pass; text that is not a decimal makes
        // Decimal128.parse throw NumberFormatException.
        return Decimal128.parse(String.valueOf(newVal));
    }

    /**
     * 逗号分隔为数组
     *
     * @param newVal
     * @return
     */
    public static Object splitToArray(Object newVal) {
        // Example: "a,b" becomes the String array {"a","b"}.
        return newVal.toString().split(",");
    }

    /**
     * 尝试转long型，否则按照dateFormat解析为毫秒时间戳
     *
     * @param newVal
     * @return
     */
    public static Object toLongOrDate(Object newVal, String dateFormat) {
        try {
            // Input that is already a whole number, such as a millisecond timestamp, comes back as
            // a Long before any date parsing.
            return Long.parseLong(String.valueOf(newVal));
        } catch (NumberFormatException e) {
            // 非long值，检查是否为日期
            if (dateFormat != null) {
                // 如果指定了format，按照format转为date
                SimpleDateFormat format = new SimpleDateFormat(dateFormat);
                try {
                    Date date = format.parse(newVal.toString());
                    return date.getTime();
                } catch (ParseException parseException) {
                    parseException.printStackTrace();
                }
            }
            //非long、没有指定format或解析失败时原样保持
            return newVal;
        }
    }

}
