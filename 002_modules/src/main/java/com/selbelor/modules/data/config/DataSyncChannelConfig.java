package com.selbelor.modules.data.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.messaging.SubscribableChannel;

/**
 * The channel "input" that the data-sync listener reads its change messages from. The program
 * has no message-broker binder, so messages are sent to this channel in-process.
 */
@Configuration
public class DataSyncChannelConfig {

    @Bean(name = "input")
    public SubscribableChannel input() {
        return new DirectChannel();
    }
}
