/*
 * Turns a number into Chinese money text for the "cnmoney" function by passing its plain-string
 * form to CnMoneyUtil.toChinese. The two-argument form first scales the number by a unit
 * abbreviation looked up in unitMultipliers. The zero-argument form, empty input and the exact
 * text "0.0" all give an empty string.
 */
package org.jeecg.modules.jmreport.desreport.express.function.string;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.util.CnMoneyUtil;

/**
 * @Description 人民币大写
 */
public class CnMoneyFormat extends AbstractFunction {
    // 单位缩写对应的倍数
    public static final Map<String, Long> unitMultipliers = new HashMap<String, Long>() {{
        // Each key maps to a power of ten, from 10 up to 10^12. Lookups use the trimmed argument
        // and are case-sensitive.
        put("s", 10L);
        put("b", 100L);
        put("q", 1000L);
        put("w", 10000L);
        put("sw", 100000L);
        put("bw", 1000000L);
        put("qw", 10000000L);
        put("y", 100000000L);
        put("sy", 1000000000L);
        put("by", 10000000000L);
        put("qy", 100000000000L);
        put("wy", 1000000000000L);
    }};

    @Override
    public AviatorObject call(Map<String, Object> env) {
        return AviatorRuntimeJavaType.valueOf("");
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg) {
        String str1 = ExpressUtil.getArgString(arg, env);
        if (OkConvertUtils.isEmpty(str1)) {
            return AviatorRuntimeJavaType.valueOf("");
        }
        // Only this exact text is caught, so "0" or "0.00" still go on to conversion.
        if ("0.0".equals(str1)) {
            return AviatorRuntimeJavaType.valueOf("");
        }
        BigDecimal bd = new BigDecimal(str1);
        // toPlainString keeps exponent notation out of the text: a value of 1E+5 is passed as
        // "100000".
        String result = CnMoneyUtil.toChinese(bd.toPlainString());
        return AviatorRuntimeJavaType.valueOf(result);
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2) {
        String str1 = ExpressUtil.getArgString(arg1, env);
        if (OkConvertUtils.isEmpty(str1)) {
            return AviatorRuntimeJavaType.valueOf("");
        }
        if ("0.0".equals(str1)) {
            return AviatorRuntimeJavaType.valueOf("");
        }
        BigDecimal bd = new BigDecimal(str1);
        String str2 = ExpressUtil.getArgString(arg2, env);
        if (OkConvertUtils.isNotEmpty(str2)) {
            // An unknown unit such as "x" leaves the value unscaled. With "w", 12.5 is multiplied
            // into 125000.0 before conversion.
            Long aLong = unitMultipliers.get(str2.trim());
            if (null != aLong) {
                bd = bd.multiply(new BigDecimal(aLong.longValue()));
            }
        }
        String result = CnMoneyUtil.toChinese(bd.toPlainString());
        return AviatorRuntimeJavaType.valueOf(result);
    }

    @Override
    public String getName() {
        return "cnmoney";
    }
}
