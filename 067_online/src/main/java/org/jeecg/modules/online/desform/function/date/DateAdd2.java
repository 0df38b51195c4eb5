/*
 * DATEADD2 expression function with four fixed arguments: a date, a "date"/"datetime" flag, an
 * offset expression and an output format. After parsing the date, it applies the "date" flag
 * before any offsets. getDateAddInfoList and getDate then apply the signed offsets in expression
 * order, as in DATEADD. The result is formatted as date, time or, by default, date-time.
 */
package org.jeecg.modules.online.desform.function.date;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.common.util.DateUtils;
import org.jeecg.modules.online.desform.function.util.FunctionArgUtil;

/**
 * 日期加减
 * 
 */
public class DateAdd2 extends AbstractFunction {

    /**
     * Same grammar as DATEADD: sign, digits, unit letter, with text between matches skipped, so
     * "+2h then -30m" gives two offsets.
     */
    public static final Pattern CALC_EXP = Pattern.compile("([+-]{1})([0-9]+)([YyMmDdHh]{1})");

    @Override
    public String getName() {
        return "DATEADD2";
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2, AviatorObject arg3, AviatorObject arg4) {
    	Object dateObj = arg1.getValue(env);
		// Unlike DATEADD, a missing or unparsable date yields an empty string instead of null.
		if (dateObj == null || "".equals(dateObj.toString())) {
			return AviatorRuntimeJavaType.valueOf("");
		}
        Long dateLong = FunctionArgUtil.getDateLongVal(dateObj.toString());
        if (dateLong == null) {
            return AviatorRuntimeJavaType.valueOf("");
        }
        
        Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(dateLong);
    	// datetime、date  默认datetime  日期时间或者日期
		boolean datetime = true;
		// Any flag other than exactly "date", including null, keeps the time of day.
		Object flagObj = arg2.getValue(env);
		if (flagObj != null && "date".equals(flagObj.toString())) {
			datetime = false;
		}
		
		// 判断标识，如果是date，则时分秒全部变成0。datetime时，不处理即可
		if(!datetime) {
			// Runs before the offsets, so hour and minute offsets count from the adjusted time
			// rather than the original one.
			FunctionArgUtil.setDatetime0(calendar);
		}

        // 处理日期的表达式
        Object express = arg3.getValue(env);
		// An empty expression returns the original argument as given, skipping both the date flag
		// and the output format.
		if (express == null || "".equals(express.toString())) {
			return AviatorRuntimeJavaType.valueOf(dateObj);
		}
		List<DateAddInfo2> infoList = getDateAddInfoList(express);
		
		java.util.Date date = getDate(calendar.getTimeInMillis(), infoList);

		// 结果的格式
		String format = "";
		Object formatObj = arg4.getValue(env);
		if (formatObj != null) {
			format = formatObj.toString();
		}
		// Any format other than "date" or "time", including null or empty, falls through to
		// date-time.
		if ("date".equals(format)) {
			// 日期
			String result = DateUtils.date_sdf.get().format(date);
			return AviatorRuntimeJavaType.valueOf(result);
		} else if ("time".equals(format)) {
			// 时间
			String result = DateUtils.short_time_sdf.get().format(date);
			return AviatorRuntimeJavaType.valueOf(result);
		} else {
			// 日期时间
			String result = DateUtils.datetimeFormat.get().format(date);
			return AviatorRuntimeJavaType.valueOf(result);
		}
    }
    
	/**
	 * 根据需要进行日期的加减
	 * @param date
	 * @param infoList
	 * @return
	 */
    public java.util.Date getDate(long date, List<DateAddInfo2> infoList) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        // Offsets apply in expression order and month steps clamp the day of month, so from day 31
        // with a shorter next month, "+1M-1d" and "-1d+1M" land on different days.
        for(DateAddInfo2 info : infoList) {
        	int diff = info.getAddValue();
        	if(diff == 0) {
        		continue;
        	}
        	String type = info.getAddType();
			// y/Y is years, M months, d/D days, h/H hours and m minutes; a zero amount has already
			// been skipped above.
			if ("y".equalsIgnoreCase(type)) {
				calendar.add(Calendar.YEAR, diff);
			}  else if ("M".equals(type)) {
				calendar.add(Calendar.MONTH, diff);
			} else if ("d".equalsIgnoreCase(type)) {
				calendar.add(Calendar.DAY_OF_YEAR, diff);
			} else if ("h".equalsIgnoreCase(type)) {
				calendar.add(Calendar.HOUR, diff);
			} else if ("m".equals(type)) {
				calendar.add(Calendar.MINUTE, diff);
			}
        }
        return calendar.getTime();
    }

    /**
     * 获取表达式中的属性值
     */
    private List<DateAddInfo2> getDateAddInfoList(Object express) {
        Matcher m = CALC_EXP.matcher(express.toString());
        List<DateAddInfo2> list = new ArrayList<>();
        while (m.find()) {
            if (m.groupCount() == 3) {
                String addType = m.group(3);
                // A digit run beyond int range makes parseInt throw NumberFormatException, which
                // propagates out of call.
                Integer addValue = Integer.parseInt(m.group(2));
                if (!"+".equals(m.group(1))) {
                    addValue = 0 - addValue;
                }
                DateAddInfo2 info = new DateAddInfo2();
                info.setAddType(addType);
                info.setAddValue(addValue);
                list.add(info);
            }
        }
        return list;
    }

    /**
     * One parsed offset: the signed amount and the unit letter.
     */
    class DateAddInfo2 {

        int addValue = 0;

        String addType = "Y";

        public int getAddValue() {
            return addValue;
        }

        public void setAddValue(int addValue) {
            this.addValue = addValue;
        }

        public String getAddType() {
            return addType;
        }

        public void setAddType(String addType) {
            this.addType = addType;
        }
    }
}
