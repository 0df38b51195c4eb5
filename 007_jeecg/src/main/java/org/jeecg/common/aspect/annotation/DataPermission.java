package org.jeecg.common.aspect.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a route's {@link org.jeecg.common.api.dto.ObjDataDto} argument: it is filled with the SQL
 * condition of the logged-in user's data rules on the given columns (aliases of the route's
 * query). The user sees the rows of his departments ({@link #orgAuth}), of the objects whose case
 * he handles ({@link #dataAuth}) and the rows he created ({@link #creatAilas}).
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DataPermission {

    /** The column of the row's object number (dxbh). */
    String dxbhAilas() default "";

    /** Whether the rows of the objects whose case the user handles are let through. */
    boolean dataAuth() default false;

    /** The column of the row's department id. */
    String depAilas() default "";

    /** Whether the rows of the user's departments are let through. */
    boolean orgAuth() default false;

    /** The column of the row's creator (user name); the user's own rows are let through. */
    String creatAilas() default "";
}
