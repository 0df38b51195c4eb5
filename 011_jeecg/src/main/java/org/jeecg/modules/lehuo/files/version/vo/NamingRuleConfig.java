/*
 * Naming configuration made of a base name, a separator, date settings, version settings and an
 * ordered list of items, each with a key, label and enabled flag.
 */
package org.jeecg.modules.lehuo.files.version.vo;

import java.util.List;

import lombok.Data;

/**
 * 命名规则配置
 */
@Data
public class NamingRuleConfig {
    private String baseName;
    private String separator;
    private String dateFormat;
    private String dateSource;
    private String customDate;
    private String versionPrefix;
    private String versionFormat;
    /**
     * The Integer and Boolean wrapper fields may be null when unset, so any reader must handle
     * null.
     */
    private Integer startVersion;
    private Boolean hasDate;
    private Boolean hasVersion;
    private List<OrderItem> orderList;
    
    @Data
    public static class OrderItem {
        private String key;
        private String label;
        private Boolean enabled;
    }
}
