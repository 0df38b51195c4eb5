/*
 * Converts raw form-widget values into the shapes used later: when the options mark them as
 * multiple, comma-joined select values become string arrays, and date or time values are parsed
 * into epoch milliseconds using the widget's format. convertSuperQueryValue feeds string query
 * values through convert, giving it options that carry only the item's format string, and turns
 * the result back into a String.
 */
package org.jeecg.modules.online.desform.es.conversion;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;

/**
 * 设计器控件类型相关工具
 */
public class WidgetValueConverter {

    public static Object convert(WidgetTypes type, Object value, DesformOptions options) {
        // Empty values come back unchanged, so the split and parse steps below never see them.
        if(oConvertUtils.isEmpty(value)){
            return value;
        }
        switch(type) {
            // 用户、部门、字典表、树形选择控件使用“,”分割的多选
            case SELECT_USER:
            case SELECT_DEPART:
            case TABLE_DICT:
            case SELECT_TREE:
                // Only multi-select widgets are split, e.g. "a,b" becomes ["a","b"]; single-select
                // values fall through and are returned as is.
                if(options.isMultiple()) {
                    return toSplitArray(value);
                }
                break;
            case DATE:
            case TIME:
                return parseDate(value, options.getFormat());
            default:
                break;
        }
        return value;
    }
    
    public static String convertSuperQueryValue(String type, String value, SuperQueryItem item) {
        // 进行例如多选转换,便于后续在脚本中使用
        if(oConvertUtils.isNotEmpty(value)){
            // An unknown type string yields null here, and the value is returned unconverted.
            WidgetTypes wt = WidgetTypes.getByValue(type);
            if(wt!=null){
                DesformOptions options = new DesformOptions();
                options.setFormat(item.getFormatStr());
                // 此处toString保持返回参数类型都是String
                value = convert(wt, value, options).toString();
            }
        }
        return value;
    }
    
    public static Object toSplitArray(Object value) {
        return value.toString().split(",");
    }
    
    public static Object parseDate(Object value, String format) {
        // Without a format the value is returned unchanged, so a date widget whose options carry
        // no format keeps its raw text.
        if(format==null) {
            return value;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        try {
            // 通过format解析时间LONG值
            return sdf.parse(value.toString()).getTime();
        } catch (ParseException e) {
            // On a parse failure the trace is printed and the original value is returned instead
            // of a number.
            e.printStackTrace();
        }
        return value;
    }

}
