package org.jeecg.common.constant.enums;

/**
 * Device models (sys_category codes, third level) that the equipment records name; the three
 * interrogation hosts of which a site holds at most one.
 */
public enum SbxhType {
    GS_SXZJ("gs_sxzj", "审讯主机（GS）"),
    HK_SXZJ("hk_sxzj", "审讯主机（海康）"),
    TD_SXZJ("td_sxzj", "审讯主机（TD）");

    private final String code;
    private final String name;

    SbxhType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
