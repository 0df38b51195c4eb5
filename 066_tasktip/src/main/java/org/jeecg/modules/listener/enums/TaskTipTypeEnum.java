package org.jeecg.modules.listener.enums;

/**
 * The channels a task reminder goes through (a process's notify_way holds the types, comma
 * separated; the types are those of 022's ChannelType) and the message template each one sends.
 * The template codes are names this build gives: no caller or seeded template names them.
 */
public enum TaskTipTypeEnum {

    XT("system", "bpm_task_tip_system"),
    YJ("email", "bpm_task_tip_email"),
    DD("dingtalk", "bpm_task_tip_dingtalk"),
    QYWX("wechat_enterprise", "bpm_task_tip_wechat_enterprise");

    private final String type;

    private final String code;

    TaskTipTypeEnum(String type, String code) {
        this.type = type;
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }
}
