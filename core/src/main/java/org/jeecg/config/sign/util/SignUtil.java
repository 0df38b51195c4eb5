package org.jeecg.config.sign.util;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.springframework.util.DigestUtils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The signature of a signed request: MD5 (upper case) of the sorted parameters as JSON followed by
 * the secret {@code jeecg.signatureSecret}. The cache-busting parameter {@code _t} is left out.
 */
public class SignUtil {

    private static final String TIMESTAMP_PARAM = "_t";

    public static String getParamsSign(SortedMap<String, ?> params) {
        SortedMap<String, Object> copy = new TreeMap<>(params);
        copy.remove(TIMESTAMP_PARAM);
        String secret = SpringContextUtils.getBean(JeecgBaseConfig.class).getSignatureSecret();
        String text = JSONObject.toJSONString(copy) + (secret == null ? "" : secret);
        return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8)).toUpperCase();
    }

    /** The signature of a request: its URL's query parameters, the given parameters and the body's. */
    public static String generateRequestSign(String url, Map<String, Object> params, Map<String, Object> body) {
        SortedMap<String, String> all = new TreeMap<>();
        int q = url == null ? -1 : url.indexOf('?');
        if (q >= 0) {
            for (String pair : url.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    all.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        putAll(all, params);
        putAll(all, body);
        return getParamsSign(all);
    }

    private static void putAll(SortedMap<String, String> all, Map<String, Object> values) {
        if (values != null) {
            values.forEach((k, v) -> {
                if (v != null) {
                    all.put(k, v.toString());
                }
            });
        }
    }
}
