/*
 * Returns both import text and stored values exactly as given, and supplies no config or alternate
 * value, returning null for each.
 */
package org.jeecg.modules.online.desform.converter.widget;

import java.util.Map;

import org.jeecg.modules.online.desform.converter.Converter;

/**
 * 原样返回, 不进行任何处理
 */
public class PassThroughConverter implements Converter {
    @Override
    public Object toStoredValue(String txt) {
        return txt;
    }

    @Override
    public Object toDisplayValue(String val) {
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
