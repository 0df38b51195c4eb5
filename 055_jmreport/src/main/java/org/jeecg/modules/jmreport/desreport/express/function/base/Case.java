/*
 * Implements case(condition, a, b): the first argument is read as a boolean, and the value of the
 * second or the third argument is returned.
 */
package org.jeecg.modules.jmreport.desreport.express.function.base;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

/**
 * 根据表达式判断返回指定结果（自定义函数）
*/
public class Case extends AbstractFunction {

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1,AviatorObject arg2,AviatorObject arg3) {
        boolean booleanValue = FunctionUtils.getBooleanValue(arg1, env);
        // Both branch values are read before the condition is tested, so each one is evaluated no
        // matter which is returned.
        Object value1 = arg2.getValue(env);
        Object value2 = arg3.getValue(env);
        if(booleanValue){
            return AviatorRuntimeJavaType.valueOf(value1);
        }else{
            return AviatorRuntimeJavaType.valueOf(value2);
        }
    }

	@Override
    public String getName() {
        return "case";
	}

}
