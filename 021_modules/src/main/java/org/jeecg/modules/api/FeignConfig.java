package org.jeecg.modules.api;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import top.crossoverjie.feign.plus.decoder.FeignErrorDecoder;
import top.crossoverjie.feign.plus.register.EnableFeignPlusClients;

/**
 * Only interfaces under org.jeecg.modules.pad.api are registered as Feign clients.
 */
@EnableFeignPlusClients(basePackages = {"org.jeecg.modules.pad.api"})
@Configuration
public class FeignConfig {
    /**
     * 解析异常返回值类型，可根据实际情况调整
     */
    @Bean
    public FeignErrorDecoder feignExceptionDecoder(){
        // Every error response is turned into a RuntimeException whose message is
        // the raw error response body.
        return (methodName, response, e) -> {
            return new RuntimeException(String.valueOf(response), e);
        };
    }

}
