package org.jeecg.modules.airag.flow.service.impl;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * Which form the end node gives the flow's output in.
 */
public class EndOutputResolver {

    /**
     * "text" or "card" as the options' outputType names them; "text" also when only outputText is
     * set; else null (the output parameters as they are).
     */
    public static String resolveOutputType(Map<String, Object> options) {
        if (options == null || options.isEmpty()) {
            return null;
        }
        JSONObject json = new JSONObject(options);
        String outputType = json.getString("outputType");
        if ("text".equals(outputType) || "card".equals(outputType)) {
            return outputType;
        }
        return json.getBooleanValue("outputText") ? "text" : null;
    }
}
