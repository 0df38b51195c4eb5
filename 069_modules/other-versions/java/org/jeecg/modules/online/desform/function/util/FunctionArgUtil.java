/*
 * Static helpers for date and argument handling used by formula functions; each one hands its work
 * to DesformReflectiveInvoker.invoke and holds no logic or state of its own. Every call passes the
 * same two leading string arguments, the method's own name, its expected return type, a null, the
 * caller's arguments packed into an Object array in declaration order, and a final string
 * argument.
 */
package org.jeecg.modules.online.desform.function.util;

import com.googlecode.aviator.runtime.type.AviatorObject;

import java.util.Calendar;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.online.desform.web.DesformReflectiveInvoker;

/**
 * 处理函数相关参数的工具类
 *
 */
@Slf4j
public class FunctionArgUtil {

    /**
     * 带日期格式的字符串转成 Long
     */
    public static Long getDateLongVal(String str) {
        // The result is cast to Long. A non-Long object from the invoker fails here with
        // ClassCastException, while null passes through unchanged.
        return (Long) DesformReflectiveInvoker.invoke("OTczNzBlZDVjNWI2MDQ1YjZmNmQ1OTBmNzljMzkzNTQ=", "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmRlc2Zvcm0uZnVuY3Rpb24udXRpbC5GdW5jdGlvbkFyZ1V0aWxKY2w=", "getDateLongVal", Long.class, null, new Object[]{str}, "Z2V0RGF0ZUxvbmdWYWwoamF2YS5sYW5nLlN0cmluZyk6amF2YS5sYW5nLkxvbmc=");
    }

    /**
     * 设置 Calendar 的时间为一天的开始
     */
    public static void setDatetime0(Calendar calendar) {
        // The invoker's return value is ignored, so this method reports nothing back to the
        // caller.
        DesformReflectiveInvoker.invoke("OTczNzBlZDVjNWI2MDQ1YjZmNmQ1OTBmNzljMzkzNTQ=", "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmRlc2Zvcm0uZnVuY3Rpb24udXRpbC5GdW5jdGlvbkFyZ1V0aWxKY2w=", "setDatetime0", void.class, null, new Object[]{calendar}, "c2V0RGF0ZXRpbWUwKGphdmEudXRpbC5DYWxlbmRhcik6dm9pZA==");
    }

    /**
     * 设置 Calendar 的时间为一天的结束
     */
    public static void setDatetime24(Calendar calendar) {
        DesformReflectiveInvoker.invoke("OTczNzBlZDVjNWI2MDQ1YjZmNmQ1OTBmNzljMzkzNTQ=", "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmRlc2Zvcm0uZnVuY3Rpb24udXRpbC5GdW5jdGlvbkFyZ1V0aWxKY2w=", "setDatetime24", void.class, null, new Object[]{calendar}, "c2V0RGF0ZXRpbWUyNChqYXZhLnV0aWwuQ2FsZW5kYXIpOnZvaWQ=");
    }

    /**
     * 获取两个日期的差值
     */
    public static Object getDateDiff(Calendar start, Calendar end, String type) {
        // Unlike the other methods, the result is returned uncast as Object, so callers must check
        // its runtime type themselves.
        return DesformReflectiveInvoker.invoke("OTczNzBlZDVjNWI2MDQ1YjZmNmQ1OTBmNzljMzkzNTQ=", "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmRlc2Zvcm0uZnVuY3Rpb24udXRpbC5GdW5jdGlvbkFyZ1V0aWxKY2w=", "getDateDiff", Object.class, null, new Object[]{start, end, type}, "Z2V0RGF0ZURpZmYoamF2YS51dGlsLkNhbGVuZGFyLGphdmEudXRpbC5DYWxlbmRhcixqYXZhLmxhbmcuU3RyaW5nKTpqYXZhLmxhbmcuT2JqZWN0");
    }

    /**
     * 获取参数的整数值
     */
    public static Integer getIntVal(Map<String, Object> env, AviatorObject arg) {
        // The result is cast to Integer, as getDateLongVal casts to Long, and env and arg are
        // forwarded in that order.
        return (Integer) DesformReflectiveInvoker.invoke("OTczNzBlZDVjNWI2MDQ1YjZmNmQ1OTBmNzljMzkzNTQ=", "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmRlc2Zvcm0uZnVuY3Rpb24udXRpbC5GdW5jdGlvbkFyZ1V0aWxKY2w=", "getIntVal", Integer.class, null, new Object[]{env, arg}, "Z2V0SW50VmFsKGphdmEudXRpbC5NYXAsY29tLmdvb2dsZWNvZGUuYXZpYXRvci5ydW50aW1lLnR5cGUuQXZpYXRvck9iamVjdCk6amF2YS5sYW5nLkludGVnZXI=");
    }
}
