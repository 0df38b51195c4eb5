package org.jeecg.common.system.query;

import lombok.Getter;

/**
 * How the conditions of a super query are joined.
 */
@Getter
public enum MatchTypeEnum {

    AND("AND"),
    OR("OR");

    private final String value;

    MatchTypeEnum(String value) {
        this.value = value;
    }

    /** The match type named by the text (any case); null when none. */
    public static MatchTypeEnum getByValue(Object value) {
        if (value == null) {
            return null;
        }
        for (MatchTypeEnum type : values()) {
            if (type.value.equalsIgnoreCase(value.toString())) {
                return type;
            }
        }
        return null;
    }
}
