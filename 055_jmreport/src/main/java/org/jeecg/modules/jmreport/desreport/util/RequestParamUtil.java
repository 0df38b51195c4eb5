package org.jeecg.modules.jmreport.desreport.util;

import javax.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSONObject;

import org.springframework.util.StreamUtils;

/**
 * Reads a parameter that a POST request carries in its JSON body.
 */
public class RequestParamUtil {

    /** The named value of the request's JSON body, or null when the body is not JSON or lacks it. */
    public static String getRequestParam(HttpServletRequest request, String paramName) {
        if (request.getContentType() == null || !request.getContentType().contains("application/json")) {
            return null;
        }
        try {
            JSONObject json = JSONObject.parseObject(StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8));
            return json == null ? null : json.getString(paramName);
        } catch (Exception e) {
            return null;
        }
    }
}
