// Stands in for the feign-plus client library (top.crossoverjie.feign.plus), which no registry here serves;
// written from this project's callers, handing the HTTP work on to OpenFeign.
package top.crossoverjie.feign.plus.register;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Registers a bean for each {@link FeignPlusClient} interface under the base packages.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(FeignPlusClientsRegistrar.class)
public @interface EnableFeignPlusClients {
    String[] basePackages() default {};
}
