/*
 * DATEADD expression function: parses a date argument, applies each signed offset found in an
 * expression such as "+1y-2d", and formats the result. variadicCall reads the arguments,
 * getDateAddInfoList turns the expression into an ordered list of offsets, and getDate applies
 * them in that order to a Calendar. An optional third argument chooses date, date-time or a custom
 * output pattern.
 */
package org.jeecg.modules.online.desform.function.date;

import com.googlecode.aviator.runtime.function.AbstractVariadicFunction;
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

public class DateAdd extends AbstractVariadicFunction {

    /**
     * Each match is one sign, one digit run and one unit letter; find skips the text between
     * matches, so "+1y, -2d" still yields two offsets.
     */
    public static final Pattern CALC_EXP = Pattern.compile("([+-]{1})([0-9]+)([YyMmDdHh]{1})");

    @Override
    public String getName() {
        return "DATEADD";
    }

    @Override
    public AviatorObject variadicCall(Map<String, Object> env, AviatorObject... args) {
        int len = args.length;
        // Fewer than two arguments gives null rather than an error.
        if (len < 2) {
        	// 参数不足时，返回空
        	return null;
        }
        
        // 取到日期部分
        Object dateObj = args[0].getValue(env);
        if(dateObj == null) {
        	return null;
        }
        String dateText = dateObj.toString();
        if("".equals(dateText)) {
        	return null;
        }
        // An unparsable date gives null, whereas an empty expression below gives an empty string.
        Long dateLong = FunctionArgUtil.getDateLongVal(dateText);
        if (dateLong == null) {
            return null;
        }
        
        // 处理日期的表达式
        Object express = args[1].getValue(env);
		if (express == null || "".equals(express.toString())) {
			return AviatorRuntimeJavaType.valueOf("");
		}
		List<DateAddInfo> infoList = getDateAddInfoList(express);
		
		java.util.Date date = getDate(dateLong, infoList);

		// 结果的格式
		String format = "1";
		// Only exactly three arguments read a format; with four or more arguments the format stays
		// "1".
		if (len == 3) {
			Object formatObj = args[2].getValue(env);
			if (formatObj != null) {
				format = formatObj.toString();
			}
		}

		if ("1".equals(format)) {
			// 日期
			String result = DateUtils.date_sdf.get().format(date);
			return AviatorRuntimeJavaType.valueOf(result);
		} else if ("2".equals(format)) {
			// 日期时间
			String result = DateUtils.datetimeFormat.get().format(date);
			return AviatorRuntimeJavaType.valueOf(result);
		} else {
			// 两种都不是，转换成自定义的格式
			format = format.replace("D", "d").replace("Y", "y");
			String result = new SimpleDateFormat(format).format(date);
			return AviatorRuntimeJavaType.valueOf(result);
		}
    }
    
	/**
	 * 根据需要进行日期的加减
	 * @param date
	 * @param infoList
	 * @return
	 */
    public java.util.Date getDate(long date, List<DateAddInfo> infoList) {
        // Offsets are applied one by one in expression order, and month steps clamp the day of
        // month: day 31 plus "+1M" into a 30-day month lands on day 30, so reordering offsets can
        // change the result.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        for(DateAddInfo info : infoList) {
        	int diff = info.getAddValue();
        	if(diff == 0) {
        		continue;
        	}
        	String type = info.getAddType();
			// Years and days accept either case, M means month and m means minute, and h or H adds
			// hours.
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
    private List<DateAddInfo> getDateAddInfoList(Object express) {
        Matcher m = CALC_EXP.matcher(express.toString());
        List<DateAddInfo> list = new ArrayList<>();
        while (m.find()) {
            if (m.groupCount() == 3) {
                String addType = m.group(3);
                // A digit run beyond int range makes parseInt throw NumberFormatException.
                Integer addValue = Integer.parseInt(m.group(2));
                if (!"+".equals(m.group(1))) {
                    addValue = 0 - addValue;
                }
                DateAddInfo info = new DateAddInfo();
                info.setAddType(addType);
                info.setAddValue(addValue);
                list.add(info);
            }
        }
        return list;
    }

    /**
     * One parsed offset: the signed amount and the unit letter as written in the expression.
     */
    class DateAddInfo {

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
