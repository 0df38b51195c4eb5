/*
 * Static string helpers that each forward their arguments to ReflectiveInvoker.invokeMethod and
 * cast the result to String. Every call passes the same two fixed encoded strings, a method name
 * of "a" or "b", String.class and null. After those come the caller's values: three strings, a
 * single string, or a string plus a list. The helpers differ only in that method name and those
 * trailing values.
 */
package org.jeecg.modules.extbpm.process.adapter.mq.utils;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.extbpm.process.adapter.reflection.ReflectiveInvoker;

/**
 * 字符串处理工具，实现通过 ReflectiveInvoker 动态调用
 *
 */
@Slf4j
public class ReflectUtils {

    public static String runA(String text, String pattern, String replacement) {
        // Uses method name "a", as runAOne and runAList do; only the number and types of the
        // trailing arguments tell these calls apart.
        return (String) ReflectiveInvoker.invokeMethod("ZDhkY2VkYjc5ODQ5ZjJjM2E1Njg5YWRkN2EwNWRiOGY=", "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5tcS51dGlscy5iSmNs", "a", String.class, null, text, pattern, replacement);
    }

    public static String runAOne(String text) {
        return (String) ReflectiveInvoker.invokeMethod("ZDhkY2VkYjc5ODQ5ZjJjM2E1Njg5YWRkN2EwNWRiOGY=", "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5tcS51dGlscy5iSmNs", "a", String.class, null, text);
    }


    public static String runB(String text, String regex, String replacement) {
        return (String) ReflectiveInvoker.invokeMethod("ZDhkY2VkYjc5ODQ5ZjJjM2E1Njg5YWRkN2EwNWRiOGY=", "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5tcS51dGlscy5iSmNs", "b", String.class, null, text, regex, replacement);
    }

    private static String runAList(String text, List<String> values) {
        // Same target and method name as runA, but passes a list of values in place of the pattern
        // and replacement strings.
        return (String) ReflectiveInvoker.invokeMethod("ZDhkY2VkYjc5ODQ5ZjJjM2E1Njg5YWRkN2EwNWRiOGY=", "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5tcS51dGlscy5iSmNs", "a", String.class, null, text, values);

    }

    private static String runBList(String text, List<String> values) {
        return (String) ReflectiveInvoker.invokeMethod("ZDhkY2VkYjc5ODQ5ZjJjM2E1Njg5YWRkN2EwNWRiOGY=", "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5tcS51dGlscy5iSmNs", "b", String.class, null, text, values);
    }



}
