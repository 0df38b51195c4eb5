/*
 * Every method makes a single reflective call through ReflectiveInvoker.invokeMethod and casts its
 * result to String. Each call passes the same two encoded strings, a method name of "a" or "b",
 * String.class and a null, followed by its own arguments. The methods differ only in the method
 * name they select and in the arguments they forward.
 */
package org.jeecg.modules.extbpm.process.adapter.mq.utils;

import java.util.List;

import org.jeecg.modules.extbpm.process.adapter.reflection.ReflectiveInvoker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReflectionHelper {
    private static final Logger log = LoggerFactory.getLogger(ReflectionHelper.class);

    /**
     * Forwards three strings to method "a"; if the invoked method returns anything other than a
     * String, the cast throws ClassCastException.
     */
    public static String lookupValue(String key, String defaultValue, String subject) {
        return (String) ReflectiveInvoker.invokeMethod(
                "ZDhkY2VkYjc5ODQ5ZjJjM2E1Njg5YWRkN2EwNWRiOGY=", "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5tcS51dGlscy5iSmNs", "a", String.class, null, key, defaultValue, subject);
    }

    /**
     * One-argument form of the "a" call, forwarding only the subject string.
     */
    public static String lookupSimple(String subject) {
        return (String) ReflectiveInvoker.invokeMethod(
                "ZDhkY2VkYjc5ODQ5ZjJjM2E1Njg5YWRkN2EwNWRiOGY=", "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5tcS51dGlscy5iSmNs", "a", String.class, null, subject);
    }

    /**
     * Takes the same three strings as lookupValue but sends them to method "b" instead of "a".
     */
    public static String lookupAlternate(String key, String value, String subject) {
        return (String) ReflectiveInvoker.invokeMethod(
                "ZDhkY2VkYjc5ODQ5ZjJjM2E1Njg5YWRkN2EwNWRiOGY=", "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5tcS51dGlscy5iSmNs", "b", String.class, null, key, value, subject);
    }

    /**
     * Unlike lookupValue, this forwards two arguments, a String and a List, to method "a" rather
     * than three strings.
     */
    private static String lookupList(String quality, List<String> subject) {
        return (String) ReflectiveInvoker.invokeMethod(
                "ZDhkY2VkYjc5ODQ5ZjJjM2E1Njg5YWRkN2EwNWRiOGY=", "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5tcS51dGlscy5iSmNs",
                "a", String.class, null, quality, subject);
    }

    /**
     * List-taking counterpart of lookupAlternate; it forwards a String and a List to method "b".
     */
    private static String lookupAlternateList(String quality, List<String> subject) {
        return (String) ReflectiveInvoker.invokeMethod("ZDhkY2VkYjc5ODQ5ZjJjM2E1Njg5YWRkN2EwNWRiOGY=",
                "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5tcS51dGlscy5iSmNs",
                "b", String.class, null, quality, subject);
    }
}
