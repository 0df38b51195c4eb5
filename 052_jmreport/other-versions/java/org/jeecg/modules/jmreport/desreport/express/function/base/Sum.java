/*
 * Implements the variadic report expression function sum, which adds every argument that reads as
 * a number and returns the total as a plain decimal string. Arguments that are variable references
 * named in the ignore list from the environment are left out, and empty values are skipped. Values
 * taken as percentages are divided by 100 before they are added.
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

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * sum函数：sum(value1, value2, ...)
 *
 */
public class Sum extends AbstractVariadicFunction {
    private static final Logger logger = LoggerFactory.getLogger(Sum.class);

    @Override
    public String getName() {
        return "sum";
    }

    @Override
    public AviatorObject variadicCall(Map<String, Object> env, AviatorObject... aviatorObjects) {
        // The running total is a BigDecimal so decimal cell values add without binary rounding;
        // with no usable argument it stays 0 and the function returns "0".
        BigDecimal decimal = new BigDecimal(0);
        boolean isPercentNum = false;
        //处理需要跳过的单元格列表（注入到环境变量中）
        List<String> ignoreCells = ExpressUtil.getIgnoreCells(env);
        //遍历所有输入值
        for (int i = 0; i < aviatorObjects.length; i++) {
            // Only variable references carry a cell name, so only they are checked against the
            // ignore list; literal arguments never go through this check.
            if (aviatorObjects[i].getAviatorType().equals(AviatorType.JavaType)) {
                Object cell = ((AviatorJavaType) aviatorObjects[i]).getName();
                //如果单元格位置在需要跳过的列表中，那么不参与所有计算（如果有参与的需求，就跳过这段代码就可以了）
                if (ignoreCells != null && ignoreCells.indexOf(cell.toString()) >= 0) {
                    continue;
                }
            }
            //获取值
            Object temp = aviatorObjects[i].getValue(env);
            if (OkConvertUtils.isEmpty(temp)) {
                continue;
            }
            //将类型stringify
            String str = temp.toString();
            //是否包含百分号？是的话作为百分比数值处理
            if (ExpressUtil.isPercentage(str)) {
                str = str.replace("%", "");
                isPercentNum = true;
            } else {
                // The flag is reset for each argument so that a percentage earlier in the list
                // does not scale later plain numbers.
                isPercentNum = false;
            }
            //判断是否为数字，是的话转换成BigDecimal类型
            if (ExpressUtil.isNumeric(str)) {
                BigDecimal current = new BigDecimal(str);
                // Strings that fail the numeric test are skipped without error; with "25%" taken
                // as a percentage, sum(10, "25%") adds 10 and 0.25 and gives "10.25".
                if(isPercentNum){
                    //除以100，作为百分比处理
                    current = current.divide(new BigDecimal(100));
                }
                decimal = decimal.add(current);
            }
        }
        // toPlainString avoids exponent notation, so a total of 1E+3 prints as "1000"; callers
        // receive text, not a number.
        return AviatorRuntimeJavaType.valueOf(decimal.toPlainString());
    }

}
