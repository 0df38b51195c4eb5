/*
 * Implements iferror(expr, fallback): the first argument's value is treated as expression text,
 * normalized and validated by ExpressUtil, then run by the shared evaluator against the same
 * environment. If any of these steps throws, the second argument's value is returned instead.
 */
package org.jeecg.modules.jmreport.desreport.express.function.base;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

/**
 * iferror 函数
 *
*/
public class IfError extends AbstractFunction {

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1,AviatorObject arg2) {
        Object exp = arg1.getValue(env);
        Object result;
        try {
            String subExp = String.valueOf(exp);
            subExp = ExpressUtil.normalizeExpression(subExp);
            ExpressUtil.validateExpression(subExp);
            result = ExpressUtil.evaluator.execute(subExp, env);
        } catch (Exception e) {
            // The fallback argument is read only on this failure path.
            result = arg2.getValue(env);
        }
        return AviatorRuntimeJavaType.valueOf(result);
    }

	@Override
    public String getName() {
        return "iferror";
	}

}
