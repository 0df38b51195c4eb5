/*
 * Binds settings under the jeecg.bpm prefix into a Spring bean. cancelRestrictionEnabled stays
 * false unless the property is set.
 */
package org.jeecg.modules.bpm.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 流程配置类
 */
@Getter
@Setter
@Component("bpmProcessProperties")
@ConfigurationProperties(prefix = BpmProcessProperties.PREFIX)
public class BpmProcessProperties {
    /**
     * Shared prefix, so a property such as jeecg.bpm.cancel-restriction-enabled maps onto the
     * field below.
     */
    public static final String PREFIX = "jeecg.bpm";
    // 允许防止非法撤回功能
    private boolean cancelRestrictionEnabled = false;
}
