/*
 * Runtime-retained type annotation that is itself meta-annotated with Spring's @Component, so
 * classes carrying it are treated as components by component scanning; value is optional and
 * defaults to an empty string.
 */
package org.jeecg.modules.jmreport.desreport.express.enhance.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * @Description: 自定义表达式
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Component
public @interface CustomExpress {
    String value() default "";
}
