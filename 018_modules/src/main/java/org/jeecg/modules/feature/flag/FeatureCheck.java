/*
 * Reports whether a feature switch is on by asking ReflectionInvoker for a boolean result, and
 * treats a null reply as off.
 */
package org.jeecg.modules.feature.flag;

import org.jeecg.modules.drag.controller.ReflectionInvoker;

public class FeatureCheck {
	
	static String[] cachedNames = null;
    // 通过反射调用获取开关状态，结果为 null 时视为未开启
    public static boolean isEnabled() {
		Object o = ReflectionInvoker.invoke("", "", "", boolean.class, null, null, "");
		return null == o ? false : (boolean) o;
    }
}
