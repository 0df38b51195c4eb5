/*
 * Replaces Aviator's comparison operators, with one instance per OperatorType and getName
 * returning that operator's token. Each call first tries compareNumbers, which compares
 * numerically when exactly one operand is a Number and the other a numeric string. Otherwise EQ
 * and NEQ fall back to Aviator's compareEq, and the ordering operators fall back to compare. The
 * resulting sign is then mapped to a boolean for the operator held by the instance.
 */
package org.jeecg.modules.jmreport.desreport.express.function.math;

import com.googlecode.aviator.lexer.token.OperatorType;
import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorBoolean;
import com.googlecode.aviator.runtime.type.AviatorObject;

import java.math.BigDecimal;
import java.util.Map;

import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

/**
 * 比较运算
 */
public class CompareOperation extends AbstractFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Set once at construction; it decides both the registered token and which test the switch
     * applies to the comparison result.
     */
    private final OperatorType operator;

    public CompareOperation(final OperatorType operator) {
        this.operator = operator;
    }

    @Override
    public String getName() {
        return this.operator.getToken();
    }

    @Override
    public AviatorObject call(final Map<String, Object> env, final AviatorObject arg1, final AviatorObject arg2) {
        // Number vs numeric string: compare numerically so 2300 == "2300"
        final Object obj1 = arg1.getValue(env);
        final Object obj2 = arg2.getValue(env);
        final Integer numericCompare = compareNumbers(obj1, obj2);
        // Numeric comparison takes precedence when valid; EQ/NEQ otherwise use compareEq
        final int result;
        if (numericCompare != null) {
            result = numericCompare;
        } else if (this.operator == OperatorType.EQ || this.operator == OperatorType.NEQ) {
            result = arg1.compareEq(arg2, env);
        } else {
            result = arg1.compare(arg2, env);
        }
        switch (this.operator) {
            case EQ:
                return AviatorBoolean.valueOf(result == 0);
            case NEQ:
                return AviatorBoolean.valueOf(result != 0);
            case LT:
                return AviatorBoolean.valueOf(result < 0);
            case LE:
                return AviatorBoolean.valueOf(result <= 0);
            case GT:
                return AviatorBoolean.valueOf(result > 0);
            // GE shares the default branch, so any operator outside the five listed cases is
            // evaluated as greater-or-equal.
            case GE:
            default:
                return AviatorBoolean.valueOf(result >= 0);
        }
    }

    /**
     * When exactly one side is a Number and the other is a numeric string, compare numerically.
     * Returns -1, 0, or 1 when comparable; null otherwise (use default compare).
     */
    private static Integer compareNumbers(final Object obj1, final Object obj2) {
        final boolean n1 = obj1 instanceof Number;
        final boolean n2 = obj2 instanceof Number;
        // Both numbers, or both non-numbers, return null here, leaving such pairs to Aviator's own
        // comparison.
        if (n1 == n2) {
            return null;
        }
        final Object other = n1 ? obj2 : obj1;
        if (!(other instanceof String) || !ExpressUtil.isNumeric(((String) other).trim())) {
            return null;
        }
        try {
            // The Number side goes through ExpressUtil.toPlainNumberString and the string side is
            // trimmed. compareTo ignores scale, so 2300 against " 2300.0 " gives 0.
            final BigDecimal left = new BigDecimal(n1 ? ExpressUtil.toPlainNumberString(obj1)
                : ((String) obj1).trim());
            final BigDecimal right = new BigDecimal(n2 ? ExpressUtil.toPlainNumberString(obj2)
                : ((String) obj2).trim());
            return left.compareTo(right);
        } catch (final NumberFormatException e) {
            return null;
        }
    }

}
