/*
 * Implements row(n), which returns the integer part of its argument, or an empty string when that
 * part is zero.
 */
package org.jeecg.modules.jmreport.desreport.express.function.base;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

/**
 * 行号函数 (自定义函数)
 *
*/
public class RowNum extends AbstractFunction {

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg) {
        Number num = FunctionUtils.getNumberValue(arg, env);
        // intValue truncates toward zero, so 2.7 gives 2 and 0.4 gives 0, which yields the empty
        // string; negative values pass through.
        int rowNum = num.intValue();
        if (rowNum == 0) {
            return AviatorRuntimeJavaType.valueOf("");
        }
        return AviatorRuntimeJavaType.valueOf(rowNum);
    }

	@Override
    public String getName() {
        return "row";
	}

}
