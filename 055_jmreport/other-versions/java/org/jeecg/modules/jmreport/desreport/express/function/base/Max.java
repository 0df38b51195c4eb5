/*
 * Registers an Aviator variadic function named max that parses each argument's string form as a
 * double. It returns the argument with the largest parsed value, after passing it through
 * ExpressUtils.convertNumber.
 */
package org.jeecg.modules.jmreport.desreport.express.function.base;

import com.googlecode.aviator.runtime.function.AbstractVariadicFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

import org.jeecg.modules.jmreport.desreport.express.ExpressUtils;

/**
 * 最大值
 */
public class Max extends AbstractVariadicFunction{
    @Override
    public String getName() {
        return "max";
    }

    @Override
    public AviatorObject variadicCall(Map<String, Object> env, AviatorObject... args) {
        double max = Double.NEGATIVE_INFINITY;
        int maxIndex = 0;
    	ExpressUtils.getIgnoredArgs(env);
        for(int i =0;i<args.length;i++){
        	String value = args[i].getValue(env).toString();
        	double tmp = Double.parseDouble(value);
        	// The comparison is strict, so among equal maxima the first one wins, e.g. (3, 5, 5)
        	// gives index 1.
        	if(max<tmp){
        		max = tmp;
        		maxIndex = i;
        	}
        }
        // The original argument value is returned, not the parsed double.
        return AviatorRuntimeJavaType.valueOf(ExpressUtils.convertNumber(args[maxIndex].getValue(env)));
    }
}
