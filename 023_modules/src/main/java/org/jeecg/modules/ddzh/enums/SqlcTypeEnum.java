/*
 * Defines three flow types, each pairing a code string with a display label. Codes can be looked
 * up two ways: through a prebuilt map or by scanning values().
 */
package org.jeecg.modules.ddzh.enums;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum SqlcTypeEnum
{
    RSSQ("1", "入所流程"),
    CRSQ("2", "出所流程"),
    DDLC("3", "督导流程");

    private String code;
    private String value;

    /**
     * Built once in the static block from every constant's code and wrapped unmodifiable, so later
     * writes to it throw.
     */
    private static final Map<String, SqlcTypeEnum> ENUM_MAP;

    static
    {
        SqlcTypeEnum[] values = values();
        Map<String, SqlcTypeEnum> enToCn = new HashMap<>(values.length);
        for (SqlcTypeEnum value : values)
        {
            enToCn.put(value.getCode(), value);
        }
        ENUM_MAP = Collections.unmodifiableMap(enToCn);
    }


    /**
     * Returns null for an unknown or null code; for example "2" yields CRSQ.
     */
    public static SqlcTypeEnum searchEnumByType(String type)
    {
        return ENUM_MAP.get(type);
    }

    /**
     * Scans constants in declaration order; a null code returns null, because equals on a non-null
     * code is then false.
     */
    public static String getValue(String code) {
        for (SqlcTypeEnum tfType : values()) {
            if (tfType.getCode().equals(code)) {
                return tfType.getValue();
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    SqlcTypeEnum(String code, String value) {
        this.code = code;
        this.value = value;
    }
}
