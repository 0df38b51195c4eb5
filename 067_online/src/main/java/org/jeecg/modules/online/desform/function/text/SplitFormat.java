/*
 * Registers SPLIT, an Aviator function that breaks a text at a separator and re-joins the pieces
 * with commas. The result is comma-separated text, not an array.
 */
package org.jeecg.modules.online.desform.function.text;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

/**
 * 拆分
 */
public class SplitFormat extends AbstractFunction {
    public String getName() {
        return "SPLIT";
    }

    public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2) {
        Object val1 = arg1.getValue(env);
        if(val1 == null || "".equals(val1.toString())){
            return AviatorRuntimeJavaType.valueOf("");
        }
        String oldText = val1.toString();
        Object val2 = arg2.getValue(env);
        // Without a separator, the text is returned as it is.
        if(val2 == null || "".equals(val2.toString())){
            return AviatorRuntimeJavaType.valueOf(oldText);
        }

        String f = val2.toString();
        // The separator is read as a regular expression, so characters such as "." or "|" act as
        // regex. Trailing empty pieces are dropped. Example: "a;b;c" with ";" gives "a,b,c".
        String[] arr = oldText.split(f);
        String result = String.join(",", arr);
        return AviatorRuntimeJavaType.valueOf(result);
    }
}
