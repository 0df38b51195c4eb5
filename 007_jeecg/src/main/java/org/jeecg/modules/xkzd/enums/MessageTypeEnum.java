/*
 * Catalogue of message type codes with descriptions, indexed by code at class load so a received
 * code string can be turned back into its constant. The process listeners below import a different
 * MessageTypeEnum, from org.jeecg.common.constant.enums.
 */
package org.jeecg.modules.xkzd.enums;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum MessageTypeEnum {

    TERMINAL_ONLINE("101", "设备上线"),
    TERMINAL_OFFLINE("102", "设备下线"),

    YJBQ_XQZXLB("401", "应急备勤-需求执行列表"),

    OTHER("999", "其他");

    private String type;
    private String desc;

    private final static Map<String, MessageTypeEnum> ENUM_MAP;

    static {
        MessageTypeEnum[] values = MessageTypeEnum.values();
        // Holds the constant itself rather than its description, unlike BizTypeEnum's table.
        Map<String, MessageTypeEnum> enToCn = new HashMap<>(values.length);
        for (MessageTypeEnum value : values) {
            enToCn.put(value.getType(), value);
        }
        ENUM_MAP = Collections.unmodifiableMap(enToCn);
    }

    /**
     * Returns null for any code other than 101, 102, 401 or 999; OTHER is never substituted
     * automatically.
     */
    public static MessageTypeEnum searchEnumByType(String type) {
        return ENUM_MAP.get(type);
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    MessageTypeEnum(final String type, final String desc) {
        this.type = type;
        this.desc = desc;
    }

}
