/*
 * Picks the value type used to store a form field value. The field's widget type decides it first,
 * and the value's runtime JSON class decides it for any other widget.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.type;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.jeecg.modules.online.desform.constant.WidgetTypes;

/**
 * 参数值类型
 */
public enum ValueType {
    OBJECT,ARRAY, STRING, LONG, DECIMAL;

    /**
     * valueOf throws IllegalArgumentException for a name that is not an enum constant, such as
     * "string", and NullPointerException for null.
     */
    public static ValueType fromName(String name) {
        return ValueType.valueOf(ValueType.class, name);
    }

    /**
     * A null widgetTypes throws NullPointerException in the switch. For widgets not listed, a null
     * value or a non-JSON value such as a String yields STRING.
     */
    public static ValueType fromWidget(Object value, WidgetTypes widgetTypes,JSONObject fieldProperty) {
        switch (widgetTypes) {
            case MONEY:
            case NUMBER:
            case FORMULA:
                return DECIMAL;
            case INTEGER:
            case RATE:
            case SLIDER:
            case SUMMARY:
            case DATE:
                return LONG;
            case SUB_TABLE_DESIGN:
                return STRING;
            default:
                //区分JSONArray和JSONObject
                if(value instanceof JSONObject){
                    return OBJECT;
                }else if(value instanceof JSONArray){
                    return ARRAY;
                }else{
                    return STRING;
                }
        }
    }
}
