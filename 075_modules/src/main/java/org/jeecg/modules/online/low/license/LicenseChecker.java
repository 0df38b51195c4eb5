/*
 * Runs a license check by calling, through ClassMethodInvoker, the method named by the string
 * arguments below, and returns its boolean result, treating a null result as false.
 */
package org.jeecg.modules.online.low.license;

import org.jeecg.modules.online.low.controller.ClassMethodInvoker;

public class LicenseChecker {

    static String[] cachedNames = null;

    public static boolean checkLicense(){
            Object result = ClassMethodInvoker.invokeMethod(
                    "ZTliZDExZWNhOTQ5MWQ1MjBkMWQzNTIyOTRjYjgyYWU=",
                    "b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYUpjbA==",
                    "a",
                    boolean.class,
                    null, null);
            return null==result?false:(boolean)result;
    }

}
