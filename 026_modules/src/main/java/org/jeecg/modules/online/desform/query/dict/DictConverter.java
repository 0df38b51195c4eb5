package org.jeecg.modules.online.desform.query.dict;

import java.util.Map;

/**
 * Turns a widget's stored values into their display text and back (the dictionary converters of
 * converter/base and converter/impl).
 */
public interface DictConverter {

    Object textToValue(String text);

    Object valueToText(String value);

    Map<String, String> getConfig();

    Object matchValues(String values);
}
