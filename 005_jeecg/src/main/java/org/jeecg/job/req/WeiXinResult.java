package org.jeecg.job.req;

import lombok.Data;

/** The answer of a WeChat download: errcode 0 and the saved file, or WeChat's error. */
@Data
public class WeiXinResult {
    private Integer errcode;
    private String errmsg;
    private String savePath;
}
