package org.jeecg.modules.licence.util;

import org.jeecg.modules.online.desform.controller.ReflectInvoker;

// Delegates the check to the implementation resolved through ReflectInvoker.
public class LicenseGuard {
    
	static String[] cachedValues = null;

	/**
	 * A null result from the invoker is reported as not licensed.
	 */
	public static boolean isLicensed() {
		Object licensePresence = ReflectInvoker.invoke("ZTliZDExZWNhOTQ5MWQ1MjBkMWQzNTIyOTRjYjgyYWU="
											,"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYUpjbA==",
											"a",boolean.class, null, null);
		// Unboxing null would throw NullPointerException, so null becomes false first.
		if(null == licensePresence)
			return false;
		else return (boolean) licensePresence;
	}
}
