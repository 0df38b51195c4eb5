package org.jeecg.boot.starter.lock.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jeecg.boot.starter.lock.enums.LockModel;

/**
 * Stand-in for the maker's lock starter (not served by the registries here): the method runs while holding the
 * lock of lockKey (taken by JLockAspect), waiting at most waitTime milliseconds for it.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JLock {

    String lockKey();

    long expireSeconds() default 30000;

    long waitTime() default 10000;

    LockModel lockModel() default LockModel.REENTRANT;
}
