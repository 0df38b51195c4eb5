package org.jeecg.modules.system.vo;

import lombok.Data;

/**
 * What the PKI sign-in service tells of a user token: the person's id and organisation code.
 */
@Data
public class UserTokenVo {
    private String id;
    private String orgCode;
}
