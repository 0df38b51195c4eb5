package org.jeecg.modules.online.desform.transl.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.jeecg.modules.online.desform.dateformat.ImageDataHelper;

/**
 * File values of a form's data: a file list kept as JSON text is read back as a list, and a file
 * value gives the names of its files.
 */
public class DesformFileUtils {

    /** turns each value that holds a file list as JSON text ("[...]") into that list */
    public static void normalizeFileFields(JSONObject data) {
        for (String key : data.keySet()) {
            JSONArray list = parseList(data.get(key));
            if (list != null) {
                data.put(key, list);
            }
        }
    }

    /** the names of the files of a value (comma separated), or its text when it is no file list */
    public static String getFileNames(Object value) {
        JSONArray list = parseList(value);
        return ImageDataHelper.formatValueText(list != null ? list : value);
    }

    private static JSONArray parseList(Object value) {
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        if (value instanceof String && ((String) value).trim().startsWith("[")) {
            try {
                return JSON.parseArray((String) value);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
