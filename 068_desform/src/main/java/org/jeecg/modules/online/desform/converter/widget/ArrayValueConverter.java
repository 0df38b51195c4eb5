/*
 * Converts between comma-separated text and a JSON array of strings for multi-value widgets, in
 * both directions. A single-choice select widget passes through untouched. Both directions read
 * the widget given at construction, blank input comes back as it was, and the config and alternate
 * value are always null.
 */
package org.jeecg.modules.online.desform.converter.widget;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.converter.Converter;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 行记录值数组转换
 */
public class ArrayValueConverter implements Converter {

    /**
     * Consulted on every call; a SELECT widget must carry options, since isMultiple is read from
     * them.
     */
    protected DesformWidget widget;

    public ArrayValueConverter(DesformWidget widget) {
        this.widget = widget;
    }

    /**
     * data-a,data-b <br/>
     * 【checkbox、select(multiple=true)】 ["data-a","data-b"]
     */
    @Override
    public Object toStoredValue(String txt) {
        if (StringUtils.isNotBlank(txt)) {
            //单选下拉框原样返回
            if (widget.getType() == WidgetTypes.SELECT && !widget.getOptions().isMultiple()) {
                return txt;
            }
            // "a,b" becomes ["a","b"]; nothing is trimmed, so "a, b" keeps the leading space in "
            // b".
            String[] arr = txt.split(",");
            return new JSONArray(Arrays.asList(arr));
        }
        return txt;
    }

    /**
     * ["data-a", "data-b"] <br/>
     * 【checkbox、select(multiple=true)】 data-a,data-b
     */
    @Override
    public Object toDisplayValue(String val) {
        if (StringUtils.isNotBlank(val)) {
            //单选下拉框原样返回
            if (widget.getType() == WidgetTypes.SELECT && !widget.getOptions().isMultiple()) {
                return val;
            }
            // '["a","b"]' joins to "a,b"; text whose parse throws, such as plain "a,b", is
            // returned unchanged by the catch.
            try {
                JSONArray jsonArray = JSON.parseArray(val);
                return String.join(",", jsonArray.toJavaList(String.class));
            } catch (Exception e) {
                return val;
            }
        }
        return val;
    }

    @Override
    public Map<String, String> getConfig() {
        return null;
    }

    @Override
    public Object toAltValue(String txt) {
        return null;
    }
}
