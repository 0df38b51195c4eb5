/*
 * Implements the predicate "istime", returning true when the trimmed text passes
 * DateFormatUtil.checkFormat for the "HH:mm:ss" pattern and false otherwise.
 */
package org.jeecg.modules.jmreport.desreport.express.function.judge;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.desreport.util.DateFormatUtil;

public class IsTimeFormat extends AbstractFunction {

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
        String value = FunctionUtils.getStringValue(arg1,env);
        // Empty input returns false before the format check runs.
        if(oConvertUtils.isEmpty(value)){
            return AviatorRuntimeJavaType.valueOf(false);
        }


        String noSpaceValue = value.trim();

        // The length passed is that of the trimmed text, so the check measures the same string it
        // parses.
        boolean isTime = DateFormatUtil.checkFormat(noSpaceValue.length(), noSpaceValue,"HH:mm:ss");

        return AviatorRuntimeJavaType.valueOf(isTime);
    }


    @Override
    public String getName() {
        return "istime";
    }
}
