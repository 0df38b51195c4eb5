/*
 * Maps aggregation codes "1" to "5" onto the lower-case function names sum, max, min, avg and
 * count. fromType and getValueByType scan the constants by code and return null when the input is
 * empty or unknown, and withSuffix turns a recognised function name into a name followed by an
 * underscore.
 */
package org.jeecg.modules.drag.enums;

import org.jeecg.modules.drag.util.ValueUtil;

/**
 * 聚合类型
 */
public enum AggregateType {
    // 求和
    SUM("1", "sum"),
    // 最大值
    MAX("2", "max"),
    // 最小值
    MIN("3", "min"),
    // 平均值
    AVG("4", "avg"),
    // 计数
    COUNT("5", "count");

    /**
     * type is the numeric code used for lookups, and value is the function name.
     */
    private String type;
    private String value;

    /**
     * The array is copied, so a caller can change it without affecting later lookups.
     */
    public static AggregateType[] all() {
        return values().clone();
    }

    public static AggregateType fromName(String name) {
        // This matches constant names such as "SUM", not codes or function names. Enum.valueOf
        // throws for unknown names.
        return Enum.valueOf(AggregateType.class, name);
    }

    AggregateType(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public static String withSuffix(String value) {
        if (ValueUtil.isNotEmpty((Object) value)) {
            for (AggregateType enmu : all()) {
                if (enmu.getValue().equals(value)) {
                    // For example, withSuffix("avg") returns "avg_". The match is case-sensitive,
                    // so "AVG" or "median" gives "".
                    return enmu.getValue() + "_";
                }
            }
        }
        return "";
    }

    public String getType() {
        return type;
    }

    /**
     * The setters change the shared constant, so later lookups everywhere see the new code or
     * name.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public static AggregateType fromType(String type) {
        if (ValueUtil.isEmpty((Object) type)) {
            return null;
        }
        for (AggregateType val : all()) {
            if (val.getType().equals(type)) {
                return val;
            }
        }
        return null;
    }

    /**
     * For example, getValueByType("4") returns "avg", and "9" returns null.
     */
    public static String getValueByType(String type) {
        if (ValueUtil.isEmpty((Object) type)) {
            return null;
        }
        for (AggregateType enmu : all()) {
            if (enmu.getType().equals(type)) {
                return enmu.getValue();
            }
        }
        return null;
    }
}
