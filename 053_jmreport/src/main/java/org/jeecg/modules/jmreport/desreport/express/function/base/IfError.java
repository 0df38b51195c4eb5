/*
 * Aviator function iferror: takes the value of the first argument as expression text, runs it with
 * AviatorEvaluator against the same environment and returns the result; if that run throws, it
 * returns the value of the second argument instead.
 */
package org.jeecg.modules.jmreport.desreport.express.function.base;

import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

/**
 * @Description: IFERROR 函数
 */
public class IfError extends AbstractFunction {
    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2) {
        Object exp = arg1.getValue(env);
        Object result;
        try {
            result = AviatorEvaluator.execute(String.valueOf(exp), env);
            return AviatorRuntimeJavaType.valueOf(result);
        } catch (Exception e) {
            result = arg2.getValue(env);
            return AviatorRuntimeJavaType.valueOf(result);
        }
    }

    @Override
    public String getName() {
        return "iferror";
    }
}
