package org.jeecg.modules.jmreport.common.util;

import java.lang.reflect.Field;

/**
 * Sets a field of an object by its name (the search object's saas conditions).
 */
public class ReflectHelper {

    private final Object obj;

    public ReflectHelper(Object obj) {
        this.obj = obj;
    }

    public void setFieldValue(String fieldName, Object value) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                field.set(obj, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
