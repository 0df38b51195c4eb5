/*
 * Implements undef(name), which deletes a variable from the evaluation environment and returns its
 * former value, wrapped by FunctionUtils.wrapReturn.
 */
package org.jeecg.modules.jmreport.desreport.express.function.base;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorJavaType;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorType;

import java.util.Map;

/**
 * 清空环境变量（自定义函数）
*/
public class Undef extends AbstractFunction {

	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject name) {
		// Only a bare variable reference carries a name, so a literal or computed argument is
		// rejected with IllegalArgumentException.
		if (name.getAviatorType() != AviatorType.JavaType) {
			throw new IllegalArgumentException("Invalid argument type for undef: " + String.valueOf(name.getAviatorType()));
		}
		return FunctionUtils.wrapReturn(env.remove(((AviatorJavaType)name).getName()));
	}

	@Override
    public String getName() {
        return "undef";
	}

}
