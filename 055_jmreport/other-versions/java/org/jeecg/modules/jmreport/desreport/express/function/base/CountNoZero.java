/*
 * Registers an Aviator function under the name countnz that counts its arguments but skips two
 * kinds: cell references on the environment's ignore list, and values that match the zero pattern.
 * Each argument is checked against the ignore list before its value is read, and the count is
 * returned as a Java int.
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
 * 统计非零的单元格数目 (自定义函数)
 *
*/
public class CountNoZero extends AbstractVariadicFunction {
    @Override
    public AviatorObject variadicCall(Map<String, Object> env, AviatorObject... args) {
        int noZeroLength = 0;
        // The list is looked up once per call, and a null list means no cell is ignored.
        List ignoreCells = ExpressUtil.getIgnoreCells(env);
        for (int i = 0; i < args.length; i++) {
            // 跳过需忽略的单元格
            if (args[i].getAviatorType().equals(AviatorType.JavaType)) {
                Object cell = ((AviatorJavaType) args[i]).getName();
                if (ignoreCells != null && ignoreCells.contains(cell.toString())) {
                    continue;
                }
            }
            Object temp = args[i].getValue(env);
            // An argument goes uncounted only when it is ignored, or when it holds non-empty text
            // other than nil that fully matches ZERO_PATTERN; every other argument adds one,
            // including empty ones.
            if(OkConvertUtils.isNotEmpty(temp) && !"nil".equals(temp)){
                // 零值不计数
                Matcher matcher = RegexPatterns.ZERO_PATTERN.matcher(temp.toString());
                if(matcher.matches()){
                    continue;
                }
            }
            noZeroLength++;
        }
        return AviatorRuntimeJavaType.valueOf(noZeroLength);
    }

    @Override
    public String getName() {
        return "countnz";
    }

}
