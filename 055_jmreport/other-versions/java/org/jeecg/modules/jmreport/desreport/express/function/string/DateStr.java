/*
 * Formats a date value with the pattern given as the second argument, for the "date_str" function.
 * Numeric input is treated as an epoch timestamp: it is padded to 13 digits and formatted through
 * NumberFormatUtil. Other text is parsed with ExpressUtil's datetime or date format, or with a
 * 'T'-separated pattern as a fallback, and then re-formatted with SimpleDateFormat. When either
 * argument is empty, or every parse fails, the first argument is returned unchanged.
 */
package org.jeecg.modules.jmreport.desreport.express.function.string;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.NumberFormatUtil;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

/**
* @Description 日期格式化
*/
@Slf4j
public class DateStr extends AbstractFunction {

	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2) {
		Object dateValue1 = arg1.getValue(env);
		Object dateValue2 = arg2.getValue(env);
		if(OkConvertUtils.isNotEmpty(dateValue1) && OkConvertUtils.isNotEmpty(dateValue2)){
			String stringValue = dateValue1.toString();
			StringBuilder dateBuilder = new StringBuilder();
			dateBuilder.append(stringValue);
			//针对时间戳格式化
			if(ExpressUtil.isNumeric(stringValue)){
				int length = stringValue.length();
				//格式化成13位
				if(length<13){
					//补足位数
					int i = 13 - length;
					for (int j = 0; j < i; j++) {
						dateBuilder.append("0");
					}
				}
				long aLong = Long.parseLong(dateBuilder.toString());
				Date date = new Date(aLong);
				String dateformat = NumberFormatUtil.format(date,dateValue2.toString());
				return AviatorRuntimeJavaType.valueOf(dateformat);
			}

			SimpleDateFormat dateFormat = new SimpleDateFormat(dateValue2.toString());
			SimpleDateFormat sdf1 = ExpressUtil.getDatetimeFormat();
			SimpleDateFormat sdf2 = ExpressUtil.getDateFormat();
			SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

			//去除文本中的.0，避免日期解析失败
			if (stringValue.contains(".0")) {
				// Every occurrence of ".0" is removed, not only a trailing one.
				stringValue = stringValue.replace(".0", "");
			}

			Date parse = null;
			try {
				// Text longer than 10 characters is parsed as a datetime, and shorter text as a
				// date. A failure in either parse falls through to the 'T' pattern below.
				if(stringValue.length()>10){
					String formatValue = dateFormat.format(sdf1.parse(stringValue));
					return AviatorRuntimeJavaType.valueOf(formatValue);
				}
				String formatValue = dateFormat.format(sdf2.parse(stringValue));
				return AviatorRuntimeJavaType.valueOf(formatValue);
			} catch (ParseException e) {
				log.warn("\u65e5\u671f\u683c\u5f0f\u5316\u9519\u8bef");
				try {
					String formatValue = dateFormat.format(sdf3.parse(stringValue));
					return AviatorRuntimeJavaType.valueOf(formatValue);
				} catch (ParseException ex) {
					log.warn("\u65e5\u671f\u683c\u5f0f\u5316\u9519\u8bef,\u539f\u65e5\u671f\u6587\u672c\uff1a" + stringValue);
					log.error(ex.getMessage(), ex);
					// All three parses have failed here, so the original object is returned, not
					// the stripped text.
					return AviatorRuntimeJavaType.valueOf(dateValue1);
				}
			}
		}
		return AviatorRuntimeJavaType.valueOf(dateValue1);

	}


	@Override
	public String getName() {
		return "date_str";
	}
}
