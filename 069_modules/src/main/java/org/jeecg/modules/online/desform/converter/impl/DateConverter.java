/*
 * Converts date widget values using the widget's format option and its timestamp flag. The
 * constructor compares the format, ignoring case, against the plain date and date-time patterns
 * and sets a flag for whichever matches. parseDate uses those flags to choose a parser: the shared
 * date or date-time formatter, a dedicated formatter for quarter or week patterns, or DateUtils
 * with the raw format. toValue returns a Date or epoch milliseconds. toText expects epoch
 * milliseconds.
 */
package org.jeecg.modules.online.desform.converter.impl;

import java.text.ParseException;
import java.util.Date;

import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.converter.base.DictConverter;
import org.jeecg.modules.online.desform.util.common.DesformFileUtils;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日期转换器
 */
public class DateConverter extends DictConverter {

	private final static Logger logger = LoggerFactory.getLogger(DateConverter.class);

	private final String format;

	private final boolean timestamp;

	/**
	 * true表示格式为 yyyy-mm-dd
	 */
	private boolean isDateFormat;

	/**
	 * true表示格式为 yyyy-mm-dd hh:mm:ss
	 */
	private boolean isDateTimeFormat;

	public DateConverter(DesformWidget widget) {
		this.model = widget.getKey();
		DesformOptions options = widget.getOptions();
		this.format = options.getFormat();
		// A null timestamp option counts as false.
		this.timestamp = options.getTimestamp() != null && options.getTimestamp();
		/**-----------------时间格式,options属性---------------*/
		String dateFormat ="yyyy-mm-dd";
		String datetimeFormat ="yyyy-mm-dd hh:mm:ss";

		// Because case is ignored, "yyyy-MM-dd" also sets isDateFormat. Any other format leaves
		// both flags false.
		if(dateFormat.equalsIgnoreCase(this.format)){
			this.isDateFormat=true;
		}else if(datetimeFormat.equalsIgnoreCase(this.format)){
			this.isDateTimeFormat=true;
		}
		/**-------------------end---------------------------*/
	}

	 @Override
	public Object toValue(String txt) {
		Date val = parseDate(txt);
		// Empty or unparseable text yields null rather than throwing.
		if (val == null) return null;
		if(timestamp){
			return val.getTime();
		}else{
			return val;
		}
	}

	/**
	 * 按配置的格式将文本解析为Date类型
	 * @param txt
	 * @return Date
	 */
	private Date parseDate(String txt) {
		 if (oConvertUtils.isEmpty(txt)) {
			 return null;
		 }
		 try {
			 //1.年月日和年月日时分秒 用SimpleDateFormat 2.带季度和周的格式用专门的格式化器解析
			 if (isDateFormat) {
				 return DateUtils.date_sdf.get().parse(txt);
			 } else if (isDateTimeFormat) {
				 return DateUtils.datetimeFormat.get().parse(txt);
			 } else if (format !=null && (format.contains("Q") || format.contains("WW"))) {
				 return DesformFileUtils.getDateFormat(format).parse(txt);
			 } else {
				 return DateUtils.parseDate(txt, format);
			 }
		 } catch (ParseException e) {
			 logger.error("导入时间转换异常, 导入原值：{}！错误：{}", txt, e.getMessage());
			 return null;
		 }
	}

	@Override
	public Object toText(String val) {
		if(oConvertUtils.isEmpty(val)){
			return null;
		}
		try {
        	// val must be epoch milliseconds. For example, "1000" gives the Date one second after
        	// the epoch, while non-numeric text such as a formatted date throws here and is
        	// returned unchanged by the catch.
        	Date date = new Date(Long.parseLong(val));
        	// Only quarter or week formats are rendered as strings. Every other format returns the
        	// Date object itself.
        	if (format == null || ! (format.contains("Q") || format.contains("WW"))) {
				return date;
			}
        	return DesformFileUtils.formatDate(DesformFileUtils.getDateFormat(this.format), date, format);
        } catch (Exception e) {
			logger.warn("时间值转化失败,原值返回(该错误因为数据问题请忽略):[" + val + "]！错误：{}", e.getMessage());
        	return val;
        }
	}
}
