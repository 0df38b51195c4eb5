/*
 * Turns a named preset range into a pair of begin and end times and writes them, formatted to the
 * second, into a query item as a RANGE rule.
 */
package org.jeecg.modules.extbpm.process.adapter.mq.utils.date;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.modules.minides.enums.SystemDateRangeEnums;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;

/**
 * Fills a query item with a preset date range (SystemDateRangeEnums): from the first to the last second of it.
 */
public class DateRangeUtils {

    public static void fillDateRange(String rangeName, SuperQueryItem item) {
        // valueOf throws IllegalArgumentException for a name that is not a constant, for example
        // one that SystemDateRangeEnums.exist rejects.
        Date[] range = getDateRangeByEnum(SystemDateRangeEnums.valueOf(rangeName));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        item.setRule(QueryRuleEnum.RANGE);
        item.setBeginVal(format.format(range[0]));
        item.setEndVal(format.format(range[1]));
    }

    /** The first and the last second of a preset date range. */
    public static Date[] getDateRangeByEnum(SystemDateRangeEnums range) {
        Calendar begin = Calendar.getInstance();
        // Without Monday as the first day, setting DAY_OF_WEEK to Monday on a Sunday could move
        // forward into the next week under some locales.
        begin.setFirstDayOfWeek(Calendar.MONDAY);
        begin.set(Calendar.HOUR_OF_DAY, 0);
        begin.set(Calendar.MINUTE, 0);
        begin.set(Calendar.SECOND, 0);
        begin.set(Calendar.MILLISECOND, 0);
        if (range.getUnit() == Calendar.WEEK_OF_YEAR) {
            begin.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        } else if (range.getUnit() == Calendar.MONTH) {
            begin.set(Calendar.DAY_OF_MONTH, 1);
        } else if (range.getUnit() == Calendar.YEAR) {
            begin.set(Calendar.DAY_OF_YEAR, 1);
        }
        // For lastWeek, this moves from this week's Monday at 00:00:00 back to the previous
        // Monday.
        begin.add(range.getUnit(), range.getOffset());
        Calendar end = (Calendar) begin.clone();
        end.add(range.getUnit(), 1);
        // One unit later minus one second gives the range's last second, for example the previous
        // Sunday at 23:59:59.
        end.add(Calendar.SECOND, -1);
        return new Date[]{begin.getTime(), end.getTime()};
    }
}
