/*
 * Meta-annotated with Spring's @Transactional, so Spring runs any method carrying it, or any
 * method of a class carrying it, inside one transaction.
 */
package com.selbelor.common.aspect.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.transaction.annotation.Transactional;

/** Runs the method in one transaction, rolled back on the given exceptions. */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Transactional
public @interface SrmTransaction {

    // Forwarded to Transactional.rollbackFor; left empty, Spring's default applies, which rolls
    // back on unchecked exceptions and errors.
    @AliasFor(annotation = Transactional.class)
    Class<? extends Throwable>[] rollbackFor() default {};
}
