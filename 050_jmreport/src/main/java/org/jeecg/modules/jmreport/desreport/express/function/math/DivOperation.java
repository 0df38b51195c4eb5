/*
 * Handles the expression engine's "/" operator so that whole-number and Java-object operands are
 * divided in double arithmetic.
 */
package org.jeecg.modules.jmreport.desreport.express.function.math;

import com.googlecode.aviator.lexer.token.OperatorType;
import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorDouble;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorType;

import java.util.Map;

public class DivOperation extends AbstractFunction {

    public DivOperation() {
    }

    @Override
    public String getName() {
        // The name is the division operator's own token rather than a word.
        return OperatorType.DIV.getToken();
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2) {
        // When both sides are Long or JavaType, 7/2 yields 3.5 instead of a whole-number quotient,
        // and dividing by zero gives Infinity or NaN. Other types fall back to the operand's own
        // div.
        if ((arg1.getAviatorType() == AviatorType.Long || arg1.getAviatorType() == AviatorType.JavaType)
                && (arg2.getAviatorType() == AviatorType.Long || arg2.getAviatorType() == AviatorType.JavaType)) {
            return AviatorDouble.valueOf(FunctionUtils.getNumberValue(arg1, env).doubleValue()/ FunctionUtils.getNumberValue(arg2, env).doubleValue());
        }
        return arg1.div(arg2,env);
    }
}
