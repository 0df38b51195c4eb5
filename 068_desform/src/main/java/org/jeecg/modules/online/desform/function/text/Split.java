/*
 * Splits text on a separator and returns the pieces rejoined with commas as one string, not as a
 * list, so "a;b;c" with ";" gives "a,b,c". Null or empty text gives "", and a null or empty
 * separator returns the text unchanged.
 */
package org.jeecg.modules.online.desform.function.text;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

/**
 * @Title:SPLIT
 * @Description: 分割字符串
 * 格式：SPLIT("String1,String2,String3",",")
 */
public class Split extends AbstractFunction {

    @Override
    public String getName() {
        return "SPLIT";
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2) {
        Object v1 = arg1.getValue(env);
        if (v1==null || "".equals(v1.toString())) {
            return AviatorRuntimeJavaType.valueOf("");
        }
        String str=v1.toString();
        Object v2 = arg2.getValue(env);
        if (v2==null || "".equals(v2.toString())) {
            return AviatorRuntimeJavaType.valueOf(str);
        }
        String splitStr=v2.toString();
        // String.split reads the separator as a regular expression, so characters such as "." or
        // "|" split by their regex meaning.
        return AviatorRuntimeJavaType.valueOf(String.join(",",str.split(splitStr)));
    }

}
