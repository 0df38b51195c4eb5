/*
 * Implements floor(value, decimals): the value is cut to the given number of decimal places with
 * ROUND_DOWN, which moves toward zero, and returned as a plain string. An empty second argument
 * means 0 places. So 1.29 with 1 decimal gives 1.2, and -1.29 gives -1.2.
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
 * 向下取数
 */
public class FloorFormat  extends AbstractFunction {
    /** 函数名 */
	public String getName(){
		return "floor";
	}

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1,AviatorObject arg2) {
		String str1 = ExpressUtil.getArgString(arg1, env);
		if(OkConvertUtils.isEmpty(str1)){
			  return AviatorRuntimeJavaType.valueOf("");
		}
		BigDecimal bd = new BigDecimal(str1);
		if(bd.compareTo(new BigDecimal(0))==0){
			  // Zero returns the integer 0 rather than a string and skips the scale argument
			  // entirely.
			  return AviatorRuntimeJavaType.valueOf(0);
		}
		// 小数位数
		String str2 = ExpressUtil.getArgString(arg2, env);

		int scale = 0;
		if(OkConvertUtils.isNotEmpty(str2)){
			scale = Integer.parseInt(str2);
		}
		bd = bd.setScale(scale, BigDecimal.ROUND_DOWN);
		return AviatorRuntimeJavaType.valueOf(bd.toPlainString());
    }
}
