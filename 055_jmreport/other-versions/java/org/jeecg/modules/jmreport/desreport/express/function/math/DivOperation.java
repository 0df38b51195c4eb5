/*
 * Replaces Aviator's / operator. When both operands' text passes ExpressUtil.isNumeric, they are
 * divided as BigDecimal and the result goes through ExpressUtil.normalizeDecimal; otherwise the
 * result is the string NAN. A zero divisor gives 0, unless the environment carries the
 * __jm_iferror__ key, in which case an ArithmeticException is thrown instead.
 */
package org.jeecg.modules.jmreport.desreport.express.function.math;

import com.googlecode.aviator.lexer.token.OperatorType;
import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

/**
 * 除法运算操作符
 */
public class DivOperation extends AbstractFunction {
    @Override
    public String getName() {
        return OperatorType.DIV.getToken();
    }

    /**
     * 核心方法，汇总运算： / 。
     */
    public AviatorObject call(final Map<String, Object> env, final AviatorObject arg1, final AviatorObject arg2) {
        // 拿到两边数据
        String str1 = ExpressUtil.getArgString(arg1, env);
        String str2 = ExpressUtil.getArgString(arg2, env);

        // 判断是否是是数字
        boolean isNumber = ExpressUtil.isNumeric(str1) && ExpressUtil.isNumeric(str2);

        if (isNumber) {
            // 运算
            BigDecimal bd = new BigDecimal(str1);
            BigDecimal dividend = new BigDecimal(str2);
            // compareTo is used instead of equals, so zero at any scale, such as 0.00, counts as a
            // zero divisor.
            if (BigDecimal.ZERO.compareTo(dividend) == 0) {
                // Inside IFERROR evaluation, signal the error instead of returning 0.
                if (env != null && env.containsKey("__jm_iferror__")) {
                    throw new ArithmeticException("Division by zero");
                }
                return AviatorRuntimeJavaType.valueOf(0);
            }
            // DECIMAL128 limits the quotient to 34 significant digits,
            // so repeating quotients (10/3) do not throw.
            bd = bd.divide(dividend, MathContext.DECIMAL128);
            return AviatorRuntimeJavaType.valueOf(ExpressUtil.normalizeDecimal(bd));
        }

        return AviatorRuntimeJavaType.valueOf("NAN");
    }
}
