package org.jeecg.common.system.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An enum that is a dictionary: its static {@code getDictList()} gives the items of the
 * dictionary code {@link #value()}, which the system API's dictionary look-ups serve.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface EnumDict {

    /** The dictionary code. */
    String value();
}
