/*
 * Registers a fallback IOnlDragExternalService only when the context has no other bean of that
 * type, so an application bean of that type takes its place.
 */
package org.jeecg.modules.drag.config.external;

import org.jeecg.modules.drag.service.IOnlDragExternalService;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration("OnlDragExternalServiceConfiguration")
public class ExternalServiceConfig {

  @Bean("defaultOnlDragExternalService")
  @ConditionalOnMissingBean(IOnlDragExternalService.class)
  public IOnlDragExternalService onlDragExternalService() {
    // The anonymous class overrides nothing, so every call gets whatever the interface itself
    // defines.
    return new IOnlDragExternalService() {};
  }
}
