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
import org.springframework.util.CollectionUtils;

/**
 * 求平均数
 *
*/
public class Avg extends AbstractVariadicFunction {

    @Override
    public String getName() {
        return "average";
    }

    /**
     * Averages the numeric arguments. Ignored cells are skipped, and empty or non-numeric values
     * are left out of both the sum and the divisor.
     */
    @Override
    public AviatorObject variadicCall(Map<String, Object> env, AviatorObject... args) {
        int len = args.length;
        int ignoreTime = 0;
        int nullTime = 0;
        List ignoreCells = ExpressUtil.getIgnoreCells(env);
        Integer decimalScale = ExpressUtil.getDecimalScale(env);
        BigDecimal decimal = new BigDecimal(0);
        for (int i = 0; i < len; i++) {
            // 跳过需忽略的单元格
            if (args[i].getAviatorType().equals(AviatorType.JavaType)) {
                Object cell = ((AviatorJavaType) args[i]).getName();
                if (ignoreCells != null && ignoreCells.indexOf(cell.toString()) >= 0) {
                    continue;
                }
            }
            Object temp = args[i].getValue(env);
            if (OkConvertUtils.isEmpty(temp) || !ExpressUtil.isNumeric(temp.toString().trim())) {
                nullTime++;
                continue;
            }
            decimal = decimal.add(new BigDecimal(temp.toString()));
        }
        Object argSize = env.get("JM_EXP_ARG_SIZE");
        // A zero sum returns 0 at once. This also covers every value being empty, where the
        // divisor would be zero.
        if (decimal.compareTo(BigDecimal.ZERO) == 0) {
            return AviatorRuntimeJavaType.valueOf(0);
        }
        // 默认保留小数点后9位
        if (decimalScale == null) {
            decimalScale = 9;
        }
        int num = 0;
        if (OkConvertUtils.isNotEmpty(argSize)) {
            num = Integer.parseInt(argSize.toString());
        } else {
            num = len;
        }
        // The divisor is reduced by the full size of the ignore list.
        if (!CollectionUtils.isEmpty(ignoreCells)) {
            num = num - ignoreCells.size();
        }
        // Example: 5 arguments, a one-entry ignore list and one empty value give sum / 3. Rounding
        // mode 4 is HALF_UP at decimalScale places.
        decimal = decimal.divide(new BigDecimal(num - ignoreTime - nullTime), decimalScale.intValue(), 4);
        return AviatorRuntimeJavaType.valueOf(ExpressUtil.convertDecimal(decimal));
    }

}
