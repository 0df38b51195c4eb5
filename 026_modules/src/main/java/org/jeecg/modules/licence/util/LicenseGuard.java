/*
 * Reports whether a licence is present by asking ReflectionInvoker for a boolean and reading a
 * null reply as not licensed.
 */
package org.jeecg.modules.licence.util;

import org.jeecg.modules.drag.controller.ReflectionInvoker;

// Delegates the check to the implementation resolved through ReflectionInvoker.
public class LicenseGuard {
    
	static String[] cachedValues = null;

	public static boolean isLicensed() {
		Object licensePresence = ReflectionInvoker.invoke("ZTliZDExZWNhOTQ5MWQ1MjBkMWQzNTIyOTRjYjgyYWU="
											,"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYUpjbA==",
											"a",boolean.class, null, null);
		// A null reply counts as unlicensed; any other reply must be a Boolean, or the unboxing
		// cast throws ClassCastException.
		if(null == licensePresence)
			return false;
		else return (boolean) licensePresence;
	}
}
