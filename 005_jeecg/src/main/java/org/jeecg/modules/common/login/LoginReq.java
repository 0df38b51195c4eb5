package org.jeecg.modules.common.login;

import lombok.Data;

/** A member's log-in through the WeChat official account. */
@Data
public class LoginReq {
    private String code;
    private String openid;
    private String nickName;
    private String headimgurl;
    /** the member who invited this one */
    private String vid;
}
