package org.jeecg.common.aspect.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Writes an operation-log row (sys_log) for each call of the annotated method.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AutoLog {

    /** What was done. */
    String value() default "";

    /** 1 log-in, 2 operation. */
    int logType() default 2;

    /** 1 query, 2 add, 3 edit, 4 delete, 5 import, 6 export; 0 means: from the method's name. */
    int operateType() default 0;
}
