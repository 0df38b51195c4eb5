/*
 * Converts form cell text into date and time strings in the format set on a form element, and
 * parses cell text as an int. formatDate and formatTime both take a CellConverter, try a fixed
 * list of shared static SimpleDateFormat instances in order until one parses the value, then
 * reformat the parsed Date with the element's options.format. The formatters are created lazily by
 * ensureFormatters, which both format methods call first. Because all three are static
 * synchronized they lock the same class object, so only one thread at a time uses the shared
 * formatters. Blank or unparseable input is returned unchanged.
 */
package org.jeecg.modules.online.desform.util.converter;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.util.DateUtils;

@Slf4j
public class DesformDateConverter {
	/**
	 * Shared across all calls and null until ensureFormatters runs; it is also the fallback output
	 * format for dates.
	 */
	private static SimpleDateFormat dateSdf;
	private static SimpleDateFormat yearMonthDayShort;
	private static SimpleDateFormat yearMonthDayPadDay;
	private static SimpleDateFormat yearShortMonthDay;
	/**
	 * Fallback output format for times when the element's format is missing or invalid.
	 */
	private static SimpleDateFormat timeSdf;
	private static SimpleDateFormat timeShortHour;
	private static SimpleDateFormat timeShortHourMinute;
	private static SimpleDateFormat timeShortAll;
	private static SimpleDateFormat timeShortSecond;
	private static SimpleDateFormat timeShortMinute;
	
	/**
	 * Creates each formatter only while its field is still null, so later calls keep the first
	 * instances. dateSdf is a copy of the formatter from DateUtils.date_sdf.
	 */
	public static synchronized void ensureFormatters() {
		if (DesformDateConverter.dateSdf==null) {
			// The clone gives this class its own instance, so its parsing state is separate from
			// the one held by DateUtils.
			DesformDateConverter.dateSdf = (SimpleDateFormat)((SimpleDateFormat)DateUtils.date_sdf.get()).clone();
		}
		if (DesformDateConverter.yearMonthDayShort==null) {
			DesformDateConverter.yearMonthDayShort = new SimpleDateFormat("yyyy-M-d");
		}
		if (DesformDateConverter.yearMonthDayPadDay==null) {
			DesformDateConverter.yearMonthDayPadDay = new SimpleDateFormat("yyyy-MM-d");
		}
		if (DesformDateConverter.yearShortMonthDay==null) {
			DesformDateConverter.yearShortMonthDay = new SimpleDateFormat("yyyy-M-dd");
		}
		if (DesformDateConverter.timeSdf==null) {
			DesformDateConverter.timeSdf = new SimpleDateFormat("HH:mm:ss");
		}
		if (DesformDateConverter.timeShortHour==null) {
			DesformDateConverter.timeShortHour = new SimpleDateFormat("H:mm:ss");
		}
		if (DesformDateConverter.timeShortHourMinute==null) {
			DesformDateConverter.timeShortHourMinute = new SimpleDateFormat("H:m:ss");
		}
		if (DesformDateConverter.timeShortAll==null) {
			DesformDateConverter.timeShortAll = new SimpleDateFormat("H:m:s");
		}
		if (DesformDateConverter.timeShortSecond==null) {
			DesformDateConverter.timeShortSecond = new SimpleDateFormat("H:mm:s");
		}
		if (DesformDateConverter.timeShortMinute==null) {
			DesformDateConverter.timeShortMinute = new SimpleDateFormat("HH:m:ss");
		}
	}
	
	/**
	 * try parsing value with sdf
	 * @return the parsed date, or null if parsing fails
	 */
	private static Date parseWith(SimpleDateFormat sdf,String value) {
		try {
			// parse reads only the leading part of the text, so trailing characters after a valid
			// value do not make it fail.
			return sdf.parse(value);
		}catch(Exception e) {
			// Any exception, including ParseException, becomes null so the caller can go on to the
			// next formatter.
			return null;
		}
	}
	
	/**
	 * try parsing value with several formatters
	 * @return the first successfully parsed date, or null
	 */
	private static Date parseWithAny(SimpleDateFormat[] sdfArray,String value) {
		for(SimpleDateFormat sdf: sdfArray ) {
			Date parseDate = DesformDateConverter.parseWith(sdf, value);
			if (parseDate!=null) {
				return parseDate;
			}
		}
		return null;
	}
	
	/**
	 * format the date value with the format configured in the element options
	 * @param item
	 * @return if parsing fails return the original value
	 */
	public static synchronized String formatDate(CellConverter item) {
		log.debug("进入 DesformConverter.formatDate 方法");
		String value = item.getValue();
		log.debug("---原始值："+value);
		if (StringUtils.isNotBlank(value)) {
			DesformDateConverter.ensureFormatters();
			// Tried in this order and the first successful parse wins, so dateSdf takes priority
			// over the shortened patterns.
			SimpleDateFormat[] sdfArray = {
					DesformDateConverter.dateSdf,DesformDateConverter.yearMonthDayShort,
					DesformDateConverter.yearMonthDayPadDay,DesformDateConverter.yearShortMonthDay
					};
			Date parseDate = DesformDateConverter.parseWithAny(sdfArray, value);
			if (parseDate==null) {
				return value;
			}
			JSONObject element = item.getElement();
			// The element must carry an options object; a null element or options throws here
			// instead of falling back.
			JSONObject options = element.getJSONObject("options");
			String format = options.getString("format");
			String convertedValue;
			try {
				// A null format makes the constructor throw NullPointerException and a bad pattern
				// throws IllegalArgumentException; both land in the catch and fall back to
				// dateSdf.
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				convertedValue = sdf.format(parseDate);
			}catch(Exception e) {
				convertedValue = DesformDateConverter.dateSdf.format(parseDate);
			}
			log.debug("---转换后的值："+convertedValue);
			log.debug("结束 DesformConverter.formatDate 方法");
			return convertedValue;
		}else {
			log.debug("结束 DesformConverter.formatDate 方法");
			return value;
		}
		
	}
	
	/**
	 * 支持6中缩写
	 * HH:mm:ss #.HH:mm:ss：13:55:02
	 * H:mm:ss #.H:mm:ss:  13:55:02
	 * H:m:ss #.H:m:ss: 13:5:02
	 * H:m:s #.H:m:s: 13:5:2
	 * H:mm:s #.H:mm:s: 13:55:2
	 * HH:m:ss #.HH:m:ss: 13:5:02
	 * 转换为控件配置的格式
	 * @param item
	 * @return
	 */
	public static synchronized String formatTime(CellConverter item){
		String value = item.getValue();
		if (StringUtils.isNotBlank(value)) {
			DesformDateConverter.ensureFormatters();
			SimpleDateFormat[] sdfArray = {
					DesformDateConverter.timeSdf,DesformDateConverter.timeShortHour,
					DesformDateConverter.timeShortHourMinute,DesformDateConverter.timeShortAll,
					DesformDateConverter.timeShortSecond,DesformDateConverter.timeShortMinute
					};
			// Example: value 13:55:02 with options.format HH:mm parses on the first formatter and
			// is returned as 13:55.
			Date parseDate = DesformDateConverter.parseWithAny(sdfArray, value);
			if (parseDate==null) {
				return value;
			}
			JSONObject element = item.getElement();
			JSONObject options = element.getJSONObject("options");
			String format = options.getString("format");
			String convertedValue;
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				convertedValue = sdf.format(parseDate);
			}catch(Exception e) {
				convertedValue = DesformDateConverter.timeSdf.format(parseDate);
			}
			return convertedValue;
		}else {
			return value;
		}
	}
	
	/**
	 * Convert the value to integer and if not support give 0
	 * @param item
	 * @return
	 */
	public static int toInteger(CellConverter item) {
		String value = item.getValue();
		try {
			// Null, blank, decimal or out-of-range text all throw NumberFormatException, so each
			// yields 0; for example 12.5 gives 0.
			return Integer.parseInt(value);
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}
	
}
