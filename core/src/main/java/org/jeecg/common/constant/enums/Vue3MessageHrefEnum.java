package org.jeecg.common.constant.enums;

/**
 * The business types a message's data carries (NOTICE_MSG_BUS_TYPE), which tell the front end
 * what kind of message it opens.
 */
public enum Vue3MessageHrefEnum {

    /** A process's own system message (a message node of a simple flow), not a task to handle. */
    BPM_SYSTEM_MSG("bpm_system_msg");

    private final String busType;

    Vue3MessageHrefEnum(String busType) {
        this.busType = busType;
    }

    public String getBusType() {
        return busType;
    }
}
