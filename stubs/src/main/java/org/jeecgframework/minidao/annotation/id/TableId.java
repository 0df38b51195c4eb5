// Stand-in for the outside library org.jeecgframework.minidao, written from this project's callers only.
package org.jeecgframework.minidao.annotation.id;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The entity's key field; an insert through a DAO fills it when it is empty. */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TableId {
    IdType type();
}
