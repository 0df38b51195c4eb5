/*
 * Converts between comma-separated stored strings and JSON arrays for multi-value widgets. format
 * splits the stored text into a JSONArray, and parse joins a JSON array string back with commas.
 * Single-select SELECT widgets and blank input pass through unchanged in both directions.
 */
package org.jeecg.modules.online.desform.dict.convert;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.dict.convert2.WidgetHandler;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * JSONArray解析器
 */
public class JsonArrayConverter implements WidgetHandler {
    protected DesformWidget widget;

    public JsonArrayConverter(DesformWidget widget){
        this.widget = widget;
    }

    /**
     * 从表单存储的字符转换为显示的JSONArray字符
     */
    @Override
    public Object format(String text) {
        if(StringUtils.isNotBlank(text)){
            // A single-select dropdown stores one plain value, so it is not wrapped in an array.
            if(widget.getType() == WidgetTypes.SELECT && !widget.getOptions().isMultiple()){
                return text;
            }
            // "a,b" becomes ["a","b"]. Parts are not trimmed, so "a, b" keeps " b".
            String[] strings = text.split(",");
            return new JSONArray(Arrays.asList(strings));
        }
        return text;
    }

    /**
     * 将JSONArray字符转换为逗号分隔的字符，解析失败时原样返回
     */
    @Override
    public Object parse(String code) {
        if(StringUtils.isNotBlank(code)){
            if(widget.getType() == WidgetTypes.SELECT && !widget.getOptions().isMultiple()){
                return code;
            }
            try {
                // '["a","b"]' becomes "a,b". Input that is not a JSON array, such as "a,b", makes
                // parsing throw, and it is returned as given.
                return String.join(",", JSON.parseArray(code).toJavaList(String.class));
            } catch(Exception e) {
                return code;
            }
        }
        return code;
    }

    @Override
    public Map<String, String> getConfig() {
        return null;
    }
}
