/*
 * Registers STRING, an Aviator function that returns the toString text of its argument, with null
 * mapped to an empty string.
 */
package org.jeecg.modules.online.desform.function.text;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

/**
 * 转为字符串
 */
public class StringFormat extends AbstractFunction {
    public String getName() {
        return "STRING";
    }

    public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
        Object val1 = arg1.getValue(env);
        // Null and blank input both give "", while other values give their text, so STRING(123)
        // gives "123".
        if(val1 == null || "".equals(val1.toString())){
            return AviatorRuntimeJavaType.valueOf("");
        }
        String result = val1.toString();
        return AviatorRuntimeJavaType.valueOf(result);
    }
}
