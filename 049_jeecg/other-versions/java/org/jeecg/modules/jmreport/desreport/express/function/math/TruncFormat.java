/*
 * Registers trunc, which drops the fractional part of its single argument and returns a
 * whole-number object rather than text; an empty or missing argument gives an empty string.
 */
package org.jeecg.modules.jmreport.desreport.express.function.math;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

/**
 * 截断取整的自定义函数
 */
public class TruncFormat extends AbstractFunction {
    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg) {
        // Text that is not a number makes the BigDecimal constructor below throw
        // NumberFormatException.
        String expr = ExpressUtil.getArgString(arg, env);
        if(OkConvertUtils.isEmpty(expr)){
            return AviatorRuntimeJavaType.valueOf("");
        }
        // toBigInteger drops the fraction toward zero, so -3.7 gives -3.
        return AviatorRuntimeJavaType.valueOf(new BigDecimal(expr).toBigInteger());
    }

    /**
     * Lets trunc() be called with no argument and return an empty string.
     */
    @Override
    public AviatorObject call(Map<String, Object> env) {
        return AviatorRuntimeJavaType.valueOf("");
    }

    /**
     * 截断取整
     * @return
     */
    @Override
    public String getName() {
        return "trunc";
    }
}
