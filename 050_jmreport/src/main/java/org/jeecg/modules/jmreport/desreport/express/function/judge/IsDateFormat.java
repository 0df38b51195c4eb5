/*
 * Implements the one-argument predicate "isdate". It trims the text and returns true when
 * DateFormatUtil.checkFormat accepts it either as a date-time in "yyyy-MM-dd HH:mm:ss" or as a
 * date in "yyyy-MM-dd", and false otherwise.
 */
package org.jeecg.modules.jmreport.desreport.express.function.judge;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.desreport.util.DateFormatUtil;

public class IsDateFormat extends AbstractFunction {

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
        String value = FunctionUtils.getStringValue(arg1,env);
        // Empty input is reported as not a date without calling either format check.
        if(oConvertUtils.isEmpty(value)){
            return AviatorRuntimeJavaType.valueOf(false);
        }

        String noSpaceValue = value.trim();
        int valueLength = noSpaceValue.length();

        // Both checks run on the same trimmed text and length, and either one passing is enough.
        boolean isDateTime = DateFormatUtil.checkFormat(noSpaceValue.length(),noSpaceValue,"yyyy-MM-dd HH:mm:ss");
        boolean isDate = DateFormatUtil.checkFormat(valueLength, noSpaceValue,"yyyy-MM-dd");

        if(isDateTime || isDate){
            return AviatorRuntimeJavaType.valueOf(true);
        }

        return AviatorRuntimeJavaType.valueOf(false);
    }


    @Override
    public String getName() {
        return "isdate";
    }
}
