/*
 * Moves a date forward or back for the form formula engine, using four arguments: date, type,
 * shift expression and output format. The date is parsed to milliseconds through FunctionArgUtil,
 * and a type of "date" first moves it to midnight. The expression is split by DATE_ADD2_PATTERN
 * into signed amounts with units, which addToDate applies in order on a Calendar. The result is
 * then formatted as a date, a time or a full date-time. An empty or unparsable date yields an
 * empty string.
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
 * DATEADD2：日期添加函数2（参数1：日期，参数2：类型，参数3：表达式，参数4：日期格式）
 *
 * DATEADD2('2022-08-01 12:23:45.672','date',"-1M","date")
 * DATEADD2('2022-08-01 12:23:45.672','datetime',"+1y+2m-3d+1h","datetime")
 *
 */
public class DateAdd2Function extends AbstractFunction {

    /**
     * Each match is a sign, a run of digits and one unit letter, and text between matches is
     * ignored, so "+1y, -2d" still yields two steps; an unsigned "1d" matches nothing.
     */
    public static final Pattern DATE_ADD2_PATTERN = Pattern.compile("([+-]{1})([0-9]+)([YyMmDdHh]{1})");

    @Override
    public String getName() {
        return "DATEADD2";
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject dateArg, AviatorObject typeArg, AviatorObject expressArg, AviatorObject formatArg) {
        // ===================== 第1个参数：日期 =====================
        Object dateObj = dateArg.getValue(env);
        // An empty or missing date returns an empty string, where DATEADD returns null.
        if (dateObj == null || "".equals(dateObj.toString())) {
            return AviatorRuntimeJavaType.valueOf("");
        }
        // 计算日期
        Long dateLong = FunctionArgUtil.getDateLongVal(dateObj.toString());
        if(dateLong==null) {
            return AviatorRuntimeJavaType.valueOf("");
        }

        // 转成日历
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateLong);

        // ===================== 第2个参数：类型 =====================
        boolean datetime = true;
        Object typeObj = typeArg.getValue(env);
        // Any type other than exactly "date", including null, keeps the time of day.
        if (typeObj != null && "date".equals(typeObj.toString())) {
            datetime = false;
        }
        if(!datetime) {
            // 设置00:00:00秒
            FunctionArgUtil.setDatetime0(calendar);
        }

        // ===================== 第3个参数：表达式 =====================
        Object expressObj = expressArg.getValue(env);
        if(expressObj==null || "".equals(expressObj.toString())) {
            // With no expression the original argument is returned as given, unformatted, even
            // when the type is "date".
            return AviatorRuntimeJavaType.valueOf(dateObj);
        }

        // 计算日期
        List<DateAdd2Info> infoList = this.parseExpressions(expressObj);
        // Starts from the calendar's time, so the midnight truncation carries into the sum.
        Date date = this.addToDate(calendar.getTimeInMillis(), infoList);

        // ===================== 第4个参数：格式 =====================
        String format = "";
        Object formatObj = formatArg.getValue(env);
        if (formatObj != null) {
            format = formatObj.toString();
        }
        // 再格式化
        if ("date".equals(format)) {// 自定义默认日期格式：yyyy-MM-dd
            String result = ((SimpleDateFormat)DateUtils.date_sdf.get()).format(date);
            return AviatorRuntimeJavaType.valueOf(result);
        } else if ("time".equals(format)) {// 返回时间格式
            String result = ((SimpleDateFormat)DateUtils.short_time_sdf.get()).format(date);
            return AviatorRuntimeJavaType.valueOf(result);
        } else {
            String result = ((SimpleDateFormat)DateUtils.datetimeFormat.get()).format(date);
            return AviatorRuntimeJavaType.valueOf(result);
        }

    }

    /**
     * Steps are applied in listed order, and the order matters because month and year shifts clamp
     * the day: 2022-01-31 with "+1M" gives 2022-02-28, and "+1M+1d" then gives 2022-03-01.
     */
    public Date addToDate(long date, List<DateAdd2Info> infoList) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        for (DateAdd2Info info : infoList) {
            int diff = info.getAmount();
            // Zero amounts are skipped, so "+0d" changes nothing.
            if(diff==0) {
                continue;
            }
            String type = info.getUnit();
            // Y and y both mean years, D or d days, and H or h hours; case matters only for M,
            // which is months, against m, which is minutes.
            if ("y".equalsIgnoreCase(type)) {
                calendar.add(Calendar.YEAR, diff);
            } else if ("M".equals(type)) {
                calendar.add(Calendar.MONTH, diff);
            } else if ("d".equalsIgnoreCase(type)) {
                // Adding to DAY_OF_YEAR rolls into the next or previous year as needed.
                calendar.add(Calendar.DAY_OF_YEAR, diff);
            } else if ("h".equalsIgnoreCase(type)) {
                calendar.add(Calendar.HOUR, diff);
            } else if ("m".equals(type)) {
                calendar.add(Calendar.MINUTE, diff);
            }
        }
        return calendar.getTime();
    }

    private List<DateAdd2Info> parseExpressions(Object express) {
        Matcher m = DATE_ADD2_PATTERN.matcher(express.toString());
        List<DateAdd2Info> list = new ArrayList<>();
        while (m.find()) {
            if (m.groupCount() == 3) {
                String addType = m.group(3);
                // A digit run beyond int range, such as "+9999999999d", makes parseInt throw
                // NumberFormatException.
                Integer addValue = Integer.parseInt(m.group(2));
                // Any sign other than "+" can only be "-", so "-3d" gives an amount of -3.
                if (!"+".equals(m.group(1))) {
                    addValue = 0 - addValue;
                }

                DateAdd2Info info = new DateAdd2Info();
                info.setUnit(addType);
                info.setAmount(addValue);
                list.add(info);
            }
        }
        return list;
    }

    /**
     * Holds one parsed step; its defaults of 0 and "Y" are always overwritten by parseExpressions.
     */
    class DateAdd2Info {
        int amount = 0;
        String unit = "Y";

        public int getAmount() {
            return amount;
        }

        public void setAmount(int addValue) {
            this.amount = addValue;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String addType) {
            this.unit = addType;
        }
    }

}
