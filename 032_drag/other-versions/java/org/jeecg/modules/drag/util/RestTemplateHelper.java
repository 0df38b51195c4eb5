package org.jeecg.modules.drag.util;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jeecg.modules.drag.controller.DynamicMethodInvoker;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * RestTemplate 请求工具类，各方法均委托 DynamicMethodInvoker 调用。
 */
public class RestTemplateHelper {
    /**
     * This client is built once when the class loads and is shared by all threads. The static
     * block below is its only setup.
     */
    private static final RestTemplate restTemplate;

    static {

        // 创建SimpleClientHttpRequestFactory
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();

        // 设置连接超时和读取超时
        requestFactory.setConnectTimeout(5000); // 5秒
        // SimpleClientHttpRequestFactory takes milliseconds, so 5000 means 5 s. The connect limit
        // and the read limit apply separately, so a slow server can take about 5 s to connect and
        // then up to 5 s per wait for data.
        requestFactory.setReadTimeout(5000);    // 5秒

        // 创建RestTemplate实例
        restTemplate = new RestTemplate(requestFactory);

        // 配置 RestTemplate 的消息转换器
        FormHttpMessageConverter fastConverter = new FormHttpMessageConverter();
        // The converter is appended last, so every converter already in the list is tried first
        // for a type they both support.
        restTemplate.getMessageConverters().add(fastConverter); // 添加表单编码器
        // Index 1 of RestTemplate's default converter list is the String converter, so this swaps
        // it for one that defaults to UTF-8 instead of ISO-8859-1. If the default list order
        // changes, this line would replace a different converter. The add above appends at the
        // end, so it does not shift index 1.
        restTemplate.getMessageConverters()
                .set(1, new StringHttpMessageConverter(StandardCharsets.UTF_8)); // 替换字符串消息转换器
    }


    /**
     * Every method below forwards to DynamicMethodInvoker with the same two encoded identifiers, a
     * member name, the expected return type, null, and then its own parameters in declared order.
     * The target is chosen at runtime by name, so the compiler does not check that reordering,
     * adding or removing a parameter here still matches it. The raw ResponseEntity cast is
     * unchecked: because of erasure, T is never verified, and a wrong body type only fails where
     * the caller reads the body. A two-argument call binds here rather than to the varargs
     * overload below, because Java prefers fixed arity.
     */
    public static <T> ResponseEntity<T> getForEntity(String url, Class<T> responseType) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "a", ResponseEntity.class, null, url, responseType);
    }

    public static <T> ResponseEntity<T> getForEntity(String url, Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "a", ResponseEntity.class, null, url, responseType,
                uriVariables);
    }

    public static <T> ResponseEntity<T> getForEntity(String url, Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "a", ResponseEntity.class, null, url, responseType,
                uriVariables);
    }

    /**
     * A bare null for headers does not compile, because it matches both the Map and the
     * HttpHeaders overloads. Cast it to one of the two types. HttpHeaders is a Map of String to a
     * List of String, so it never binds to the Map<String, String> parameter.
     */
    public static <T> ResponseEntity<T> getForEntity(String url, Map<String, String> headers, Class<T> responseType,
                                                     Object... uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "a", ResponseEntity.class, null, url, headers,
                responseType, uriVariables);
    }

    public static <T> ResponseEntity<T> getForEntity(String url, HttpHeaders headers, Class<T> responseType,
                                                     Object... uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "a", ResponseEntity.class, null, url, headers,
                responseType, uriVariables);
    }

    public static <T> ResponseEntity<T> getForEntity(String url, Map<String, String> headers, Class<T> responseType,
                                                     Map<String, ?> uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "a", ResponseEntity.class, null, url, headers,
                responseType, uriVariables);
    }

    public static <T> ResponseEntity<T> getForEntity(String url, HttpHeaders headers, Class<T> responseType,
                                                     Map<String, ?> uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "a", ResponseEntity.class, null, url, headers,
                responseType, uriVariables);
    }

    /**
     * All deleteForEntity and putForEntity overloads pass "b". getForEntity, postForEntity and
     * exchange pass "a". headForEntity and patchForEntity pass "c". A new overload should use the
     * same letter as its group.
     */
    public static <T> ResponseEntity<T> deleteForEntity(String url, Class<T> responseType) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "b", ResponseEntity.class, null, url, responseType);
    }

    /**
     * A three-argument call binds here, not to the varargs overload below.
     */
    public static <T> ResponseEntity<T> postForEntity(String url, Object requestBody, Class<T> responseType) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "a", ResponseEntity.class, null, url, requestBody,
                responseType);
    }

    public static <T> ResponseEntity<T> postForEntity(String url, Object requestBody, Class<T> responseType,
                                                      Object... uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "a", ResponseEntity.class, null, url, requestBody,
                responseType, uriVariables);
    }

    public static <T> ResponseEntity<T> postForEntity(String url, Object requestBody, Class<T> responseType,
                                                      Map<String, ?> uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "a", ResponseEntity.class, null, url, requestBody,
                responseType, uriVariables);
    }

    public static <T> ResponseEntity<T> postForEntity(String url, Map<String, String> headers, Object requestBody,
                                                      Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "a", ResponseEntity.class, null, url, headers,
                requestBody, responseType, uriVariables);
    }

    public static <T> ResponseEntity<T> postForEntity(String url, HttpHeaders headers, Object requestBody,
                                                      Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "a", ResponseEntity.class, null, url, headers,
                requestBody, responseType, uriVariables);
    }

    public static <T> ResponseEntity<T> postForEntity(String url, Map<String, String> headers, Object requestBody,
                                                      Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "a", ResponseEntity.class, null, url, headers,
                requestBody, responseType, uriVariables);
    }

    public static <T> ResponseEntity<T> postForEntity(String url, HttpHeaders headers, Object requestBody,
                                                      Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "a", ResponseEntity.class, null, url, headers,
                requestBody, responseType, uriVariables);
    }

    /**
     * An argument whose static type is HttpEntity binds here rather than to the Object requestBody
     * overloads, because HttpEntity is the more specific type. The same argument declared as
     * Object binds to the requestBody overloads instead.
     */
    public static <T> ResponseEntity<T> postForEntity(String url, HttpEntity<?> requestEntity, Class<T> responseType,
                                                      Object... uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "a", ResponseEntity.class, null, url, requestEntity,
                responseType, uriVariables);
    }

    public static <T> ResponseEntity<T> postForEntity(String url, HttpEntity<?> requestEntity, Class<T> responseType,
                                                      Map<String, ?> uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "a", ResponseEntity.class, null, url, requestEntity,
                responseType, uriVariables);
    }

    public static <T> ResponseEntity<T> deleteForEntity(String url, Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "b", ResponseEntity.class, null, url, responseType,
                uriVariables);
    }

    /**
     * This shares "b" with deleteForEntity, and the parameters that follow the null differ only in
     * the request body being present.
     */
    public static <T> ResponseEntity<T> putForEntity(String url, Object requestBody, Class<T> responseType,
                                                     Object... uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "b", ResponseEntity.class, null, url, requestBody,
                responseType, uriVariables);
    }

    public static <T> ResponseEntity<T> putForEntity(String url, Object requestBody, Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "b", ResponseEntity.class, null, url, requestBody,
                responseType, uriVariables);
    }

    public static <T> ResponseEntity<T> putForEntity(String url, Map<String, String> headers, Object requestBody,
                                                     Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "b", ResponseEntity.class, null, url, headers,
                requestBody, responseType, uriVariables);
    }

    public static <T> ResponseEntity<T> putForEntity(String url, HttpHeaders headers, Object requestBody,
                                                     Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "b", ResponseEntity.class, null, url, headers,
                requestBody, responseType, uriVariables);
    }

    public static <T> ResponseEntity<T> putForEntity(String url, Map<String, String> headers, Object requestBody,
                                                     Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "b", ResponseEntity.class, null, url, headers,
                requestBody, responseType, uriVariables);
    }

    public static <T> ResponseEntity<T> putForEntity(String url, HttpHeaders headers, Object requestBody,
                                                     Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "b", ResponseEntity.class, null, url, headers,
                requestBody, responseType, uriVariables);
    }

    public static <T> ResponseEntity<T> putForEntity(String url, HttpEntity<?> requestEntity, Class<T> responseType,
                                                     Object... uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "b", ResponseEntity.class, null, url, requestEntity,
                responseType, uriVariables);
    }

    public static <T> ResponseEntity<T> putForEntity(String url, HttpEntity<?> requestEntity, Class<T> responseType,
                                                     Map<String, ?> uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "b", ResponseEntity.class, null, url, requestEntity,
                responseType, uriVariables);
    }

    /**
     * This shares "c" with the patchForEntity overloads and takes no request body.
     */
    public static <T> ResponseEntity<T> headForEntity(String url, Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "c", ResponseEntity.class, null, url, responseType,
                uriVariables);
    }

    public static <T> ResponseEntity<T> deleteForEntity(String url, Class<T> responseType,
                                                        Map<String, ?> uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "b", ResponseEntity.class, null, url, responseType,
                uriVariables);
    }

    public static <T> ResponseEntity<T> patchForEntity(String url, Object requestBody, Class<T> responseType,
                                                       Object... uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "c", ResponseEntity.class, null, url, requestBody,
                responseType, uriVariables);
    }

    public static <T> ResponseEntity<T> patchForEntity(String url, Object requestBody, Class<T> responseType,
                                                       Map<String, ?> uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "c", ResponseEntity.class, null, url, requestBody,
                responseType, uriVariables);
    }

    public static <T> ResponseEntity<T> deleteForEntity(String url, Map<String, String> headers,
                                                        Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "b", ResponseEntity.class, null, url, headers,
                responseType, uriVariables);
    }

    public static <T> ResponseEntity<T> deleteForEntity(String url, HttpHeaders headers, Class<T> responseType,
                                                        Object... uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "b", ResponseEntity.class, null, url, headers,
                responseType, uriVariables);
    }

    public static <T> ResponseEntity<T> deleteForEntity(String url, Map<String, String> headers,
                                                        Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "b", ResponseEntity.class, null, url, headers,
                responseType, uriVariables);
    }

    public static <T> ResponseEntity<T> deleteForEntity(String url, HttpHeaders headers, Class<T> responseType,
                                                        Map<String, ?> uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "b", ResponseEntity.class, null, url, headers,
                responseType, uriVariables);
    }

    public static <T> ResponseEntity<T> patchForEntity(String url, Map<String, String> headers, Object requestBody,
                                                       Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "c", ResponseEntity.class, null, url, headers,
                requestBody, responseType, uriVariables);
    }

    public static <T> ResponseEntity<T> patchForEntity(String url, HttpHeaders headers, Object requestBody,
                                                       Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "c", ResponseEntity.class, null, url, headers,
                requestBody, responseType, uriVariables);
    }

    public static <T> ResponseEntity<T> patchForEntity(String url, Map<String, String> headers, Object requestBody,
                                                       Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "c", ResponseEntity.class, null, url, headers,
                requestBody, responseType, uriVariables);
    }

    public static <T> ResponseEntity<T> patchForEntity(String url, HttpHeaders headers, Object requestBody,
                                                       Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "c", ResponseEntity.class, null, url, headers,
                requestBody, responseType, uriVariables);
    }

    public static <T> ResponseEntity<T> patchForEntity(String url, HttpEntity<?> requestEntity, Class<T> responseType,
                                                       Object... uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "c", ResponseEntity.class, null, url, requestEntity,
                responseType, uriVariables);
    }

    public static <T> ResponseEntity<T> patchForEntity(String url, HttpEntity<?> requestEntity, Class<T> responseType,
                                                       Map<String, ?> uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "c", ResponseEntity.class, null, url, requestEntity,
                responseType, uriVariables);
    }

    /**
     * The HTTP method is passed through as given, and this uses the same "a" as the GET and POST
     * overloads.
     */
    public static <T> ResponseEntity<T> exchange(String url, HttpMethod method, HttpEntity<?> requestEntity, Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "a", ResponseEntity.class, null, url, method,
                requestEntity, responseType, uriVariables);
    }

    public static <T> ResponseEntity<T> exchange(String url, HttpMethod method, HttpEntity<?> requestEntity, Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "a", ResponseEntity.class, null, url, method,
                requestEntity, responseType, uriVariables);
    }

    /**
     * 获取 RestTemplate 对象
     */
    public static RestTemplate getRestTemplate() {
        // Unlike the other methods, this passes the member name in full and only a single null
        // after the return type. It returns whatever the invoked target returns, not the field
        // configured in the static block.
        return (RestTemplate) DynamicMethodInvoker.invoke("ZjU2NzI5YmU3N2ViZjlmZjFjY2UxNTU4YmRkZWZhNDg=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmpKY2w=", "getRestTemplate", RestTemplate.class, null, null);
    }

}
