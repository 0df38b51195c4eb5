/*
 * Turns a JSON object string into a HashMap of its top-level entries, either copying all of them
 * or dropping nested objects and oversized plain values. Nested values stay as fastjson JSONObject
 * or JSONArray instances, and the input must parse to a JSON object.
 */
package org.jeecg.modules.extbpm.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.oConvertUtils;

/**
 * @Description: JSON & Map 之间转换处理
 */
@Slf4j
public final class JsonMapUtils {
    /**
     * json字符串转HashMap
     * @param jsonStr
     * @return
     */
    public static Map<String,Object> parseJsonToMap(String jsonStr) {
        // Each top-level key is copied as is, so nested objects and arrays keep their fastjson
        // types.
        Map<String,Object> data = new HashMap<>();
        JSONObject jsonObject = JSONObject.parseObject(jsonStr);
        Set<Map.Entry<String, Object>> set = jsonObject.entrySet();
        for (Object obj : set) {
            String key = ((Map.Entry<String, Object>)obj).getKey();
            Object value = ((Map.Entry<String, Object>)obj).getValue();
            data.put(key,value);
        }
        return data;
    }

    /**
     * json字符串转HashMap (不解析JSONObject，跳过长度超过1000的值)
     * @param jsonStr
     * @return
     */
    public static Map<String, Object> parseJsonToMapSkippingLarge(String jsonStr) {
        Map<String, Object> data = new HashMap<>();
        JSONObject jsonObject = JSON.parseObject(jsonStr);
        // Nested objects are dropped and arrays are kept whatever their size. Any other value is
        // kept only when its text is at most 1000 characters, so a 1001-character string is
        // skipped while a 1000-character one stays.
        for (Object obj : jsonObject.entrySet()) {
            String key = ((Map.Entry<String, Object>) obj).getKey();
            Object valObj = ((Map.Entry<String, Object>) obj).getValue();
            // 排除复杂的JSONObject
            if (valObj instanceof JSONObject) {
                continue;
            } else if (valObj instanceof JSONArray) {
                try {
                    data.put(key, valObj);
                } catch (Exception e) {
                    log.warn(e.getMessage());
                }
                continue;
            }
            String value = oConvertUtils.getString(valObj);
            if (value != null && value.length() > 1000) {
                continue;
            }
            data.put(key, valObj);
        }
        return data;
    }
}
