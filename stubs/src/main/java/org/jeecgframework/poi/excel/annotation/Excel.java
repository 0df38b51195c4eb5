// Stands in for the maker's Excel library (org.jeecgframework.poi), written from this project's callers on Apache POI.
package org.jeecgframework.poi.excel.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One sheet column per annotated field, in declaration order (superclass fields first).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Excel {
    /** head text, also the name the import matches */
    String name();

    /** column width in characters */
    double width() default 10;

    /** date pattern for Date and java.time values */
    String format() default "";

    /** dictionary code; with dictTable it is the table's code column */
    String dicCode() default "";

    /** table of a table dictionary */
    String dictTable() default "";

    /** text column of a table dictionary */
    String dicText() default "";

    /** text written after the value, dropped again on import */
    String suffix() default "";
}
