package org.jeecg.common.config.mqtoken;

/**
 * The token that work outside a request (queue consumers, threads) runs under, per thread.
 */
public class UserTokenContext {

    private static final ThreadLocal<String> TOKEN = new InheritableThreadLocal<>();

    public static void setToken(String token) {
        TOKEN.set(token);
    }

    public static String getToken() {
        return TOKEN.get();
    }

    public static void remove() {
        TOKEN.remove();
    }
}
