package org.jeecg.modules.xkzd.enums;

/**
 * 申请状态 of a request's process row (TabXkzdFlw.bizStatus): waiting for review while its process runs, passed at its end.
 */
public enum BizStatusEnum {
    WAIT_AUDIT("1", "待审核"),
    PASS_AUDIT("2", "审核通过");

    private final String type;
    private final String desc;

    BizStatusEnum(String type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
