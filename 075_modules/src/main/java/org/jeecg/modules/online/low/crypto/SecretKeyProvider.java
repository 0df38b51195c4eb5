/*
 * Supplies a key string at runtime by calling ClassMethodInvoker with fixed identifiers and method
 * a, passing null as the final argument.
 */
package org.jeecg.modules.online.low.crypto;

import org.jeecg.modules.online.low.controller.ClassMethodInvoker;

public class SecretKeyProvider {

    // 通过 ClassMethodInvoker 在运行时获取
    public static String getKey() {
        return (String) ClassMethodInvoker.invokeMethod("OTg4MzIyZGVhMGVjY2FlZmNlMTE0ZWMyOWMwNjI3YjM=", "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmxvdy5kLmZKY2w=", "a", String.class, null, null);
    }
}
