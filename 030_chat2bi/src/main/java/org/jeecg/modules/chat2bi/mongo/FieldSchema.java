/*
 * Describes one field by its name and a type string taken from the TYPE_ constants, plus an
 * enabled flag and a reason. INTEGER_TYPES and NUMERIC_TYPES let callers test type membership.
 * Both sets hold only upper-case strings, so callers must upper-case a type before looking it up,
 * as CalciteSqlHelper.toDisplayType does before its switch. Fields start enabled unless the
 * four-argument constructor or setEnabled turns them off.
 */
package org.jeecg.modules.chat2bi.mongo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 一个字段的类型与启用状态。
 *
 * <p>{@code enabled=false} 表示该字段不可用，{@code reason} 说明原因。
 */
public class FieldSchema {

    /**
     * These values serve both as set members and as switch labels elsewhere, so changing their
     * spelling changes matching.
     */
    public static final String TYPE_INTEGER = "INTEGER";
    public static final String TYPE_INT64 = "INT64";
    public static final String TYPE_DOUBLE = "DOUBLE";
    public static final String TYPE_DECIMAL128 = "DECIMAL128";
    public static final String TYPE_VARCHAR = "VARCHAR";
    public static final String TYPE_BOOLEAN = "BOOLEAN";
    public static final String TYPE_TIMESTAMP = "TIMESTAMP";
    public static final String TYPE_OBJECTID = "OBJECTID";
    public static final String TYPE_DOCUMENT = "DOCUMENT";
    public static final String TYPE_ARRAY = "ARRAY";
    public static final String TYPE_MIXED = "MIXED";

    // 整数类型与数值类型集合
    public static final Set<String> INTEGER_TYPES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(TYPE_INTEGER, TYPE_INT64)));
    /**
     * A superset of INTEGER_TYPES that adds DOUBLE and DECIMAL128. BOOLEAN, TIMESTAMP and OBJECTID
     * are not numeric.
     */
    public static final Set<String> NUMERIC_TYPES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                    TYPE_INTEGER, TYPE_INT64, TYPE_DOUBLE, TYPE_DECIMAL128)));

    private String name;
    private String dataType;
    /**
     * Defaults to true, and the two-argument constructor keeps that default.
     */
    private boolean enabled = true;
    private String reason;

    public FieldSchema() {
    }

    public FieldSchema(String name, String dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public FieldSchema(String name, String dataType, boolean enabled, String reason) {
        this.name = name;
        this.dataType = dataType;
        this.enabled = enabled;
        this.reason = reason;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        // Gives, for example, "amount:INT64" or "_id:OBJECTID(disabled)"; reason is not included.
        return name + ":" + dataType + (enabled ? "" : "(disabled)");
    }
}
