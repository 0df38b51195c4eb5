/*
 * Rounds one numeric argument to an integer-valued BigDecimal, using the RoundingMode and function
 * name given at construction, so one class can serve under different names and modes. A Double or
 * Float that is NaN or infinite is returned as an AviatorDouble, since BigDecimal cannot hold it.
 * Any other number is converted through its toString into a BigDecimal.
 */
package org.jeecg.modules.jmreport.desreport.express.function.math;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorDecimal;
import com.googlecode.aviator.runtime.type.AviatorDouble;
import com.googlecode.aviator.runtime.type.AviatorObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

/**
 * 以 BigDecimal 按指定舍入方式取整，NaN 与无穷大原样返回
 */
public class MathRoundToInteger extends AbstractFunction {
    private final String functionName;
    private final RoundingMode roundingMode;

    public MathRoundToInteger(String functionName, RoundingMode roundingMode) {
        this.functionName = functionName;
        this.roundingMode = roundingMode;
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
        Number number = FunctionUtils.getNumberValue(arg1, env);
        if ((number instanceof Double || number instanceof Float) &&
            (Double.isNaN(number.doubleValue()) || Double.isInfinite(number.doubleValue()))) {
            return AviatorDouble.valueOf(number.doubleValue());
        }

        BigDecimal value = number instanceof BigDecimal ? (BigDecimal) number : new BigDecimal(number.toString());
        // For example 2.5 gives 3 under HALF_UP and 2 under HALF_EVEN or DOWN, while -2.5 under
        // FLOOR gives -3.
        return AviatorDecimal.valueOf(value.setScale(0, roundingMode));
    }

    @Override
    public String getName() {
        return functionName;
    }
}
