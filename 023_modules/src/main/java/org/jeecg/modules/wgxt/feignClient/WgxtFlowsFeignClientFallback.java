/*
 * Spring Cloud OpenFeign fallback factory that never supplies a substitute client: it throws a
 * RuntimeException wrapping the cause, so callers see the failure.
 */
package org.jeecg.modules.wgxt.feignClient;

import org.springframework.cloud.openfeign.FallbackFactory;
import org.springframework.stereotype.Component;

@Component
public class WgxtFlowsFeignClientFallback implements FallbackFactory<WgxtFlowsService> {

    @Override
    public WgxtFlowsService create(Throwable cause) {
       throw new RuntimeException("当前流程调用【物管系统(wgxt-server)】服务失败;", cause);
    }
}
