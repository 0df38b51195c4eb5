package org.jeecg.config.vo;

import lombok.Data;

/**
 * The settings of the WeChat payment account.
 */
@Data
public class WeiXinPay {

    private String appId;

    private String mchId;

    private String apiKey;

    private String certPath;

    /** Whether features are limited to VIP members. */
    private Boolean openVipLimit = false;
}
