/*
 * Marks a method or class with a boolean flag kept at runtime for reflection; the flag is true
 * unless set explicitly.
 */
package org.jeecg.modules.jmreport.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface JimuSignature {
    
    boolean value() default true;
}
