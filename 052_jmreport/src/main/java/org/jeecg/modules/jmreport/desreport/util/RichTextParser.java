package org.jeecg.modules.jmreport.desreport.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * A cell text that holds a JSON object with its display text under "text" (a text with its own
 * settings) is read into that object; any other text gives null, and the caller keeps it as it is.
 */
public class RichTextParser {

    public static Map<String, Object> parse(String text) {
        if (text == null || !text.trim().startsWith("{")) {
            return null;
        }
        try {
            JSONObject json = JSON.parseObject(text);
            return json != null && json.containsKey("text") ? json : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
