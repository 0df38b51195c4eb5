/*
 * Adds up its arguments as a BigDecimal under the name sum, skipping ignored cell references,
 * empty values and text that ExpressUtil does not accept as numeric. Percent text loses its % sign
 * and is divided by 100 before it is added, so 10, 12.5% and abc give 10.125.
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
 * 自定义求和
 *
 */
@Slf4j
public class Sum extends AbstractVariadicFunction {

    @Override
    public String getName() {
        return "sum";
    }

    @Override
    public AviatorObject variadicCall(Map<String, Object> env, AviatorObject... args) {
        BigDecimal decimal = new BigDecimal(0);
        boolean isPercentNum = false;
        List ignoreCells = ExpressUtil.getIgnoreCells(env);
        for (int i = 0; i < args.length; i++) {
            // 跳过需忽略的单元格
            if (args[i].getAviatorType().equals(AviatorType.JavaType)) {
                Object cell = ((AviatorJavaType) args[i]).getName();
                // Only a plain variable reference carries a cell name that can be checked against
                // the list.
                if (ignoreCells != null && ignoreCells.indexOf(cell.toString()) >= 0) {
                    continue;
                }
            }
            Object temp = args[i].getValue(env);
            if(OkConvertUtils.isEmpty(temp)){
                continue;
            }
            String str = temp.toString();
            // 百分数识别相加
            if(ExpressUtil.isPercent(str)){
                // 将百分数转换为小数与decimal相加
                str = str.replace("%", "");
                // The flag is reset for every argument, so one percent value never scales the next
                // one.
                isPercentNum = true;
            }else{
                isPercentNum = false;
            }
            if(ExpressUtil.isNumeric(str)){
                BigDecimal current =  new BigDecimal(str);
                if(isPercentNum){
                    // 转为小数
                    current = current.divide(new BigDecimal(100));
                }
                decimal = decimal.add(current);
            }
        }
        return AviatorRuntimeJavaType.valueOf(decimal);
    }

}
