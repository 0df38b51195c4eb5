/*
 * Aviator function average: adds the numeric values of its arguments and skips cells on the
 * environment's ignore list. It divides the total by an argument count that is reduced by the
 * ignore list's size and by the number of empty or non-numeric values, then rounds half-up to the
 * environment's scale, or to 9 when none is set.
 */
package org.jeecg.modules.jmreport.desreport.express.function.base;

import com.googlecode.aviator.runtime.function.AbstractVariadicFunction;
import com.googlecode.aviator.runtime.type.AviatorJavaType;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;
import com.googlecode.aviator.runtime.type.AviatorType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.springframework.util.CollectionUtils;

public class Avg extends AbstractVariadicFunction {
    @Override
    public String getName() {
        return "average";
    }

    @Override
    public AviatorObject variadicCall(Map<String, Object> env, final AviatorObject... args) {
        int len = args.length;
        int ignoreTime = 0;
        int nullTime = 0;
        // The ignore list and the scale both come from env through ExpressUtil; only
        // cell-reference arguments (JavaType) have a name that can be checked against the list.
        List ignoreCells = ExpressUtil.getIgnoreList(env);
        Integer decimalScale = ExpressUtil.getDecimalScale(env);
        BigDecimal decimal = new BigDecimal(0);
        for (int i = 0; i < len; i++) {
            if (args[i].getAviatorType().equals(AviatorType.JavaType)) {
                Object cell = ((AviatorJavaType) args[i]).getName();
                if (ignoreCells != null && ignoreCells.indexOf(cell.toString()) >= 0) {
                    continue;
                }
            }
            Object argValue = args[i].getValue(env);
            // Empty or non-numeric values are counted in nullTime, so they leave the divisor
            // instead of counting as zero.
            if (OkConvertUtils.isEmpty(argValue) || !(ExpressUtil.isNumeric(argValue.toString().trim()))) {
                nullTime++;
            } else {
                decimal = decimal.add(new BigDecimal(argValue.toString()));
            }
        }
        // When JM_EXP_ARG_SIZE is present in env, it replaces the literal argument count as the
        // base of the divisor.
        Object argSize = env.get("JM_EXP_ARG_SIZE");
        // A zero total returns 0 before any division is done, so input where every value is empty
        // also gives 0.
        if (decimal.compareTo(BigDecimal.ZERO) == 0) {
            return AviatorRuntimeJavaType.valueOf(0);
        }
        if (decimalScale == null) {
            decimalScale = 9;
        }
        int num = 0;
        if (OkConvertUtils.isNotEmpty(argSize)) {
            num = Integer.parseInt(argSize.toString());
        } else {
            num = len;
        }
        if (!CollectionUtils.isEmpty(ignoreCells)){
            num = num - ignoreCells.size();
        }
        // Example: args 2, 4 and an empty cell, with no ignore list and no JM_EXP_ARG_SIZE, give
        // total 6, num 3 and nullTime 1, so the divisor is 2 and the result is "3" once trailing
        // zeros are stripped.
        decimal = decimal.divide(new BigDecimal(num - ignoreTime - nullTime), decimalScale, BigDecimal.ROUND_HALF_UP);
        return AviatorRuntimeJavaType.valueOf(decimal.stripTrailingZeros().toPlainString());
    }
}
