package org.jeecg.modules.system.vo;

import lombok.Data;

/**
 * A person as the PKI sign-in service describes them.
 */
@Data
public class PersonVo {
    private String idcard;
    private String positionCode;
    private String userName;
    private String dutyCode;
    private String orgCode;
    private String mobile;
}
