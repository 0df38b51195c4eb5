/*
 * Registers a Spring bean that hooks into feign-plus logging for outgoing Feign calls. The
 * request, response and exception hooks each pass their arguments straight to
 * DefaultLogInterceptor, so logging matches the library default.
 */
package org.jeecg.modules.api;

import feign.FeignException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import top.crossoverjie.feign.plus.log.DefaultLogInterceptor;

/**
 * Spring creates a single shared instance of this component.
 */
@Component
public class CustomFeignInterceptor extends DefaultLogInterceptor {

    private static final Logger log = LoggerFactory.getLogger(CustomFeignInterceptor.class);

    @Override
    public void request(String name, String path, String bodyJson) {
        super.request(name, path, bodyJson);
    }

    @Override
    public void exception(String name, String path, FeignException feignException) {
        super.exception(name, path, feignException);
    }

    @Override
    public void response(String name, String path, Object response) {
        super.response(name, path, response);
    }

}
