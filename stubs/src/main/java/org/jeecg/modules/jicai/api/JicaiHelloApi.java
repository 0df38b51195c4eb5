package org.jeecg.modules.jicai.api;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * STAND-IN for the remote API of the jicai service (another service of a cloud set-up, not part
 * of this program): its hello answers with the name of the service that was called.
 */
@Component
public class JicaiHelloApi {

    @Value("${spring.application.name:youeden}")
    private String application;

    public String callHello() {
        return "hello from jicai (stand-in in " + application + ")";
    }
}
