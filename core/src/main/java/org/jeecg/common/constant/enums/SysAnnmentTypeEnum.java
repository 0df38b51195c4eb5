package org.jeecg.common.constant.enums;

import lombok.Getter;

/**
 * The business types of an announcement, which tell the front end what to open.
 */
@Getter
public enum SysAnnmentTypeEnum {

    /** A workflow task to handle. */
    BPM("bpm", "流程"),
    /** A workflow copy to read. */
    BPM_VIEW("bpm_cc", "流程抄送");

    private final String type;

    private final String note;

    SysAnnmentTypeEnum(String type, String note) {
        this.type = type;
        this.note = note;
    }
}
