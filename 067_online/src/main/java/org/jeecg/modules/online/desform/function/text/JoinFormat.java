/*
 * Registers JOIN2, an Aviator function that re-joins a list value with a chosen separator. Text
 * that starts with "[" and ends with "]" is parsed with fastjson as an array of strings. Any other
 * text is treated as a comma-separated list.
 */
package org.jeecg.modules.online.desform.function.text;

import com.alibaba.fastjson.JSONArray;
import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 拼接
 */
public class JoinFormat extends AbstractFunction {
    public String getName() {
        return "JOIN2";
    }

    public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2) {
        Object val1 = arg1.getValue(env);
        if(val1 == null || "".equals(val1.toString())){
            return AviatorRuntimeJavaType.valueOf("");
        }
        String oldText = val1.toString();
        Object val2 = arg2.getValue(env);
        // Without a separator, the text is returned unchanged rather than re-joined.
        if(val2 == null || "".equals(val2.toString())){
            return AviatorRuntimeJavaType.valueOf(oldText);
        }

        String f = val2.toString();
        // Only the bracket check picks this branch, and bracketed text that is not a valid JSON
        // array makes parseArray throw. Example: ["a","b"] with "-" gives "a-b".
        if(oldText.startsWith("[") && oldText.endsWith("]")){
            List<String> list = JSONArray.parseArray(oldText,String.class);
            String result = String.join(f, list);
            return AviatorRuntimeJavaType.valueOf(result);
        }
        //非数组情况，用逗号分割字符串
        List<String> list = new ArrayList<>(Arrays.asList(oldText.split(",")));
        // Example: "a,b,c" with "/" gives "a/b/c". split drops trailing empty pieces, so "a,b,"
        // gives "a/b".
        String result = String.join(f, list);
        return AviatorRuntimeJavaType.valueOf(result);
    }
}
