/*
 * Aviator function min: parses each argument that is non-empty and not on the ignore list as a
 * BigDecimal and keeps the smallest. It returns that value as a plain string, or an empty string
 * when no argument contributes.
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

/**
 * @Description: exp表达式下的min函数
 */
public class Min extends AbstractVariadicFunction {
    @Override
    public String getName() {
        return "min";
    }

    @Override
    public AviatorObject variadicCall(Map<String, Object> env, final AviatorObject... args) {
        BigDecimal result = null;
        BigDecimal value = null;
        List ignoreCells = ExpressUtil.getIgnoreList(env);
        for (int i = 0; i < args.length; i++) {
            // Only cell-reference arguments (JavaType) have a name that can match the
            // environment's ignore list.
            if (args[i].getAviatorType().equals(AviatorType.JavaType)) {
                Object cell = ((AviatorJavaType) args[i]).getName();
                if (ignoreCells != null && ignoreCells.indexOf(cell.toString()) >= 0) {
                    continue;
                }
            }
            Object argValue = args[i].getValue(env);
            if (!OkConvertUtils.isEmpty(argValue)) {
                // A non-empty value that is not numeric makes the BigDecimal constructor throw
                // NumberFormatException, which ends the call.
                value = new BigDecimal(argValue.toString());
                if (result == null) {
                    result = value;
                } else {
                    // compareTo ignores scale, so 5.0 and 5.00 tie and the value seen earlier is
                    // kept.
                    if (result.compareTo(value) > 0) {
                        result = value;
                    }
                }
            }
        }
        if (result == null) {
            return AviatorRuntimeJavaType.valueOf("");
        }
        // toPlainString avoids exponent notation; e.g. arguments "3", "" and "10" give "3".
        return AviatorRuntimeJavaType.valueOf(result.toPlainString());
    }
}
