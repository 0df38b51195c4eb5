package org.jeecg.job.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import org.apache.commons.lang3.StringUtils;
import org.jeecg.job.req.WeiXinResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** HTTP(S) calls of the WeChat helpers: query parameters, a request body, a download to a file. */
public class HttpRequestUtil {
    private static final Logger log = LoggerFactory.getLogger(HttpRequestUtil.class);

    /** Sends data (may be null) to url with the query parameters; the answer's text, or null when the call fails. */
    public static String HttpsDefaultExecute(String method, String url, Map<String, String> params, String data) {
        try {
            HttpURLConnection connection = open(method, setParmas(params, url, "utf-8"));
            if (data != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            log.warn("{} {} failed: {}", method, url, e.getMessage());
            return null;
        }
    }

    public static String urlEncode(String text, String encoding) {
        try {
            return URLEncoder.encode(text, encoding);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** url with the parameters as its query; values are encoded with the given encoding, or taken as they are when it is blank. */
    public static String setParmas(Map<String, String> params, String url, String encoding) {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            params.forEach((k, v) -> query.append(query.length() == 0 ? "" : "&").append(k).append('=')
                    .append(StringUtils.isBlank(encoding) ? v : urlEncode(v, encoding)));
        }
        return query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
    }

    /** Downloads url (with the parameters) to savePath; WeChat's error when it answers JSON instead of the file. */
    public static WeiXinResult downMeaterMetod(Map<String, String> params, String method, String url, String savePath) throws Exception {
        HttpURLConnection connection = open(method, setParmas(params, url, ""));
        WeiXinResult result = new WeiXinResult();
        try (InputStream in = connection.getInputStream()) {
            byte[] body = in.readAllBytes();
            String type = connection.getContentType();
            if (type != null && (type.contains("json") || type.contains("text"))) {
                JSONObject error = JSONObject.parseObject(new String(body, StandardCharsets.UTF_8));
                result.setErrcode(error.getInteger("errcode"));
                result.setErrmsg(error.getString("errmsg"));
                return result;
            }
            Files.write(Paths.get(savePath), body);
        }
        result.setErrcode(0);
        result.setSavePath(savePath);
        return result;
    }

    private static HttpURLConnection open(String method, String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return connection;
    }
}
