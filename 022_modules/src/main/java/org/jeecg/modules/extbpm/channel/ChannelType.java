/*
 * Lists the notification channels, each pairing a type string with a code string. codeOfType maps
 * a caller's type to the code of the first channel, in declaration order, whose type begins that
 * string.
 */
package org.jeecg.modules.extbpm.channel;

/**
 * 流程抄送/签名/抄送的通知渠道
 */
public enum ChannelType {
    /** 站内信 */
    XT("system", "bpm_system"),

    /** 邮箱 */
    YJ("email", "bpm_email"),

    /** 钉钉通知 */
    DD("dingtalk", "bpm_dingtalk"),
    /** 企业微信通知 */
    QYWX("wechat_enterprise", "bpm_wechat_enterprise");

    String type;
    String code;

    public static ChannelType[] copyValues() {return values().clone();}
    public static ChannelType fromName(String name) { return Enum.valueOf(ChannelType.class, name); }

    ChannelType(String type, String code) {
        this.type = type;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The setters change fields on the shared constant, so every later codeOfType call sees the
     * new values.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    // 根据type 查找对应的code
    public static String codeOfType(String type) {
        // Matching is by prefix, so "email_notice" yields "bpm_email". A type that matches no
        // channel returns null, and a null type throws NullPointerException.
        for (ChannelType cType : copyValues()) {
            if (type.startsWith(cType.getType())) {
                return cType.getCode();
            }
        }
        return null;
    }
}
