/*
 * Registers a NullMongoTemplate as the singleton bean named mongoTemplate when the SqlDataFactory
 * condition matches, so that name resolves in sql mode.
 */
package org.jeecg.modules.online.desform.datafactory.mongo.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.MongoTemplate;

import org.jeecg.modules.online.desform.datafactory.source.SqlDataFactory;

/**
 * 描述 sql 模式下提供 mongoTemplate 的配置类 <br>
 *
 */
@Configuration("mongoTemplateConfig")
@Conditional(SqlDataFactory.class)
public class MongoTemplateConfig {
	@Bean(name = "mongoTemplate")
	public MongoTemplate mongoTemplate() {
		return new NullMongoTemplate();
	}
}
