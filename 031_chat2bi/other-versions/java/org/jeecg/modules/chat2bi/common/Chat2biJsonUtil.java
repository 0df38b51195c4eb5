package org.jeecg.modules.chat2bi.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Objects;

import org.jeecg.modules.chat2bi.web.ReflectiveInvoker;

/**
 * JSON 工具。
 */
public final class Chat2biJsonUtil {

    private Chat2biJsonUtil() {}

    /**
     * 将 JSON 文本解析为 JSONObject。
     *
     * @param json JSON 字符串
     * @return 解析后的 JSONObject
     */
    public static JSONObject parseObject(String json) {
        // The reflective result is cast directly. A null result comes back as null.
        return (JSONObject) ReflectiveInvoker.invokeClassMethod(
                "MTY5Y2QwMTBiODRhNzVlYjg1OTc1NmZkNTJmZjEyYWU=",
                "b3JnLmplZWNnLm1vZHVsZXMuY2hhdDJiaS5jb21tb24uQ2hhdDJiaUpzb25VdGlsSmNs",
                "parseObject", JSONObject.class, null, json);
    }

    /**
     * 通过序列化后的 JSON 文本比较是否相等；仅一方为 null 时，判断另一方是否为空。
     *
     * @param a 对象A
     * @param b 对象B
     * @return 是否相等
     */
    public static boolean equals(Object a, Object b) {
        if (a == null && b == null) return true;
        // When exactly one side is null, the result depends only on whether the other side counts
        // as empty. For example, equals(null, x) equals isEmpty(x).
        if (a == null || b == null) return isEmpty(a == null ? b : a);
        // Compares serialized text, so objects of different types that serialize identically are
        // treated as equal.
        return Objects.equals(JSON.toJSONString(a), JSON.toJSONString(b));
    }

    /**
     * 判空。
     *
     * @param v 对象
     * @return 是否为空
     */
    public static boolean isEmpty(Object v) {
        Object invoke = ReflectiveInvoker.invokeClassMethod(
                "MTY5Y2QwMTBiODRhNzVlYjg1OTc1NmZkNTJmZjEyYWU=",
                "b3JnLmplZWNnLm1vZHVsZXMuY2hhdDJiaS5jb21tb24uQ2hhdDJiaUpzb25VdGlsSmNs",
                "isEmpty", boolean.class, null, v);
        // A null reflective result counts as "not empty".
        return null == invoke ? false : (boolean) invoke;
    }
}
