package org.jeecg.modules.listener.enums;

import org.jeecg.modules.extbpm.channel.ChannelType;

/**
 * The channels a task reminder goes through (a process's notify_way holds the types, comma
 * separated) and the message template each one sends: the process module's {@link ChannelType}.
 */
public enum TaskTipTypeEnum {

    XT(ChannelType.XT),
    YJ(ChannelType.YJ),
    DD(ChannelType.DD),
    QYWX(ChannelType.QYWX);

    private final ChannelType channel;

    TaskTipTypeEnum(ChannelType channel) {
        this.channel = channel;
    }

    public String getType() {
        return channel.getType();
    }

    public String getCode() {
        return channel.getCode();
    }
}
