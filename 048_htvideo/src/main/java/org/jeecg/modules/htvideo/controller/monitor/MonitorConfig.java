package org.jeecg.modules.htvideo.controller.monitor;

/**
 * Each endpoint path is appended to the monitor's address (ht.monitorPath), e.g. + GET_DOMAINS.
 */
public class MonitorConfig {

    // 域名: the setting ht.monitorPath (MonitorUtils)

    /**
     * MonitorUtils.baseBodyParams adds these two values to every request body.
     */
    public static final String accountName = "YOUR_ACCOUNT_NAME";
    public static final String pass = "YOUR_PASSWORD";
    // 电报群组
    public static final String telegramGroupId = "";

    // 获取域名接口
    public static final String GET_DOMAINS = "/api/detect/domains";
    // 创建群组
    public static final String GROUP_CREATE = "/api/detect/groupCreate";
    // 创建域名
    public static final String DOMAIN_SAVE = "/api/detect/domainCreate";
    // 删除域名
    public static final String DOMAIN_DEL = "/api/detect/domainDel";
    

}
