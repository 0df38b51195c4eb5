package org.jeecg.common.util;

import java.lang.reflect.Field;

import org.springframework.util.ReflectionUtils;

/**
 * Reads fields that a class does not expose.
 */
public class ReflectHelper {

    private ReflectHelper() {
    }

    /** The value of the named field of the object (declared in its class or a superclass), or null when there is none. */
    public static Object getFieldVal(String fieldName, Object obj) {
        Field field = obj == null ? null : ReflectionUtils.findField(obj.getClass(), fieldName);
        if (field == null) {
            return null;
        }
        ReflectionUtils.makeAccessible(field);
        return ReflectionUtils.getField(field, obj);
    }
}
