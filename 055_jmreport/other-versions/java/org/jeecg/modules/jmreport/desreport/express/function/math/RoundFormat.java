/*
 * Implements round(value, decimals): the value is set to the given number of decimal places with
 * ROUND_HALF_UP, where ties move away from zero, and returned as a plain string. An empty second
 * argument means 0 places.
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
 * 四舍五入 ROUND(value,decimals)
 * 见  ROUND(-1.5)  = -2
 */
public class RoundFormat  extends AbstractFunction {
	/** 函数名 */
	public String getName(){
		return "round";
	}

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1,AviatorObject arg2) {
		String str1 = ExpressUtil.getArgString(arg1, env);
		if(OkConvertUtils.isEmpty(str1)){
			 return AviatorRuntimeJavaType.valueOf("");
		}
		BigDecimal bd = new BigDecimal(str1);
		if(bd.compareTo(new BigDecimal(0))==0){
					return AviatorRuntimeJavaType.valueOf(0);
		}
		String str2 = ExpressUtil.getArgString(arg2, env);
		// 小数位数
		int scale = 0;
		if(OkConvertUtils.isNotEmpty(str2)){
			// The decimals text must parse as an int; a value such as "2.0" makes Integer.parseInt
			// throw NumberFormatException.
			scale = Integer.parseInt(str2);
		}
		//java.math.BigDecimal.ROUND_HALF_UP    四舍五入
		bd = bd.setScale(scale, BigDecimal.ROUND_HALF_UP);
		return AviatorRuntimeJavaType.valueOf(bd.toPlainString());
    }
}
