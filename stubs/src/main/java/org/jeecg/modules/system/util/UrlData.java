// Stands in for the access tokens of the WeChat Work apps (the address book, check-in and approval
// apps); WeChat Work is outside and not rebuilt. Each app gets one token, which the WeChat Work
// stand-in MyHttpUtils accepts.
package org.jeecg.modules.system.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UrlData {

    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    /** The address book's token. */
    public static String getToken() {
        return token("contacts");
    }

    /** The check-in app's token. */
    public static String getSignToken() {
        return token("checkin");
    }

    /** The approval (vacation) app's token. */
    public static String getVacationToken() {
        return token("approval");
    }

    static boolean isIssued(String token) {
        return token != null && TOKENS.containsValue(token);
    }

    private static String token(String app) {
        return TOKENS.computeIfAbsent(app, a -> UUID.randomUUID().toString().replace("-", ""));
    }
}
