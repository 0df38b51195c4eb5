/*
 * Parses a JSON object string with fastjson into a new HashMap of its top-level entries, either
 * copying every entry or keeping only short scalar values.
 */
package org.jeecg.modules.extbpm.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.jeecg.common.util.oConvertUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JSONHelper {
	private static final Logger logger = LoggerFactory.getLogger(JSONHelper.class);

	public static Map<String, Object> parseToMap(String jsonString) {
		Map<String, Object> result = new HashMap<String, Object>();
		com.alibaba.fastjson.JSONObject obj = com.alibaba.fastjson.JSONObject.parseObject(jsonString);
		// Copies one level deep only, so nested objects and arrays land in the result as the same
		// fastjson JSONObject and JSONArray values.
		for (Map.Entry<String, Object> objEntry : obj.entrySet()) {
			result.put(objEntry.getKey(), objEntry.getValue());
		}
		return result;
	}

	/**
	 * Keeps only top-level values that are neither nested objects nor arrays
	 * and whose string form is at most 1000 characters long.
	 */
	public static Map<String, Object> parseSimpleFields(String jsonString) {
		Map<String, Object> result = new HashMap<String, Object>();
		com.alibaba.fastjson.JSONObject obj = com.alibaba.fastjson.JSONObject.parseObject(jsonString);
		for (Map.Entry<String, Object> objEntry : obj.entrySet()) {
			String key = objEntry.getKey();
			Object value = objEntry.getValue();
			// Nested values are skipped before the length test, so a large nested object never
			// reaches the string conversion.
			if (value instanceof JSONObject || value instanceof JSONArray) {
				continue;
			}

			String valueText = oConvertUtils.getString(value);
			// A text of exactly 1000 characters is kept and one of 1001 is dropped; a null text is
			// also kept.
			if (valueText != null && valueText.length() > 1000) {
				continue;
			}

			result.put(key, value);
		}
		return result;
	}

	public static void main(String[] args) {
		String json = "{\"name\":\"admin\",\"retries\":222,\"testname\":\"ddd\",\"testretries\":\"fffffffff\",\"data\":{\"name\":\"admin\",\"retries\":\"3fff\",\"testname\":\"ddd\",\"testretries\":\"fffffffff\"}} ";
		// With this input the nested "data" object is dropped, leaving four entries, with retries
		// kept as the number 222.
		Map result = JSONHelper.parseSimpleFields(json);
		System.out.println(result);

	}

}
