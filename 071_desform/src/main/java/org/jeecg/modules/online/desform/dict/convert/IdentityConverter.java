/*
 * A pass-through handler: format and parse return their input unchanged and getConfig returns
 * null, for widgets whose values need no conversion.
 */
package org.jeecg.modules.online.desform.dict.convert;

import java.util.Map;

import org.jeecg.modules.online.desform.dict.convert2.WidgetHandler;

/**
 * 原值转换器（不做任何转换）
 */
public class IdentityConverter implements WidgetHandler {
    @Override
    public Object format(String text) {
        return text;
    }

    @Override
    public Object parse(String code) {
        return code;
    }

    @Override
    public Map<String, String> getConfig() {
        return null;
    }
}
