/*
 * Aviator function sum: adds each argument that is not on the ignore list and reads as a number,
 * treating percent strings as fractions. It returns the total as a plain string; non-numeric
 * values are skipped without error, and no contributing arguments give "0".
 */
package org.jeecg.modules.jmreport.desreport.express.function.base;

import com.googlecode.aviator.runtime.function.AbstractVariadicFunction;
import com.googlecode.aviator.runtime.type.AviatorJavaType;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;
import com.googlecode.aviator.runtime.type.AviatorType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

/**
 * @Description: exp表达式下的Sum函数
 */
@Slf4j
public class Sum extends AbstractVariadicFunction {
    @Override
    public String getName() {
        return "sum";
    }

    @Override
    public AviatorObject variadicCall(Map<String, Object> env, final AviatorObject... args) {

        BigDecimal decimal = new BigDecimal(0);
        //判断是不是百分数
        boolean isPercentNum = false;
        List ignoreCells = ExpressUtil.getIgnoreList(env);
        for (int i = 0; i < args.length; i++) {

            // Only cell-reference arguments (JavaType) carry a name that can match the
            // environment's ignore list.
            if (args[i].getAviatorType().equals(AviatorType.JavaType)) {
                Object cell = ((AviatorJavaType) args[i]).getName();
                if (ignoreCells != null && ignoreCells.indexOf(cell.toString()) >= 0) {
                    continue;
                }
            }
            Object argValue = args[i].getValue(env);
            if (!OkConvertUtils.isEmpty(argValue)) {
                String str = argValue.toString();
                BigDecimal current;
                // isPercentNum is set again for every non-empty value, so a percent flag never
                // carries over to the next argument.
                if(ExpressUtil.isPercent(str)){
                    str = str.replace("%","");
                    isPercentNum = true;
                }else{
                    isPercentNum = false;
                }

                if (ExpressUtil.isNumeric(str)) {
                    current = new BigDecimal(str);
                    if (isPercentNum){
                        // Dividing by 100 always has an exact decimal result, so divide needs no
                        // scale here; e.g. if isPercent accepts "50%", it becomes 50 and then 0.5,
                        // and together with "1.5" and "abc" the total is "2.0".
                        current = current.divide(new BigDecimal(100));
                    }
                    decimal = decimal.add(current);
                }
            }
        }
        return AviatorRuntimeJavaType.valueOf(decimal.toPlainString());
    }


}
