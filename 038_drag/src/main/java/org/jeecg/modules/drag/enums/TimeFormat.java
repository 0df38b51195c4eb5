/*
 * Maps the time-grouping codes "1" to "5" to date format patterns from year down to minute, each
 * pattern adding one unit to the one before. fromType returns the constant and getFormatByType
 * returns its pattern. Both scan in declaration order and return null for empty or unknown codes.
 */
package org.jeecg.modules.drag.enums;

import org.jeecg.common.util.oConvertUtils;

/**
 * 时间格式化
 *
 */
public enum TimeFormat {

    YEAR("1", "%Y"),
    MONTH("2", "%Y-%m"),
    DAY("3", "%Y-%m-%d"),
    HOUR("4", "%Y-%m-%d %H"),
    MINUTE("5", "%Y-%m-%d %H:%M");

    //获取所有变量
    public static TimeFormat[] allConstants() {
        return values().clone();
    }

    public static TimeFormat fromName(String name) {
        return Enum.valueOf(TimeFormat.class, name);
    }
    private TimeFormat(String type, String format) {
        this.type = type;
        this.format = format;
    }
    private String type;
    private String format;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the pattern field, and setValue writes that same field.
     */
    public String getValue() {
        return format;
    }

    public void setValue(String value) {
        this.format = value;
    }

    public static TimeFormat fromType(String type) {
        if (oConvertUtils.isEmpty(type)) {
            return null;
        }
        TimeFormat[] values = TimeFormat.allConstants();
        for (TimeFormat value : values) {
            if (value.getType().equals(type)) {
                return value;
            }
        }
        return null;
    }
    
    public static String getFormatByType(String type) {
        if (oConvertUtils.isEmpty(type)) {
            return null;
        }
        TimeFormat[] values = TimeFormat.allConstants();
        for (TimeFormat value : values) {
            // Example: "3" gives "%Y-%m-%d" and "6" gives null.
            if (value.getType().equals(type)) {
                return value.getValue();
            }
        }
        return null;
    }


}
