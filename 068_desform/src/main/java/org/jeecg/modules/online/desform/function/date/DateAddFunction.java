/*
 * Shifts a date by a signed expression for the formula engine, taking a date, an expression and an
 * optional format. The date is parsed to milliseconds via FunctionArgUtil. The expression is then
 * split by DATE_ADD_PATTERN into signed steps, which addToDate applies in order. Format "1" or no
 * format gives DateUtils.date_sdf, "2" gives datetimeFormat, and any other text is used as a
 * SimpleDateFormat pattern. A missing or unparsable date returns null, and an empty expression
 * returns an empty string.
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

/**
 * DATEADD：日期添加函数（多个表达式：增加或减少时间，格式：+1Y+1M+1D+1H，Y-年/M-月/D-天/H-时/m-分）
 *
 * DATEADD('2022-08-01 12:23:45.672',"+1y+2M-3D")
 * DATEADD('2022-08-01 12:23:45.672',"+1y+2m-3d+1h", 2) (2，yyyy-MM-dd HH:mm:ss)
 * DATEADD('2022-08-01 12:23:45.672',"+1y+2m-3d+1h", 1) (默认1，yyyy-MM-dd)
 *
 */
public class DateAddFunction extends AbstractVariadicFunction {

    /**
     * The grammar matches DATEADD2: a sign, digits and one unit letter, with unsigned parts and
     * other text skipped.
     */
    public static final Pattern DATE_ADD_PATTERN = Pattern.compile("([+-]{1})([0-9]+)([YyMmDdHh]{1})");

    @Override
    public String getName() {
        return "DATEADD";
    }

    @Override
    public AviatorObject variadicCall(Map<String, Object> env, AviatorObject... args) {

        int len = args.length;
        // With fewer than two arguments the function returns null.
        if (len < 2) {
            return null;
        }

        // ===================== 第1个参数：日期 =====================
        Object dateObj = args[0].getValue(env);
        if (dateObj == null) {
            return null;
        }

        String dateStr = dateObj.toString();
        if("".equals(dateStr)) {
            return null;
        }
        Long dateLong = FunctionArgUtil.getDateLongVal(dateStr);
        if(dateLong==null) {
            return null;
        }

        // ===================== 第2个参数：表达式 =====================
        Object express = args[1].getValue(env);
        if(express==null || "".equals(express.toString())) {
            // An empty expression gives an empty string, not the unchanged date as DATEADD2 does.
            return AviatorRuntimeJavaType.valueOf("");
        }

        // 计算日期
        List<DateAddInfo> infoList = this.parseExpressions(express);
        // There is no midnight truncation here, so the input's time of day carries through.
        Date date = this.addToDate(dateLong, infoList);

        // ===================== 第3个参数：格式 =====================
        String format = "1";
        // Only exactly three arguments read the format; four or more leave the default "1".
        if (len == 3) {
            Object formatObj = args[2].getValue(env);
            if (formatObj != null) {
                format = formatObj.toString();
            }
        }

        // 再格式化
        if ("1".equals(format)) {// 自定义默认日期格式：yyyy-MM-dd
            String result = ((SimpleDateFormat)DateUtils.date_sdf.get()).format(date);
            return AviatorRuntimeJavaType.valueOf(result);
        } else if ("2".equals(format)) {// 返回yyyy-MM-dd HH:mm:ss格式
            String result = ((SimpleDateFormat)DateUtils.datetimeFormat.get()).format(date);
            return AviatorRuntimeJavaType.valueOf(result);
        } else {
            // Replacing D and Y turns "YYYY/MM/DD" into "yyyy/MM/dd"; M is untouched, so a
            // lowercase "mm" still means minutes.
            format = format.replace("D","d").replace("Y","y");
            // An invalid pattern makes the SimpleDateFormat constructor throw
            // IllegalArgumentException.
            String result = new SimpleDateFormat(format).format(date);
            return AviatorRuntimeJavaType.valueOf(result);
        }

    }

    /**
     * Steps are applied in order; 2022-08-01 with "+1y+2M-3D" goes to 2023-08-01, then 2023-10-01,
     * then 2023-09-28.
     */
    public Date addToDate(long date, List<DateAddInfo> infoList) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        for (DateAddInfo info : infoList) {
            int diff = info.getAmount();
            if(diff==0) {
                continue;
            }
            String type = info.getUnit();
            // y and Y mean years, d or D days, and h or H hours; only M means months and only m
            // means minutes.
            if ("y".equalsIgnoreCase(type)) {
                calendar.add(Calendar.YEAR, diff);
            } else if ("M".equals(type)) {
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

    private List<DateAddInfo> parseExpressions(Object express) {
        Matcher m = DATE_ADD_PATTERN.matcher(express.toString());
        List<DateAddInfo> list = new ArrayList<>();
        while (m.find()) {
            if (m.groupCount() == 3) {
                String addType = m.group(3);
                Integer addValue = Integer.parseInt(m.group(2));
                // Any sign other than "+" is "-", so the amount is negated.
                if (!"+".equals(m.group(1))) {
                    addValue = 0 - addValue;
                }

                DateAddInfo info = new DateAddInfo();
                info.setUnit(addType);
                info.setAmount(addValue);
                list.add(info);
            }
        }
        return list;
    }

    /**
     * Holds one parsed step; parseExpressions overwrites both defaults.
     */
    class DateAddInfo {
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
