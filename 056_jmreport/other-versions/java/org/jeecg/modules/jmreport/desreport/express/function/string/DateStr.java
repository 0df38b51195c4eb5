/*
 * Aviator function "date_str" that renders a date value in a pattern supplied by the caller. A
 * numeric value is read as an epoch timestamp in milliseconds. Other text is parsed first with
 * ExpressUtil's datetime or date format and then with a 'T'-separated pattern, and the result is
 * formatted with the given pattern. If either argument is empty, or if every parse fails, the
 * original value is returned unchanged.
 */
package org.jeecg.modules.jmreport.desreport.express.function.string;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.DateFormatUtil;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日期转指定格式字符串
 * 
 *
 */
public class DateStr extends AbstractFunction {
	
	/**logger*/
	private static final Logger logger = LoggerFactory.getLogger(DateStr.class);

	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject dateArg, AviatorObject formatArg) {
		Object date = dateArg.getValue(env);
		Object format = formatArg.getValue(env);
		if(OkConvertUtils.isNotEmpty(date) && OkConvertUtils.isNotEmpty(format)){
			String date_str = date.toString();
			StringBuilder strBuffer = new StringBuilder();
			strBuffer.append(date_str);
			if(ExpressUtil.isNumber(date_str)) {
				// 数字视为时间戳，不足13位时补齐为毫秒
				int len= date_str.length();
				// Shorter numbers are padded with zeros on the right, so a ten-digit value in
				// seconds such as 1234567890 becomes 1234567890000 milliseconds.
				if(len<13) {
					int k = 13-len;
					for (int i = 0; i < k; i++) {
						strBuffer.append("0");
					}
				}
				long t = Long.parseLong(strBuffer.toString());
				Date d= new Date(t);
				String dateformat= DateFormatUtil.formatDate(d, format.toString());
				return AviatorRuntimeJavaType.valueOf(dateformat);
			}
			SimpleDateFormat dateFormat = new SimpleDateFormat(format.toString());
			SimpleDateFormat sf_s=  ExpressUtil.getDatetimeFormat();
			SimpleDateFormat sf_s2=  ExpressUtil.getDateFormat();
			SimpleDateFormat sf_s3=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			String dateStr = date.toString();
			// Every ".0" occurrence is removed, which strips a trailing fractional-second suffix
			// before parsing.
			if(dateStr.contains(".0")) {
				dateStr = dateStr.replace(".0", "");
			}
			String formatValue = null;
			try {
				Date d = null;
				// Text longer than ten characters is taken to carry a time part and goes to the
				// datetime format; shorter text goes to the date-only format.
				if(dateStr.length()>10) {
					d = sf_s.parse(dateStr);
					formatValue = dateFormat.format(d);
				}else {
					d = sf_s2.parse(dateStr);
					formatValue = dateFormat.format(d);
				}
				return AviatorRuntimeJavaType.valueOf(formatValue);
			} catch (ParseException e) {
				logger.warn("日期格式化错误");
				// 原来的格式化错误时，尝试另一种格式化方法
				try {
					formatValue = dateFormat.format(sf_s3.parse(dateStr));
					return AviatorRuntimeJavaType.valueOf(formatValue);
				} catch (ParseException e2) {
					logger.warn("日期格式化错误,原日期文本："+dateStr);
					logger.error(e2.getMessage(), e2);
				}

			}
		}
		// This line is reached on empty input or when both parse attempts fail.
		return AviatorRuntimeJavaType.valueOf(date);
	}
	

	@Override
	public String getName() {
		return "date_str";
	}

}
