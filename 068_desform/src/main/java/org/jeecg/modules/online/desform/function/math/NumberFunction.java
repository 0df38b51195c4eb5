/*
 * Registers an Aviator function named NUMBER that builds a BigDecimal from its one argument's
 * text. Null or blank input gives an empty string.
 */
package org.jeecg.modules.online.desform.function.math;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorNumber;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 函数NUMBER
 * 转换成数字
 */
public class NumberFunction  extends AbstractFunction {

    @Override
    public String getName() {
        return "NUMBER";  //函数名称
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
        Object obj = arg1.getValue(env);
        if (obj == null || "".equals(obj.toString())) {
            return AviatorRuntimeJavaType.valueOf("");
        }
        // No catch surrounds this parse, so text such as "abc" lets NumberFormatException
        // propagate out of the call.
        BigDecimal decimal = new BigDecimal(obj.toString());
        return AviatorNumber.valueOf(decimal);
    }
}
