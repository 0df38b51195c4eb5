/*
 * Lombok @Data bean for license contents: business data map, validity in milliseconds and issue
 * timestamp, both longs defaulting to 0.
 */
package org.jeecg.modules.jmreport.plugin.utils;

import java.util.Map;

import lombok.Data;

@Data
public class LicenseContent {
    /**
     * 授权主体对应的业务数据
     */
    private Map<String, Object> bizData;
    /**
     * 授权有效期，单位毫秒
     */
    private long expiryTime;
    /**
     * 签发时间戳
     */
    private long issuedTime;
}
