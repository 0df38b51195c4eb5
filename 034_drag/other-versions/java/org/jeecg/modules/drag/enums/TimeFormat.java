/*
 * Maps time granularity codes "1" to "5" onto %-style date patterns, each adding one field, from
 * year alone up to minute. fromType and getValueByType find a constant by its code and return null
 * when the input is empty or unknown.
 */
package org.jeecg.modules.drag.enums;

import org.jeecg.modules.drag.util.ValueUtil;

/**
 * 时间格式化
 */
public enum TimeFormat {
    // 年
    YEAR("1", "%Y"),
    // 月
    MONTH("2", "%Y-%m"),
    // 日
    DAY("3", "%Y-%m-%d"),
    // 小时
    HOUR("4", "%Y-%m-%d %H"),
    // 分钟
    MINUTE("5", "%Y-%m-%d %H:%M");

    private String type;
    private String value;

    public static TimeFormat[] all() {
        return values().clone();
    }

    /**
     * This takes a constant name such as "DAY", and Enum.valueOf throws when the name is unknown.
     */
    public static TimeFormat fromName(String name) {
        return Enum.valueOf(TimeFormat.class, name);
    }

    TimeFormat(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    /**
     * Changing a pattern here alters the shared constant for every later caller.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public static TimeFormat fromType(String type) {
        if (ValueUtil.isEmpty((Object) type)) {
            return null;
        }
        for (TimeFormat val : all()) {
            if (val.getType().equals(type)) {
                return val;
            }
        }
        return null;
    }

    /**
     * For example, getValueByType("3") returns "%Y-%m-%d", and "6" or an empty code returns null.
     */
    public static String getValueByType(String type) {
        if (ValueUtil.isEmpty((Object) type)) {
            return null;
        }
        for (TimeFormat enmu : all()) {
            if (enmu.getType().equals(type)) {
                return enmu.getValue();
            }
        }
        return null;
    }
}
