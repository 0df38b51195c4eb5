package org.jeecg.job.req;

import lombok.Data;

/** A WeChat official-account log-in: the code or openid, the profile, and the inviting member (vid). */
@Data
public class BinYuanWxLoginBean {
    private String code;
    private String openid;
    private String nickName;
    private String headimgurl;
    private String vid;
}
