// Stand-in for the outside library org.jeecgframework.minidao, written from this project's callers only.
package org.jeecgframework.minidao.aspect;

import java.lang.reflect.Field;

/**
 * A hook that a Spring bean implements to fill an entity before a DAO writes it: the DAO calls
 * {@link #onInsert} for each entity argument of an INSERT and {@link #onUpdate} for an UPDATE.
 */
public interface EmptyInterceptor {

    boolean onInsert(Field[] fields, Object obj);

    boolean onUpdate(Field[] fields, Object obj);

    boolean onSelect(Field[] fields, Object obj);
}
