package org.jeecg.modules.chat2bi.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Chat2BI 业务自动配置类
 * <p>
 * 本模块的 dao / service / controller 等组件由 @ComponentScan 扫描注册。
 */
@Configuration("chat2biAutoConfiguration")
@ComponentScan(basePackages = "org.jeecg.modules.chat2bi")
public class Chat2biAutoConfiguration {
}
