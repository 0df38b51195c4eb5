package org.jeecg.common.constant.enums;

import lombok.Getter;

/**
 * The channels a message is sent through.
 */
@Getter
public enum MessageTypeEnum {

    XT("system", "系统消息"),
    YJ("email", "邮件消息"),
    DD("dingtalk", "钉钉消息"),
    QYWX("wechat_enterprise", "企业微信");

    private final String type;

    private final String note;

    MessageTypeEnum(String type, String note) {
        this.type = type;
        this.note = note;
    }

    /** The channel of a type text; null when none. */
    public static MessageTypeEnum valueOfType(String type) {
        for (MessageTypeEnum e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }
}
