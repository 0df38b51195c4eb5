/*
 * Two static helpers that return a Map by calling ReflectiveInvoker.invokeMethod with Map as the
 * expected type and casting the result. The class is final and its methods keep no state.
 */
package org.jeecg.modules.extbpm.util;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.bpm.process.ReflectiveInvoker;

/**
 *  Json 映射 Utils
 */
@Slf4j
public final class JsonMapUtils {
    public static Map<String, Object> parseJsonMap(String jsonStr) {
        return (Map) ReflectiveInvoker.invokeMethod(
            "",
            "",
            "",
            Map.class,
            null,
            new Object[]{},
            ""
        );
    }

    public static Map<String, Object> parseJsonObject(String jsonStr) {
        return (Map) ReflectiveInvoker.invokeMethod(
            "",
            "",
            "",
            Map.class,
            null,
            new Object[]{},
            ""
        );
    }


}
