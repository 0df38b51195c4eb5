package org.jeecg.common.constant.enums;

/**
 * The HTML mails the process module sends; each names its message template (sys_message_template).
 */
public enum EmailTemplateEnum {

    /** A process task copied to a user. */
    BPM_CC_EMAIL("bpm_cc_email"),
    /** 流程催办 */
    BPM_CUIBAN_EMAIL("bpm_cuiban_email");

    private final String code;

    EmailTemplateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
