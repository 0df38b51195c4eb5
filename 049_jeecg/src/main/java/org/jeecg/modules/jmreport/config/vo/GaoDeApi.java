/*
 * Holds an API key and secret key pair, with Lombok generating the accessors.
 */
package org.jeecg.modules.jmreport.config.vo;

import lombok.Data;

@Data
public class GaoDeApi {
    /**
     * API key
     */
    private String apiKey;

    /**
     * 秘钥
     */
    private String secretKey;
}
