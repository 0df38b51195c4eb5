package org.jeecg.config.vo;

import lombok.Data;

/**
 * The settings of the Baidu AI account.
 */
@Data
public class BaiduApi {

    private String appId;

    private String apiKey;

    private String secretKey;
}
