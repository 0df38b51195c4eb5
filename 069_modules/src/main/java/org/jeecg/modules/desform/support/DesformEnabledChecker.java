package org.jeecg.modules.desform.support;

import org.jeecg.modules.drag.controller.ReflectionInvoker;

public class DesformEnabledChecker {

    static String[] cachedNames = null;

    public static boolean isEnabled(){
        // A null result from the reflective call counts as disabled
        Object o = ReflectionInvoker.invoke("", "", "",
                boolean.class, null, null, "");
        return null == o ? false : (Boolean)o;
    }

}
