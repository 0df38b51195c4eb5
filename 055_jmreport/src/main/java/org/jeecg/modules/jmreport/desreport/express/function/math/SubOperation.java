/*
 * Subtracts two values with BigDecimal when both read as numbers, and otherwise returns the string
 * "NAN". Its name is Aviator's SUB operator token.
 */
package org.jeecg.modules.jmreport.desreport.express.function.math;

import com.googlecode.aviator.lexer.token.OperatorType;
import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.util.Map;

import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

public class SubOperation extends AbstractFunction {

    @Override
    public String getName() {
        return OperatorType.SUB.getToken();
    }

    @Override
    public AviatorObject call(final Map<String, Object> env, final AviatorObject arg1, final AviatorObject arg2) {
        String left = ExpressUtil.getArgString(arg1, env);
        String right = ExpressUtil.getArgString(arg2, env);
        //是否都是数字
        boolean isNumber = ExpressUtil.isNumeric(left) && ExpressUtil.isNumeric(right);
        if (isNumber){
            // BigDecimal keeps decimal results exact: "0.3" minus "0.1" gives 0.2 rather than a
            // binary floating-point approximation.
            BigDecimal bd = new BigDecimal(left);
            bd = bd.subtract(new BigDecimal(right));
            return AviatorRuntimeJavaType.valueOf(bd);
        }
        return AviatorRuntimeJavaType.valueOf("NAN");
    }
}
