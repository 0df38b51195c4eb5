/*
 * Reports whether a feature is enabled by calling a method through ReflectiveInvoker; a null
 * result counts as false.
 */
package org.jeecg.modules.encrypt.invoke;

import org.jeecg.modules.online.cgform.invoke.ReflectiveInvoker;

/**
 * @Description : 加密方法检测
 */
public class ReflectiveCheck {

    static String values[] = null;

    public static boolean isEnabled() {
        Object result = ReflectiveInvoker.invokeEncrypted("", "", "", boolean.class, null, null,"");
        boolean enabled = (null == result ? false : (boolean)result);
        return enabled;
    }

}
