// Stands in for the feign-plus client library (top.crossoverjie.feign.plus), which no registry here serves;
// written from this project's callers, handing the HTTP work on to OpenFeign.
package top.crossoverjie.feign.plus.register;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an interface as an HTTP client of the server at {@code url}:{@code port} (placeholders allowed).
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface FeignPlusClient {
    String name();

    String url();

    String port() default "";
}
