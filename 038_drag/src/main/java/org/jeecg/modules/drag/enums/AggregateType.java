/*
 * Maps the aggregate codes "1" to "4" to the function names sum, max, min and avg, with lookups by
 * code, by constant name and by function name. Each lookup scans allConstants in declaration
 * order. It returns null, or "" for getValueWithSuffix, when the input is empty or matches
 * nothing.
 */
package org.jeecg.modules.drag.enums;

import org.jeecg.common.util.oConvertUtils;

/**
 * 聚合类型
 *
 */
public enum AggregateType {

    SUM("1", "sum"),
    MAX("2", "max"),
    MIN("3", "min"),
    AVG("4", "avg");
    
    //获取所有变量
    public static AggregateType[] allConstants() {
        // Callers get their own array, so changing it has no effect on the enum.
        return values().clone();
    }

    public static AggregateType fromName(String name) {
        // Matches the constant name, such as "SUM", not the code or the function name. An unknown
        // name throws IllegalArgumentException and null throws NullPointerException.
        return Enum.valueOf(AggregateType.class, name);
    }
    private AggregateType(String type, String value) {
        this.type = type;
        this.value = value;
    }
    private String type;
    private String value;

    public String getType() {
        return type;
    }

    /**
     * Constants are shared, so this changes the code for every caller in the JVM, and the lookups
     * below then match the new code.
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
        if (oConvertUtils.isEmpty(type)) {
            return null;
        }
        AggregateType[] values = AggregateType.allConstants();
        for (AggregateType value : values) {
            // Example: "2" returns MAX, while "5" falls through to null.
            if (value.getType().equals(type)) {
                return value;
            }
        }
        return null;
    }

    public static String getValueByType(String type) {
        if (oConvertUtils.isEmpty(type)) {
            return null;
        }
        AggregateType[] values = AggregateType.allConstants();
        for (AggregateType value : values) {
            if (value.getType().equals(type)) {
                return value.getValue();
            }
        }
        return null;
    }

    /** The function name with "_" appended ("sum" gives "sum_"); "" for an empty or unknown one. */
    public static String getValueWithSuffix(String value) {
        if (oConvertUtils.isNotEmpty(value)) {
            for (AggregateType t : allConstants()) {
                // Matches the function name, not the code: "max" gives "max_", while "2" gives "".
                if (t.getValue().equals(value)) {
                    return t.getValue() + "_";
                }
            }
        }
        return "";
    }
}
