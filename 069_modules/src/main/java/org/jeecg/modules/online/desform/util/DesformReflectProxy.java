/*
 * Each of the four static methods delegates to ReflectionInvoker.invoke with an empty argument
 * array and a declared return type of Map, String or void. The first two cast the returned Object
 * to that type.
 */
package org.jeecg.modules.online.desform.util;

import java.sql.Clob;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.drag.controller.ReflectionInvoker;

public class DesformReflectProxy {

    public static Map<String, Object> convertMap(Map<String, Object> orgMap) {
        return (Map<String, Object>) ReflectionInvoker.invoke("",
                "", "", Map.class, null, new Object[]{},
                "");
    }

    public static String clobToString(Clob clob) {
        return (String) ReflectionInvoker.invoke("",
                "", "", String.class, null, new Object[]{},
                "");
    }


    /**
     * Any result of the void invocations is discarded.
     */
    public static void processFormData(DesignFormData data) {
        ReflectionInvoker.invoke("",
                "", "", void.class, null, new Object[]{},
                "");
    }

    public static void processFormDataList(List<DesignFormData> dataList) {
        ReflectionInvoker.invoke("",
                "", "", void.class, null, new Object[]{},
                "");
    }
}
