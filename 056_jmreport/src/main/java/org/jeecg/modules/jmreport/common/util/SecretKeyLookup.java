// Stand-in for the key lookup of JmSecretKeyUtil: it stands in for the loader of the project's
// encrypted classes, which are not part of this code base, and loads none. It decodes nothing and
// supplies no key: every lookup fails as the run-time invoker does when its class is missing.
package org.jeecg.modules.jmreport.common.util;

public final class SecretKeyLookup {

    private SecretKeyLookup() {
    }

    public static Object invoke(String fileName, String className, String methodName) {
        throw new RuntimeException(new ClassNotFoundException(
                "encrypted class not part of this code base, no key supplied: " + methodName));
    }
}
