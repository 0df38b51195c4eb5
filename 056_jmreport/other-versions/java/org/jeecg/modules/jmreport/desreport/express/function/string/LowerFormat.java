/*
 * Aviator function "lower" that lowercases text. A value whose string form passes
 * ExpressUtil.isNumber is returned as the original object, a non-empty string is lowercased, and
 * any other input becomes an empty string.
 */
package org.jeecg.modules.jmreport.desreport.express.function.string;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

/**
 * 把字符变为小写
 * 
 *
 */
public class LowerFormat extends AbstractFunction {

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg) {
    	Object value = arg.getValue(env);
		// Checking the raw value first keeps a number as a number instead of turning it into text.
		if(ExpressUtil.isNumber(String.valueOf(value))){
			return AviatorRuntimeJavaType.valueOf(value);
		}
        String s = FunctionUtils.getStringValue(arg, env);
        if(OkConvertUtils.isNotEmpty(s)){
        	return AviatorRuntimeJavaType.valueOf(s.toLowerCase());
        }
        return AviatorRuntimeJavaType.valueOf("");
    }
    
    /**
     * With no argument the result is an empty string, matching the result for empty input.
     */
    @Override
	public AviatorObject call(Map<String, Object> env) {
		return AviatorRuntimeJavaType.valueOf("");
	}

    @Override
    public String getName() {
        return "lower";
    }

}
