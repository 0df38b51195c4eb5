/*
 * Converts one formula argument to its toString text, and returns the empty string when the value
 * is null or its text is already empty.
 */
package org.jeecg.modules.online.desform.function.text;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

/**
 * @Title:String
 * @Description: 将值转化为字符串
 */
public class StringFunction extends AbstractFunction {

    @Override
    public String getName() {
        return "STRING";
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
        Object v1 = arg1.getValue(env);
        if (v1==null || "".equals(v1.toString())) {
            return AviatorRuntimeJavaType.valueOf("");
        }
        return AviatorRuntimeJavaType.valueOf(v1.toString());
    }

}
