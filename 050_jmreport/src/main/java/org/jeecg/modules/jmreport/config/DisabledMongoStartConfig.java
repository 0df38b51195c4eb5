package org.jeecg.modules.jmreport.config;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.context.annotation.Configuration;

/**
 * 去掉报表模块的 mongoDb 连接启动
 */
@Configuration("disabledMongoStartConfig")
@EnableAutoConfiguration(exclude = {MongoAutoConfiguration.class, MongoDataAutoConfiguration.class})
@ConditionalOnClass({MongoAutoConfiguration.class, MongoDataAutoConfiguration.class})
public class DisabledMongoStartConfig {

}
