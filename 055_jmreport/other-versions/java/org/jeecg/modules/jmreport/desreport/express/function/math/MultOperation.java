/*
 * Replaces Aviator's * operator: numeric operand texts are multiplied as BigDecimal, passed
 * through ExpressUtil.normalizeDecimal and returned as a BigDecimal value. If either side is
 * non-numeric, the result is the string NAN.
 */
package org.jeecg.modules.jmreport.desreport.express.function.math;

import com.googlecode.aviator.lexer.token.OperatorType;
import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.util.Map;

import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

/**
 * 乘法运算操作符
 */
public class MultOperation extends AbstractFunction {
    @Override
    public String getName() {
        return OperatorType.MULT.getToken();
    }

    /**
     * 核心方法，汇总运算： * 。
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
            // BigDecimal multiplication is exact and the product's scale is the sum of both
            // scales, so 1.5 × 0.20 gives 0.300 before normalizing.
            bd = bd.multiply(new BigDecimal(str2));
            bd = ExpressUtil.normalizeDecimal(bd);
            return AviatorRuntimeJavaType.valueOf(bd);
        }

        return AviatorRuntimeJavaType.valueOf("NAN");
    }
}
