/*
 * Aviator function countnz: counts each argument that the environment's ignore list does not skip
 * and whose value is empty, is the string nil, or is a string that does not fully match
 * RegexPatterns.NEGATIVE_ZERO.
 */
package org.jeecg.modules.jmreport.desreport.express.function.base;

import com.googlecode.aviator.runtime.function.AbstractVariadicFunction;
import com.googlecode.aviator.runtime.type.AviatorJavaType;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;
import com.googlecode.aviator.runtime.type.AviatorType;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.util.RegexPatterns;

/**
 * @Description: 计数非0
 */
public class CountNoZero extends AbstractVariadicFunction {
    @Override
    public AviatorObject variadicCall(Map<String, Object> env, final AviatorObject... args) {
        int noZeroLength = 0;
        List ignoreCells = ExpressUtil.getIgnoreList(env);
        for (int i = 0; i < args.length; i++) {
            // Only cell-reference arguments (JavaType) carry a name that can be checked against
            // the ignore list; literal arguments are never skipped.
            if (args[i].getAviatorType().equals(AviatorType.JavaType)) {
                Object cell = ((AviatorJavaType) args[i]).getName();
                if (ignoreCells != null && ignoreCells.contains(cell.toString())) {
                    continue;
                }
            }
            Object argValue = args[i].getValue(env);
            // Empty and "nil" values are counted here and never reach the pattern check below.
            if (!OkConvertUtils.isNotEmpty(argValue) || "nil".equals(argValue)) {
                noZeroLength++;
                continue;
            }
            // matches() requires the whole string to fit the pattern, so a value that merely
            // contains such text is still counted.
            Matcher matcher = RegexPatterns.NEGATIVE_ZERO.matcher(argValue.toString());
            if (!(matcher.matches())) {
                noZeroLength++;
            }
        }
        return AviatorRuntimeJavaType.valueOf(noZeroLength);
    }

    @Override
    public String getName() {
        return "countnz";
    }
}
