/*
 * Registers vaild, which rounds its first argument to a count of significant digits taken from the
 * second argument, 2 by default, and returns plain text.
 */
package org.jeecg.modules.jmreport.desreport.express.function.math;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

/**
 * 有效数字的自定义函数
 */
public class VaildFormat extends AbstractFunction {
    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2) {
        String expr = ExpressUtil.getArgString(arg1, env);
        if(OkConvertUtils.isEmpty(expr)){
            return AviatorRuntimeJavaType.valueOf("");
        }
        BigDecimal b1 = new BigDecimal(expr);

        //保留数字个数
        String numStr =ExpressUtil.getArgString(arg2,env);
        if(OkConvertUtils.isEmpty(numStr)){
            numStr="2";
        }

        // MathContext counts digits from the first non-zero one, using HALF_UP: 123.456 with 2
        // gives 1.2E+2, which toPlainString prints as '120'. A count of 0 leaves the value
        // unrounded, and a negative count throws.
        return AviatorRuntimeJavaType.valueOf(b1.round(new MathContext(Integer.parseInt(numStr), RoundingMode.HALF_UP)).toPlainString());
    }


    /**
      * 有效数字
      * @return
      */
    @Override
    public String getName() {
        return "vaild";
    }
}
