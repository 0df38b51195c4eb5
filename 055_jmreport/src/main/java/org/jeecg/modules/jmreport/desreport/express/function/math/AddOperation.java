/*
 * Replaces Aviator's + operator. If both operand texts pass ExpressUtil.isNumeric, they are summed
 * exactly as BigDecimal; otherwise the two texts are concatenated. So 1.1 + 2.2 gives 3.3 with no
 * binary rounding, while "1" + "a" gives "1a".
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
 * 加法运算操作符
 */
public class AddOperation extends AbstractFunction {
    @Override
    public String getName() {
        return OperatorType.ADD.getToken();
    }

    /**
     * 核心方法，汇总运算： + 。
     */
    @Override
    public AviatorObject call(final Map<String, Object> env, final AviatorObject arg1, final AviatorObject arg2) {
        // 拿到两边数据
        String left = ExpressUtil.getArgString(arg1, env);
        String right = ExpressUtil.getArgString(arg2, env);

        // 判断是否是是数字
        boolean isNumber = ExpressUtil.isNumeric(left) && ExpressUtil.isNumeric(right);

        if (isNumber) {
            // 运算
            BigDecimal bd = new BigDecimal(left);
            bd = bd.add(new BigDecimal(right));
            return AviatorRuntimeJavaType.valueOf(bd);
        }

        // This also applies when only one side is non-numeric, so a number next to a label joins
        // as text rather than failing.
        return AviatorRuntimeJavaType.valueOf(left + right);
    }
}
