// Stands in for the feign-plus client library (top.crossoverjie.feign.plus), which no registry here serves;
// written from this project's callers, handing the HTTP work on to OpenFeign.
package top.crossoverjie.feign.plus.contract;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The annotated parameter's fields are sent as query parameters. */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface SpringQueryMap {
}
