/*
 * Implements the variadic expression function "cnmoney". It adds up every numeric argument,
 * optionally scales the sum by a unit named in the last argument, and passes the total as a string
 * to MoneyUtil.toCnMoney. For example, cnmoney(1.5, 2, "w") sums to 3.5, is multiplied by 10000 to
 * give 35000.0, and that string is converted. A sum left at exactly "0.0" yields an empty string.
 */
package org.jeecg.modules.jmreport.desreport.express.function.string;

import com.googlecode.aviator.runtime.function.AbstractVariadicFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.DateFormats;
import org.jeecg.modules.jmreport.desreport.util.MoneyUtil;

public class CnMoneyFormat extends AbstractVariadicFunction {

    /**
     * Maps each unit key accepted in the last argument to a power of ten from 10 up to 10^12; a
     * key not listed here leaves the sum unscaled.
     */
    public static final Map<String, Long> UNIT_MULTIPLIERS = new HashMap<String, Long>() {{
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
    public AviatorObject variadicCall(Map<String, Object> env, AviatorObject... args) {

        // Starting at scale one means a call with no numeric arguments still prints as "0.0",
        // which the check after the loop treats as nothing to format.
        BigDecimal result = new BigDecimal("0.0");
        Object lastArgument = "";
        int len = args.length;
        for (int i = 0; i < len; i++) {
            AviatorObject currentArg = args[i];
            Object argumentValue = currentArg.getValue(env);
            // Doubles, Longs and strings that DateFormats.isNumeric accepts each go through a
            // string into BigDecimal, so a Double such as 0.1 adds exactly as printed rather than
            // as its binary approximation.
            if(oConvertUtils.isNotEmpty(argumentValue)){
                if (argumentValue instanceof Double) {
                    argumentValue = new BigDecimal(String.valueOf(argumentValue)).toString();
                    result = result.add(new BigDecimal(String.valueOf(argumentValue)));
                } else if (argumentValue instanceof Long) {
                    argumentValue = new BigDecimal(String.valueOf(argumentValue)).toString();
                    result = result.add(new BigDecimal(String.valueOf(argumentValue)));
                } else if (argumentValue instanceof String && DateFormats.isNumeric(String.valueOf(argumentValue))) {
                    argumentValue = new BigDecimal(String.valueOf(argumentValue)).toString();
                    result = result.add(new BigDecimal(String.valueOf(argumentValue)));
                } else {
                    // A non-numeric argument counts only when it is last, where it is taken as the
                    // unit; non-numeric arguments elsewhere are dropped.
                    if (i == len - 1) {
                        //最后一个是单位
                        lastArgument = argumentValue;
                    }
                }
            }
        }
        if(oConvertUtils.isNotEmpty(lastArgument)){
            String source = lastArgument.toString().trim();
            Long unitNumber = UNIT_MULTIPLIERS.get(source);
            if (null != unitNumber) {
                BigDecimal bigDecimal = result.multiply(new BigDecimal(unitNumber));
                result = bigDecimal;
            }
        }
        String resultValue = result.toString();
        // Only the exact text "0.0" is treated as empty: 1 plus -1 gives "0.0" and returns "",
        // while a string argument "0.00" leaves "0.00" and is still converted.
        if (!"0.0".equals(resultValue)) {
            String moneyCn = MoneyUtil.toCnMoney(resultValue);
            return AviatorRuntimeJavaType.valueOf(moneyCn);
        } else {
            return AviatorRuntimeJavaType.valueOf("");
        }
    }


    @Override
    public String getName() {
        return "cnmoney";
    }

}
