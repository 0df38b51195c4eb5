/*
 * Small JSON helpers on fastjson. Parsing into a JSONObject or a string list, and the emptiness
 * check, are routed through ReflectBridge.invoke with the method's name and expected return type.
 * equals compares two values by their JSON text.
 */
package org.jeecg.modules.chat2bi.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Objects;

import org.jeecg.modules.chat2bi.controller.ReflectBridge;

public final class Chat2biJsonUtil {
    private Chat2biJsonUtil() {
    }

    public static JSONObject parseObject(String json) {
        return (JSONObject) ReflectBridge.invoke("ZDA4OTI0ZDljZThkNDE5ZjIxNzM4ZDFlMDg2OGMyZDk=",
                "b3JnLmplZWNnLm1vZHVsZXMuY2hhdDJiaS5jb21tb24uQ2hhdDJiaUpzb25VdGlsSmNs", "parseObject", JSONObject.class,
                null, json);
    }

    /**
     * Two nulls are equal, and a null against a value is equal only when isEmpty says that value
     * is empty; otherwise both sides are serialized with fastjson and the two strings compared.
     */
    public static boolean equals(Object left, Object right) {
        if (left == null && right == null) return true;
        if (left == null || right == null) return isEmpty(left != null ? left : right);
        String l = JSON.toJSONString(left);
        String r = JSON.toJSONString(right);
        return Objects.equals(l, r);
    }

    public static List<String> parseStringList(String json) {
        return (List<String>) ReflectBridge.invoke("ZDA4OTI0ZDljZThkNDE5ZjIxNzM4ZDFlMDg2OGMyZDk=",
                "b3JnLmplZWNnLm1vZHVsZXMuY2hhdDJiaS5jb21tb24uQ2hhdDJiaUpzb25VdGlsSmNs", "parseStringList", List.class,
                null, json);
    }

    public static boolean isEmpty(Object value) {
        Object o = ReflectBridge.invoke("ZDA4OTI0ZDljZThkNDE5ZjIxNzM4ZDFlMDg2OGMyZDk=",
                "b3JnLmplZWNnLm1vZHVsZXMuY2hhdDJiaS5jb21tb24uQ2hhdDJiaUpzb25VdGlsSmNs", "isEmpty", boolean.class, null,
                value);
        // A null result from the bridged call is read as not empty.
        return null == o ? false : ((Boolean) o).booleanValue();
    }
}
