package org.jeecg.modules.minides.enums;

import java.util.Calendar;

/**
 * The preset date ranges a simple flow's condition can name as a system variable: the range's unit
 * (a Calendar field) and how many units it lies from the current one.
 */
public enum SystemDateRangeEnums {
    today(Calendar.DAY_OF_MONTH, 0), yesterday(Calendar.DAY_OF_MONTH, -1), tomorrow(Calendar.DAY_OF_MONTH, 1),
    thisWeek(Calendar.WEEK_OF_YEAR, 0), lastWeek(Calendar.WEEK_OF_YEAR, -1), nextWeek(Calendar.WEEK_OF_YEAR, 1),
    thisMonth(Calendar.MONTH, 0), lastMonth(Calendar.MONTH, -1), nextMonth(Calendar.MONTH, 1),
    thisYear(Calendar.YEAR, 0), lastYear(Calendar.YEAR, -1), nextYear(Calendar.YEAR, 1);

    private final int unit;
    private final int offset;

    SystemDateRangeEnums(int unit, int offset) {
        this.unit = unit;
        this.offset = offset;
    }

    public int getUnit() {
        return unit;
    }

    public int getOffset() {
        return offset;
    }

    public static boolean exist(String name) {
        for (SystemDateRangeEnums e : values()) {
            if (e.name().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
