/*
 * Registers floor, which cuts its first argument toward zero to the decimal places given by the
 * second and returns plain text.
 */
package org.jeecg.modules.jmreport.desreport.express.function.math;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

/**
 * 向下取值的自定义函数
 */
public class FloorFormat extends AbstractFunction{

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2) {
        String expr = ExpressUtil.getArgString(arg1, env);
        if(OkConvertUtils.isEmpty(expr)){
            return AviatorRuntimeJavaType.valueOf("");
        }
        BigDecimal b1 = new BigDecimal(expr);
        // Any zero, such as '0.00', short-circuits to the integer 0 rather than a string.
        if(b1.compareTo(new BigDecimal(0))==0){
            return AviatorRuntimeJavaType.valueOf(0);
        }
        //保留小数位数
        String numStr =ExpressUtil.getArgString(arg2,env);
        // With no place count the result is a whole number; a negative count cuts left of the
        // point, so 1234 with -2 gives '1200'.
        int num = 0;
        if(OkConvertUtils.isNotEmpty(numStr)){
            num = Integer.parseInt(numStr);
        }
        // RoundingMode.DOWN works on magnitude: 1.29 with 1 place gives '1.2', and -1.29 gives
        // '-1.2'.
        return AviatorRuntimeJavaType.valueOf(b1.setScale(num, RoundingMode.DOWN).toPlainString());
    }


    /**
     * 向下取值
     * @return
     */
    @Override
    public String getName() {
        return "floor";
    }
}
