/*
 * Date and integer helpers for expression-function arguments. No method computes anything itself.
 * Each one hands its arguments to ReflectionInvoker.invoke along with its own method name, its
 * return type and a descriptor string, then casts whatever comes back. Behavior therefore rests
 * entirely on what that call resolves. All five methods pass the same two leading strings and null
 * in the fifth position.
 */
package org.jeecg.modules.online.desform.function.util;

import com.googlecode.aviator.runtime.type.AviatorObject;

import java.util.Calendar;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.online.desform.controller.ReflectionInvoker;

@Slf4j
public class FunctionArgUtil {

    /**
     * The cast to Long throws ClassCastException if the delegate returns another type; a null
     * result passes through as null.
     */
    public static Long getDateLongVal(String dateVal) {
        return (Long) ReflectionInvoker.invoke("YTkyYWM3ZjljYTAxM2RjOTM5MDJmNWY3MzFlMDcyN2M=", "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmRlc2Zvcm0uZnVuY3Rpb24udXRpbC5GdW5jdGlvbkFyZ1V0aWxKY2w=", "getDateLongVal", Long.class, null, new Object[]{dateVal}, "Z2V0RGF0ZUxvbmdWYWwoamF2YS5sYW5nLlN0cmluZyk6amF2YS5sYW5nLkxvbmc=");
    }

    public static void setDatetime0(Calendar calendar) {
        ReflectionInvoker.invoke("YTkyYWM3ZjljYTAxM2RjOTM5MDJmNWY3MzFlMDcyN2M=", "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmRlc2Zvcm0uZnVuY3Rpb24udXRpbC5GdW5jdGlvbkFyZ1V0aWxKY2w=", "setDatetime0", void.class, null, new Object[]{calendar}, "c2V0RGF0ZXRpbWUwKGphdmEudXRpbC5DYWxlbmRhcik6dm9pZA==");
    }

    public static void setDatetime24(Calendar calendar) {
        ReflectionInvoker.invoke("YTkyYWM3ZjljYTAxM2RjOTM5MDJmNWY3MzFlMDcyN2M=", "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmRlc2Zvcm0uZnVuY3Rpb24udXRpbC5GdW5jdGlvbkFyZ1V0aWxKY2w=", "setDatetime24", void.class, null, new Object[]{calendar}, "c2V0RGF0ZXRpbWUyNChqYXZhLnV0aWwuQ2FsZW5kYXIpOnZvaWQ=");
    }


    /**
     * Unlike its siblings, the result is not cast, so callers must inspect its runtime type
     * themselves.
     */
    public static Object getDateDiff(Calendar sd, Calendar ed, String type) {
        return ReflectionInvoker.invoke("YTkyYWM3ZjljYTAxM2RjOTM5MDJmNWY3MzFlMDcyN2M=", "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmRlc2Zvcm0uZnVuY3Rpb24udXRpbC5GdW5jdGlvbkFyZ1V0aWxKY2w=", "getDateDiff", Object.class, null, new Object[]{sd, ed, type}, "Z2V0RGF0ZURpZmYoamF2YS51dGlsLkNhbGVuZGFyLGphdmEudXRpbC5DYWxlbmRhcixqYXZhLmxhbmcuU3RyaW5nKTpqYXZhLmxhbmcuT2JqZWN0");
    }

    /**
     * The Aviator environment map and argument object reach the delegate unchanged; the Integer
     * cast behaves like the Long cast above.
     */
    public static Integer getIntVal(Map<String, Object> env, AviatorObject arg) {
        return (Integer) ReflectionInvoker.invoke("YTkyYWM3ZjljYTAxM2RjOTM5MDJmNWY3MzFlMDcyN2M=", "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmRlc2Zvcm0uZnVuY3Rpb24udXRpbC5GdW5jdGlvbkFyZ1V0aWxKY2w=", "getIntVal", Integer.class, null, new Object[]{env, arg}, "Z2V0SW50VmFsKGphdmEudXRpbC5NYXAsY29tLmdvb2dsZWNvZGUuYXZpYXRvci5ydW50aW1lLnR5cGUuQXZpYXRvck9iamVjdCk6amF2YS5sYW5nLkludGVnZXI=");
    }
}
