/*
 * Registers an Aviator variadic function named min that parses each argument's string form as a
 * double. It returns the argument with the smallest parsed value, after passing it through
 * ExpressUtils.convertNumber.
 */
package org.jeecg.modules.jmreport.desreport.express.function.base;

import com.googlecode.aviator.runtime.function.AbstractVariadicFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

import org.jeecg.modules.jmreport.desreport.express.ExpressUtils;

/**
 * 最小值
 */
public class Min extends AbstractVariadicFunction{
    @Override
    public String getName() {
        return "min";
    }

    @Override
    public AviatorObject variadicCall(Map<String, Object> env, AviatorObject... args) {
    	int minIndex = 0;
        Double min = null;
        for(int i =0;i<args.length;i++){
        	String value = args[i].getValue(env).toString();
        	double tmp = Double.parseDouble(value);
        	// The first argument seeds min at index 0, and later ones replace it only when
        	// strictly smaller, so (4, 2, 2) gives index 1.
        	if(min==null){
        		min = tmp;
        	}else{
        		if(min > tmp){
        			min = tmp;
        			minIndex = i;
        		}
        	}
        }
        return AviatorRuntimeJavaType.valueOf(ExpressUtils.convertNumber(args[minIndex].getValue(env)));
    }
}
