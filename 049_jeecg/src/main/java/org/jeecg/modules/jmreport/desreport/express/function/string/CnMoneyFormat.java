/*
 * Registers cnmoney, which passes a numeric amount to ChineseAmountUtils.toChineseAmount. The
 * one-argument form converts the number as given. The two-argument form first multiplies it by a
 * power of ten, looked up in UNIT_MULTIPLIERS by a short unit key. Empty input, the exact text
 * '0.0' and a call with no argument all give an empty string.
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
import org.jeecg.modules.jmreport.desreport.util.ChineseAmountUtils;

/**
 * 金额转大写的自定义函数
 */
public class CnMoneyFormat extends AbstractFunction {
    /** 静态初始化单位倍数映射 */
    public static final Map<String, Long> UNIT_MULTIPLIERS = new HashMap<String, Long>() {{
        // Keys are matched exactly after trimming, so case matters; each value is ten to the power
        // of the unit's zero count, from 10 for 's' up to 10^12 for 'wy'.
        put("s", 10L);      // 十
        put("b", 100L);     // 百
        put("q", 1000L);    // 千
        put("w", 10000L);           // 万
        put("sw", 100000L);         // 十万
        put("bw", 1000000L);        // 百万
        put("qw", 10000000L);       // 千万
        put("y", 100000000L);       // 亿
        put("sy", 1000000000L);     // 十亿
        put("by", 10000000000L);    // 百亿
        put("qy", 100000000000L);   // 千亿
        put("wy", 1000000000000L);  // 万亿
    }};

    @Override
    public AviatorObject call(Map<String, Object> env) {
        return AviatorRuntimeJavaType.valueOf("");
    }

    /**
     * 默认格式化函数
     * @param env
     * @param arg
     * @return
     */
    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg) {
        String expr = ExpressUtil.getArgString(arg, env);
        // Only empty text and the literal '0.0' are turned away; '0' or '0.00' still go on to the
        // converter.
        if(OkConvertUtils.isEmpty(expr)){
            return AviatorRuntimeJavaType.valueOf("");
        }else if("0.0".equals(expr)){
            return AviatorRuntimeJavaType.valueOf("");
        }
        // toPlainString turns exponent forms like '1E+3' into '1000' before the converter sees
        // them.
        return AviatorRuntimeJavaType.valueOf(ChineseAmountUtils.toChineseAmount((new BigDecimal(expr).toPlainString())));

    }

    /**
     * 带单位的格式化函数
     * @param env
     * @param arg1 金额数字
     * @param arg2 金额单位
     * @return
     */
    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2) {
        String expr = ExpressUtil.getArgString(arg1, env);
        if(OkConvertUtils.isEmpty(expr)){
            return AviatorRuntimeJavaType.valueOf("");
        }else if("0.0".equals(expr)){
            return AviatorRuntimeJavaType.valueOf("");
        }

        BigDecimal amount = new BigDecimal(expr);
        //金额单位乘以对应的倍数
        String unit = ExpressUtil.getArgString(arg2, env);
        if (OkConvertUtils.isNotEmpty(unit)) {
            // An unknown key leaves the amount unscaled: 1.5 with 'w' becomes 15000.0, while with
            // 'x' it stays 1.5.
            Long multiplier = UNIT_MULTIPLIERS.get(unit.trim());
            if (null != multiplier) {
                amount = amount.multiply(new BigDecimal(multiplier.longValue()));
            }
        }
        return AviatorRuntimeJavaType.valueOf(ChineseAmountUtils.toChineseAmount((amount.toPlainString())));
    }

    @Override
    public String getName() {
        return "cnmoney";
    }
}
