/*
 * Implements dateStr, which formats the current time or a given date and can shift it by an
 * offset. With no arguments it returns now in ExpressUtil's datetime pattern; with a pattern it
 * formats now; with a pattern and an offset it shifts now; with date text, a pattern and an offset
 * it shifts that date. Offsets go through formatDateWithOffset, where a pattern made only of the
 * letters y, M, d, H, m and s picks the unit. While numeric is true, such a pattern's result comes
 * back without leading zeros.
 */
package org.jeecg.modules.jmreport.desreport.express.function.date;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

/**
 * 时间格式化函数
 *
*/
@Slf4j
public class DateStrFun extends AbstractFunction {

    private static final long serialVersionUID = 4309096026956582921L;
    /**
     * When true, the output of letter-only patterns is passed through Long.parseLong, so the day
     * 05 becomes 5.
     */
    protected boolean numeric = true;

    @Override
    public AviatorObject call(Map<String, Object> env) {
        SimpleDateFormat sdf = ExpressUtil.getDatetimeFormat();
        String text = sdf.format(new Date());
        return AviatorRuntimeJavaType.valueOf(text);
    }

	@Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
		String format = FunctionUtils.getStringValue(arg1, env);
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        String text = sdf.format(new Date());
        // Only letter-only patterns become numbers, so yyyy-MM-dd keeps its hyphens and leading
        // zeros.
        if(isDateFormatPattern(format) && numeric) {
            text = String.valueOf(Long.parseLong(text));
        }
        return AviatorRuntimeJavaType.valueOf(text);
    }
	
	@Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1,AviatorObject arg2) {
		String format = FunctionUtils.getStringValue(arg1, env);
		Number num = FunctionUtils.getNumberValue(arg2, env);
		String text = formatDateWithOffset(new Date(),format,num.intValue());
        return AviatorRuntimeJavaType.valueOf(text);
    }
	
	@Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1,AviatorObject arg2,AviatorObject arg3) {
		String str = FunctionUtils.getStringValue(arg1, env);
        Date date;
        if(str!=null && !"".equals(str)){
            // Trimmed text of ten characters or fewer is read as a date, and longer text as a date
            // with a time.
            String pattern = (str.trim().length()<=10) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            try {
                date = sdf.parse(str.trim());
            } catch (ParseException e) {
                log.error(e.getMessage(), e);
                // Date text that fails to parse makes the whole call return an empty string.
                return AviatorRuntimeJavaType.valueOf("");
            }
        }else{
            // A null or empty date argument falls back to the current time.
            date = new Date();
        } 
        String format = FunctionUtils.getStringValue(arg2, env);
		Number num = FunctionUtils.getNumberValue(arg3, env);
		String text = formatDateWithOffset(date,format,num.intValue());
        return AviatorRuntimeJavaType.valueOf(text);
    }
	
	@Override
    public String getName() {
        return "dateStr";
	}
	
	/**
     * 判断是不是日期格式化字符串
     */
    private boolean isDateFormatPattern(String str) {
        String reg = "^[yMdHms]+$";
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(str);
        // The pattern is anchored at both ends, so find succeeds only when every character is one
        // of the six letters; an empty string fails.
        if (m.find()) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * 将日期进行偏移，并按照格式输出
     *
     * @param format 偏移单位
     * @param offset 偏移大小
     */
    private String formatDateWithOffset(Date date, String format, int offset) {
        SimpleDateFormat sdf;
        if(format==null || "".equals(format)){
            sdf = ExpressUtil.getDatetimeFormat();
        }else{
            sdf = new SimpleDateFormat(format);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The unit follows the pattern: yyyy shifts years, MM months, dd days, HH hours, mm
        // minutes and ss seconds. A letter-only pattern that names none of these, such as
        // yyyyMMdd, gets no offset but is still formatted.
        if (isDateFormatPattern(format)) {
            if ("yyyy".equalsIgnoreCase(format)) {
                calendar.add(Calendar.YEAR, offset);
            } else if ("MM".equals(format)) {
                calendar.add(Calendar.MONTH, offset);
            } else if ("dd".equalsIgnoreCase(format)) {
                calendar.add(Calendar.DATE, offset);
            } else if ("hh".equalsIgnoreCase(format)) {
                calendar.add(Calendar.HOUR, offset);
            } else if ("mm".equals(format)) {
                calendar.add(Calendar.MINUTE, offset);
            } else if ("ss".equalsIgnoreCase(format)) {
                calendar.add(Calendar.SECOND, offset);
            }
            String text = sdf.format(calendar.getTime());
            // Parsing as a number drops leading zeros, e.g. "dd" on the 5th gives "5".
            if(numeric){
                text = String.valueOf(Long.parseLong(text));
            }
            return text;
        }else{
            // 按月偏移
            if("yyyy-MM".equalsIgnoreCase(format)) {
                calendar.add(Calendar.MONTH, offset);
                return sdf.format(calendar.getTime());
            }
            calendar.add(Calendar.DAY_OF_YEAR, offset);
            return sdf.format(calendar.getTime());
        }
    }

}
