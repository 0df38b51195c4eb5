/*
 * Static helpers that read form-expression arguments and adjust or compare calendars. None of the
 * methods computes anything itself: each one calls ReflectInvoker.invoke with the same two string
 * keys, its own method name, the expected return type, null and its own arguments. The result is
 * then cast to the declared type.
 */
package org.jeecg.modules.online.desform.function.util;

import com.googlecode.aviator.runtime.type.AviatorObject;

import java.util.Calendar;
import java.util.Map;

import org.jeecg.modules.online.desform.controller.ReflectInvoker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 表单 fun:X() 格式参数提取
 */
public class FunctionArgUtil {
	
	private static final Logger log = LoggerFactory.getLogger(FunctionArgUtil.class);


	/**
	 * 获取表达式参数，时间格式时间戳
	 * @param fo
	 * @return
	 */
	public static Long getDateLongVal(String fo) {
        // A non-Long result would fail with ClassCastException at this cast, while a null result
        // passes through unchanged.
        return (Long) ReflectInvoker.invoke("YTkyYWM3ZjljYTAxM2RjOTM5MDJmNWY3MzFlMDcyN2M=",
                "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmRlc2Zvcm0uZnVuY3Rpb24udXRpbC5GdW5jdGlvbkFyZ1V0aWxKY2w=",
                "getDateLongVal", Long.class, null, fo);
	}
	
	public static void setDatetime0(Calendar c) {
	    // Nothing comes back to the caller, so any effect can only show up in the Calendar passed
	    // in or inside the invoked code.
	    ReflectInvoker.invoke("YTkyYWM3ZjljYTAxM2RjOTM5MDJmNWY3MzFlMDcyN2M=",
                "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmRlc2Zvcm0uZnVuY3Rpb24udXRpbC5GdW5jdGlvbkFyZ1V0aWxKY2w=",
                "setDatetime0", void.class, null, c);
	}
	
	public static void setDatetime24(Calendar c) {
	    ReflectInvoker.invoke("YTkyYWM3ZjljYTAxM2RjOTM5MDJmNWY3MzFlMDcyN2M=",
                "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmRlc2Zvcm0uZnVuY3Rpb24udXRpbC5GdW5jdGlvbkFyZ1V0aWxKY2w=",
                "setDatetime24", void.class, null, c);
	}
	/**
	 * 时间差
	 * @param cal
	 * @param c
	 * @param dateDifferType
	 * @return
	 */
	public static Object getDateDiff(Calendar cal, Calendar c, String dateDifferType) {
        // Takes two calendars plus a difference-type string and returns whatever type the invoked
        // method produces, so callers must check the runtime type themselves.
        return (Object) ReflectInvoker.invoke("YTkyYWM3ZjljYTAxM2RjOTM5MDJmNWY3MzFlMDcyN2M=",
                "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmRlc2Zvcm0uZnVuY3Rpb24udXRpbC5GdW5jdGlvbkFyZ1V0aWxKY2w=",
                "getDateDiff", Object.class, null, cal, c, dateDifferType);
	}

	
	/**
	 * 获取表达式参数
	 * @param env
	 * @param fo
	 * @return
	 */
	public static Integer getIntVal(Map<String,Object> env, AviatorObject fo) {
	    // The Aviator argument is passed on together with the variable map so the invoked code can
	    // resolve it against the current form values.
	    return (Integer) ReflectInvoker.invoke("YTkyYWM3ZjljYTAxM2RjOTM5MDJmNWY3MzFlMDcyN2M=",
                "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmRlc2Zvcm0uZnVuY3Rpb24udXRpbC5GdW5jdGlvbkFyZ1V0aWxKY2w=",
                "getIntVal", Integer.class, null, env, fo);
	}

}
