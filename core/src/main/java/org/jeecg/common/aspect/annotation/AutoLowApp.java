package org.jeecg.common.aspect.annotation;

import org.jeecg.common.constant.enums.LowAppAopEnum;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that adds or deletes a low-code application's part (form, dashboard, process).
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AutoLowApp {

    LowAppAopEnum action();

    /** desform, drag or bpm. */
    String bizType();
}
