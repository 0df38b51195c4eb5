package org.jeecg.modules.eoa.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

/**
 * Registers the @ServerEndpoint beans (the chat sockets /eoaSocket/{userId} and
 * /eoaNewChatSocket/{userId}/{messageId}) with the embedded server's javax websocket container.
 */
@Configuration
@ConditionalOnWebApplication
public class EoaWebSocketConfig {

    @Bean
    @ConditionalOnMissingBean
    public ServerEndpointExporter serverEndpointExporter() {
        return new ServerEndpointExporter();
    }
}
