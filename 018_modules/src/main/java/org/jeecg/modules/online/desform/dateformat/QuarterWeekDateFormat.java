/*
 * Formats and parses dates as a quarter ("2024-Q3") or a week of the year ("2024-05周") when
 * constructed with exactly one of the two recognised patterns; otherwise it formats as plain
 * yyyy-MM-dd through SimpleDateFormat. The constructor fixes the mode, and format and parse branch
 * on it. The week path applies Monday-first, four-day-minimum rules to a cloned calendar, so the
 * inherited calendar keeps its own settings.
 */
package org.jeecg.modules.online.desform.dateformat;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支持季度/周数格式的日期格式化器
 *
 */
public final class QuarterWeekDateFormat extends SimpleDateFormat {
    private static final long serialVersionUID = 1L;

    private static final String QUARTER_PATTERN = "yyyy-[Q]Q";
    private static final String WEEK_PATTERN = "yyyy-WW周";
    private static final String DATE_PATTERN = "yyyy-MM-dd";
    private static final Pattern QUARTER_PARSE_PATTERN =
            Pattern.compile("^\\s*(\\d{4})-[Qq]([1-4])\\s*$");
    private static final Pattern WEEK_PARSE_PATTERN =
            Pattern.compile("^\\s*(\\d{4})-(\\d{1,2})周\\s*$");
    /**
     * At most one flag is true because the two patterns differ; any other pattern leaves both
     * false.
     */
    private final boolean quarterMode;
    private final boolean weekMode;

    public QuarterWeekDateFormat(String pattern) {
        super(DATE_PATTERN);
        this.quarterMode = QUARTER_PATTERN.equals(pattern);
        this.weekMode = WEEK_PATTERN.equals(pattern);
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
        Calendar calendar = (Calendar) getCalendar().clone();
        applyWeekRules(calendar);
        calendar.setTime(date);

        // MONTH is zero-based, so August (7) gives 7/3+1, which is Q3.
        if (quarterMode) {
            toAppendTo.append(String.format("%04d-Q%d",
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) / 3 + 1));
        } else if (weekMode) {
            // getWeekYear is used instead of YEAR so early January days in the previous year's
            // last week print correctly: 2021-01-01, a Friday, gives "2020-53周".
            toAppendTo.append(String.format("%04d-%02d周",
                    calendar.getWeekYear(),
                    calendar.get(Calendar.WEEK_OF_YEAR)));
        } else {
            super.format(date, toAppendTo, pos);
        }
        return toAppendTo;
    }

    /**
     * Only the single-argument parse is overridden. In the default mode every call throws, and so
     * does input such as "2024-Q5" that fails the active regex.
     */
    @Override
    public Date parse(String source) throws ParseException {
        if (quarterMode) {
            Matcher matcher = QUARTER_PARSE_PATTERN.matcher(source);
            if (matcher.matches()) {
                return parseQuarter(matcher);
            }
        }
        if (weekMode) {
            Matcher matcher = WEEK_PARSE_PATTERN.matcher(source);
            if (matcher.matches()) {
                return parseWeek(matcher);
            }
        }
        throw new ParseException("日期值与格式不匹配: " + source, 0);
    }

    private Date parseQuarter(Matcher matcher) {
        Calendar calendar = newCalendar();
        calendar.set(Calendar.YEAR, Integer.parseInt(matcher.group(1)));
        // "2024-Q3" sets month (3-1)*3 = 6, which is July, giving 2024-07-01 at midnight because
        // newCalendar cleared the time fields.
        calendar.set(Calendar.MONTH, (Integer.parseInt(matcher.group(2)) - 1) * 3);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    private Date parseWeek(Matcher matcher) throws ParseException {
        final int year = Integer.parseInt(matcher.group(1));
        final int week = Integer.parseInt(matcher.group(2));
        if (week < 1 || week > 53) {
            throw new ParseException("年度周数必须在 1 到 53 之间", 0);
        }

        Calendar calendar = newCalendar();
        applyWeekRules(calendar);
        // With these week rules, "2024-1周" lands on Monday 2024-01-01.
        calendar.setWeekDate(year, week, Calendar.MONDAY);
        return calendar.getTime();
    }

    private void applyWeekRules(Calendar calendar) {
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        // 设置为4时即实现"第一周至少包含4天"的规则
        calendar.setMinimalDaysInFirstWeek(4);
    }

    /**
     * The clone keeps the format's time zone, clear zeroes every field, and non-lenient mode makes
     * out-of-range fields fail instead of rolling over.
     */
    private Calendar newCalendar() {
        Calendar calendar = (Calendar) getCalendar().clone();
        calendar.clear();
        calendar.setLenient(false);
        return calendar;
    }
}
