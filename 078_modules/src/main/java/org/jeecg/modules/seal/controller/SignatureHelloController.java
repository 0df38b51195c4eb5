/*
 * Exposes a single GET endpoint under /signature that delegates to the injected JicaiHelloApi and
 * returns its string, listed in Swagger under the signature示例 tag.
 */
package org.jeecg.modules.seal.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.jeecg.modules.jicai.api.JicaiHelloApi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "signature示例")
@RestController
@RequestMapping("/signature")
public class SignatureHelloController {

    private static final Logger log = LoggerFactory.getLogger(SignatureHelloController.class);

    @Autowired
    private JicaiHelloApi jicaiHelloApi;

    @ApiOperation(value = "hello", notes = "对外服务接口")
    @GetMapping(value = "/hello")
    public String sayHello() {
        // The string from callHello is returned unchanged, and any exception from it propagates to
        // the request.
        return jicaiHelloApi.callHello();
    }
}
