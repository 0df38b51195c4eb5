/*
 * Implements year(date): the argument is parsed with ExpressUtil's date-time format when longer
 * than 10 characters and with its date format otherwise. It is then formatted as yyyy and returned
 * as an int when that text parses as one. A parse failure leaves the input text in place, so a bad
 * value comes back as the original string unless it happens to be all digits.
 */
package org.jeecg.modules.jmreport.desreport.express.function.date;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

/**
 * 获取日期中的年
 */
public class YearFormat extends AbstractFunction {
    /** 函数名 */
	public String getName(){
		return "year";
	}


	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
		String dateText = FunctionUtils.getStringValue(arg1, env);
		if(OkConvertUtils.isEmpty(dateText)){
			return AviatorRuntimeJavaType.valueOf(dateText);
		}
		SimpleDateFormat sdf1 = ExpressUtil.getDatetimeFormat();
		SimpleDateFormat sdf2 = ExpressUtil.getDateFormat();
		SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy");
		Date date = null;
		String result = dateText;
		try {
			if(dateText.length()>10){
				date = sdf1.parse(dateText);
			}else{
				date = sdf2.parse(dateText);
			}
			result = sdf3.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
        // Empty input has already returned, so this conversion only sees a formatted year or the
        // kept input text.
        try {
            return AviatorRuntimeJavaType.valueOf(Integer.parseInt(result));
        } catch (NumberFormatException e) {
            return AviatorRuntimeJavaType.valueOf(result);
        }
	}

	@Override
	public AviatorObject call(Map<String, Object> env) {
		return AviatorRuntimeJavaType.valueOf("");
	}

}
