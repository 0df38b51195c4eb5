/*
 * Offers static HTTP helpers for GET, POST, PUT, PATCH and generic exchange calls, and each of
 * them forwards its arguments unchanged to ReflectionInvoker.invoke and casts what comes back.
 * Every wrapper passes the same two constant strings, then a method name, an expected return
 * class, a null, and finally the caller's own arguments in their original order. The name sent is
 * "a" for the get, post, exchange and exchangeEntity families, "b" for every put variant including
 * those without a body, and "c" for every patch variant. setTimeout and getRestTemplate send their
 * own names. Separately, the static initializer builds two RestTemplate instances with five-second
 * timeouts and one shared converter setup.
 */
package org.jeecg.modules.drag.util;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jeecg.modules.drag.controller.ReflectionInvoker;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Static REST helpers; every call is dispatched through {@link ReflectionInvoker} to the protected implementation class.
 */
public class RestUtil {

    /**
     * Configured in the static block before any template is created from it, so the timeouts are
     * already in place when plainRestTemplate is built.
     */
    private final static SimpleClientHttpRequestFactory plainRequestFactory = new SimpleClientHttpRequestFactory();
    /**
     * Built once in the static block; its converter list also becomes the converter list of
     * timeoutRestTemplate.
     */
    private static final RestTemplate plainRestTemplate;
    /**
     * Declared with the base factory type, so TimeoutRequestFactory must be a subclass of
     * SimpleClientHttpRequestFactory for the assignment below to compile.
     */
    private final static SimpleClientHttpRequestFactory timeoutRequestFactory;
    /**
     * Holds the same converter objects as plainRestTemplate but sends its requests through
     * timeoutRequestFactory.
     */
    private static final RestTemplate timeoutRestTemplate;

    static {
        // 5000 ms gives a five-second limit both for opening the connection and for waiting on
        // data; the timeout factory is given the same two values below.
        plainRequestFactory.setConnectTimeout(5000);
        plainRequestFactory.setReadTimeout(5000);

        plainRestTemplate = new RestTemplate(plainRequestFactory);
        // RestTemplate tries its converters in list order and uses the first that accepts the body
        // and content type, so a converter appended at the end is only chosen when no default
        // converter earlier in the list matches.
        FormHttpMessageConverter fastConverter = new FormHttpMessageConverter();
        plainRestTemplate.getMessageConverters().add(fastConverter);
        // Position 1 of Spring's default list holds the string converter, whose default charset is
        // ISO-8859-1. Replacing it in place keeps the slot order while making plain-text bodies
        // UTF-8. Adding a second string converter instead would leave the old one earlier in the
        // list, where it would still win.
        plainRestTemplate.getMessageConverters().set(1, new StringHttpMessageConverter(StandardCharsets.UTF_8));

        // A separate factory object, so the timeouts set on plainRequestFactory do not carry over
        // and have to be set again here.
        timeoutRequestFactory = new TimeoutRequestFactory();
        timeoutRequestFactory.setConnectTimeout(5000);
        timeoutRequestFactory.setReadTimeout(5000);

        timeoutRestTemplate = new RestTemplate(timeoutRequestFactory);
        // Must run after the converter changes above so the form converter and the UTF-8 string
        // converter are included. The converter instances themselves end up shared by both
        // templates.
        timeoutRestTemplate.setMessageConverters(plainRestTemplate.getMessageConverters());
    }

    /**
     * void.class is sent as the expected return class, and the result of invoke is not stored, so
     * this method returns nothing to the caller whatever the invocation yields.
     */
    public static void setTimeout(int timeout) {
        ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "setTimeout", void.class, null, timeout);
    }

    /**
     * The cast to raw ResponseEntity is unchecked: the body is never tested against responseType
     * here, so a mismatch only shows up as a ClassCastException when the caller reads the body as
     * T. A null result from invoke passes straight through as null. The same holds for every
     * wrapper below.
     */
    public static <T> ResponseEntity<T> getWithHeaders(String url, HttpHeaders headers, Class<T> responseType
    ) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "a", ResponseEntity.class, null, url, headers, responseType);

        return response;
    }

    /**
     * Sends name "a" with just the URL and the response class. putWithoutBody sends the same two
     * arguments under name "b", so the name alone tells the two calls apart.
     */
    public static <T> ResponseEntity<T> get(String url, Class<T> responseType
    ) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "a", ResponseEntity.class, null, url, responseType);

        return response;
    }

    /**
     * The positional URI variables travel as one trailing Object[] argument. getWithMapVars uses
     * the same name and argument count, differing only by a Map in that last slot.
     */
    public static <T> ResponseEntity<T> getWithVars(String url, Class<T> responseType, Object... uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "a", ResponseEntity.class, null, url, responseType, uriVariables);

        return response;
    }

    /**
     * Same call shape as getWithVars, except that the last argument is a Map of named URI
     * variables instead of an array of positional ones.
     */
    public static <T> ResponseEntity<T> getWithMapVars(String url, Class<T> responseType, Map<String, ?> uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "a", ResponseEntity.class, null, url, responseType, uriVariables);

        return response;
    }

    /**
     * No conversion into HttpHeaders is done here; the plain Map<String, String> is forwarded as
     * the second argument just as the caller gave it.
     */
    public static <T> ResponseEntity<T> getWithMapHeadersVars(String url, Map<String, String> headers, Class<T> responseType, Object... uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "a", ResponseEntity.class, null, url, headers, responseType, uriVariables);

        return response;
    }

    /**
     * Same name and argument count as getWithMapHeadersVars; the two calls differ only in whether
     * the second argument is a HttpHeaders or a plain Map.
     */
    public static <T> ResponseEntity<T> getWithHeadersVars(String url, HttpHeaders headers, Class<T> responseType, Object... uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "a", ResponseEntity.class, null, url, headers, responseType, uriVariables);

        return response;
    }

    /**
     * Combines a plain header Map with named URI variables; both maps are forwarded as they are.
     */
    public static <T> ResponseEntity<T> getWithMapHeadersMapVars(String url , Map<String, String> headers, Class<T> responseType, Map<String, ?> uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "a", ResponseEntity.class, null, url, headers, responseType, uriVariables);

        return response;
    }

    /**
     * HttpHeaders plus named URI variables, forwarded under name "a" in the same order the caller
     * gave them.
     */
    public static <T> ResponseEntity<T> getWithHeadersMapVars(String url, HttpHeaders headers, Class<T> responseType, Map<String, ?> uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "a", ResponseEntity.class, null, url, headers, responseType, uriVariables);

        return response;
    }

    /**
     * Carries no request body; it sends the same arguments as get but under name "b".
     */
    public static <T> ResponseEntity<T> putWithoutBody(String url, Class<T> responseType) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "b", ResponseEntity.class, null, url, responseType);

        return response;
    }

    /**
     * Sends the same name and argument count as getWithHeaders, and only the type of the second
     * argument differs. For example, post(url, someHttpHeaders, String.class) would produce
     * exactly the same invoke call as getWithHeaders with those arguments.
     */
    public static <T> ResponseEntity<T> post(String url, Object requestBody, Class<T> responseType) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "a", ResponseEntity.class, null, url, requestBody, responseType);

        return response;
    }

    /**
     * Same name and arity as exchangeEntity; the calls differ only in whether the second argument
     * is a plain body object or an HttpEntity.
     */
    public static <T> ResponseEntity<T> postWithVars(String url, Object requestBody, Class<T> responseType, Object... uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "a", ResponseEntity.class, null, url, requestBody, responseType, uriVariables);

        return response;
    }

    /**
     * Body plus named URI variables under name "a"; mirrors postWithVars with a Map in the last
     * slot.
     */
    public static <T> ResponseEntity<T> postWithMapVars(String url, Object requestBody , Class<T> responseType, Map<String, ?> uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "a", ResponseEntity.class, null, url, requestBody, responseType, uriVariables);

        return response;
    }

    /**
     * Headers come before the body in the argument order, both here and in what is forwarded, so
     * callers must not swap them.
     */
    public static <T> ResponseEntity<T> postWithMapHeadersVars(String url, Map<String, String> headers, Object requestBody, Class<T> responseType, Object... uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "a", ResponseEntity.class, null, url, headers, requestBody, responseType, uriVariables);

        return response;
    }

    /**
     * Same argument layout as postWithMapHeadersVars, with HttpHeaders in place of the plain
     * header Map.
     */
    public static <T> ResponseEntity<T> postWithHeadersVars(String url, HttpHeaders headers, Object requestBody, Class<T> responseType, Object... uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "a", ResponseEntity.class, null, url, headers, requestBody, responseType, uriVariables);

        return response;
    }

    /**
     * Forwards a plain header Map, the body, the response class and named URI variables, in that
     * order.
     */
    public static <T> ResponseEntity<T> postWithMapHeadersMapVars(String url, Map<String, String> headers, Object requestBody, Class<T> responseType, Map<String, ?> uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "a", ResponseEntity.class, null, url, headers, requestBody, responseType, uriVariables);

        return response;
    }

    /**
     * HttpHeaders, body and named URI variables, forwarded under name "a".
     */
    public static <T> ResponseEntity<T> postWithHeadersMapVars(String url, HttpHeaders headers, Object requestBody, Class<T> responseType, Map<String, ?> uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "a", ResponseEntity.class, null, url, headers, requestBody, responseType, uriVariables);

        return response;
    }

    /**
     * Unlike exchange, no HttpMethod is passed; the HttpEntity sits in the second slot, and the
     * URI variables are forwarded as one trailing array.
     */
    public static <T> ResponseEntity<T> exchangeEntity(String url, HttpEntity<?> requestEntity, Class<T> responseType, Object... uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "a", ResponseEntity.class, null, url, requestEntity, responseType, uriVariables);

        return response;
    }

    /**
     * Same as exchangeEntity but with a Map of named URI variables in the last slot.
     */
    public static <T> ResponseEntity<T> exchangeEntityWithMapVars(String url, HttpEntity<?> requestEntity, Class<T> responseType, Map<String, ?> uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "a", ResponseEntity.class, null, url, requestEntity, responseType, uriVariables);

        return response;
    }

    /**
     * Name "b" with URL, response class and positional URI variables, and no body argument.
     */
    public static <T> ResponseEntity<T> putWithoutBodyVars(String url, Class<T> responseType, Object... uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "b", ResponseEntity.class, null, url, responseType, uriVariables);

        return response;
    }

    /**
     * Same name and arity as putWithoutBodyMapHeadersVars and putWithoutBodyHeadersVars; only the
     * type of the second argument differs between them.
     */
    public static <T> ResponseEntity<T> putWithVars(String url, Object requestBody, Class<T> responseType, Object... uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "b", ResponseEntity.class, null, url, requestBody, responseType, uriVariables);

        return response;
    }

    /**
     * Body plus named URI variables under name "b".
     */
    public static <T> ResponseEntity<T> putWithMapVars(String url, Object requestBody , Class<T> responseType, Map<String, ?> uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "b", ResponseEntity.class, null, url, requestBody, responseType, uriVariables);

        return response;
    }

    /**
     * Headers precede the body, the same order as the post variants, but the call goes under name
     * "b".
     */
    public static <T> ResponseEntity<T> putWithMapHeadersVars(String url, Map<String, String> headers, Object requestBody, Class<T> responseType, Object... uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "b", ResponseEntity.class, null, url, headers, requestBody, responseType, uriVariables);

        return response;
    }

    /**
     * HttpHeaders, body and positional URI variables, forwarded under name "b".
     */
    public static <T> ResponseEntity<T> putWithHeadersVars(String url, HttpHeaders headers, Object requestBody, Class<T> responseType, Object... uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "b", ResponseEntity.class, null, url, headers, requestBody, responseType, uriVariables);

        return response;
    }

    /**
     * Plain header Map, body and named URI variables, forwarded in that order.
     */
    public static <T> ResponseEntity<T> putWithMapHeadersMapVars(String url, Map<String, String> headers, Object requestBody, Class<T> responseType, Map<String, ?> uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "b", ResponseEntity.class, null, url, headers, requestBody, responseType, uriVariables);

        return response;
    }

    /**
     * HttpHeaders, body and named URI variables under name "b".
     */
    public static <T> ResponseEntity<T> putWithHeadersMapVars(String url, HttpHeaders headers, Object requestBody, Class<T> responseType, Map<String, ?> uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "b", ResponseEntity.class, null, url, headers, requestBody, responseType, uriVariables);

        return response;
    }

    /**
     * The HttpEntity goes in the second slot, in the same shape as exchangeEntity, but under name
     * "b".
     */
    public static <T> ResponseEntity<T> putEntity(String url, HttpEntity<?> requestEntity, Class<T> responseType, Object... uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "b", ResponseEntity.class, null, url, requestEntity, responseType, uriVariables);

        return response;
    }

    /**
     * Same as putEntity, except that the URI variables are given as a Map.
     */
    public static <T> ResponseEntity<T> putEntityWithMapVars(String url, HttpEntity<?> requestEntity, Class<T> responseType, Map<String, ?> uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "b", ResponseEntity.class, null, url, requestEntity, responseType, uriVariables);

        return response;
    }

    /**
     * Name "c" with no body argument, so the call carries only the URL, the response class and the
     * positional URI variables.
     */
    public static <T> ResponseEntity<T> patchWithVars(String url, Class<T> responseType, Object... uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "c", ResponseEntity.class, null, url, responseType, uriVariables);

        return response;
    }

    /**
     * A put variant without a body, placed among the patch methods; it still sends name "b".
     */
    public static <T> ResponseEntity<T> putWithoutBodyMapVars(String url, Class<T> responseType, Map<String, ?> uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "b", ResponseEntity.class, null, url, responseType, uriVariables);

        return response;
    }

    /**
     * Same argument shape as putWithVars but under name "c"; the name is the only difference
     * between the two calls.
     */
    public static <T> ResponseEntity<T> patchWithBodyVars(String url, Object requestBody, Class<T> responseType, Object... uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "c", ResponseEntity.class, null, url, requestBody, responseType, uriVariables);

        return response;
    }

    /**
     * Body plus named URI variables under name "c".
     */
    public static <T> ResponseEntity<T> patchWithMapVars(String url, Object requestBody, Class<T> responseType, Map<String, ?> uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "c", ResponseEntity.class, null, url, requestBody, responseType, uriVariables);

        return response;
    }

    /**
     * A plain header Map with no body, forwarded under name "b".
     */
    public static <T> ResponseEntity<T> putWithoutBodyMapHeadersVars(String url, Map<String, String> headers, Class<T> responseType, Object... uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "b", ResponseEntity.class, null, url, headers, responseType, uriVariables);

        return response;
    }

    /**
     * HttpHeaders with no body, under name "b"; the same name and arity as putWithVars.
     */
    public static <T> ResponseEntity<T> putWithoutBodyHeadersVars(String url, HttpHeaders headers, Class<T> responseType, Object... uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "b", ResponseEntity.class, null, url, headers, responseType, uriVariables);

        return response;
    }

    /**
     * Plain header Map with named URI variables and no body, forwarded under name "b".
     */
    public static <T> ResponseEntity<T> putWithoutBodyMapHeadersMapVars(String url, Map<String, String> headers, Class<T> responseType, Map<String, ?> uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "b", ResponseEntity.class, null, url, headers, responseType, uriVariables);

        return response;
    }

    /**
     * HttpHeaders with named URI variables and no body, under name "b".
     */
    public static <T> ResponseEntity<T> putWithoutBodyHeadersMapVars(String url, HttpHeaders headers, Class<T> responseType, Map<String, ?> uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "b", ResponseEntity.class, null, url, headers, responseType, uriVariables);

        return response;
    }

    /**
     * Headers, body and positional variables under name "c", in the same order as the put and post
     * counterparts.
     */
    public static <T> ResponseEntity<T> patchWithMapHeadersVars(String url, Map<String, String> headers, Object requestBody, Class<T> responseType, Object... uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "c", ResponseEntity.class, null, url, headers, requestBody, responseType, uriVariables);

        return response;
    }

    /**
     * HttpHeaders, body and positional URI variables under name "c".
     */
    public static <T> ResponseEntity<T> patchWithHeadersVars(String url, HttpHeaders headers, Object requestBody, Class<T> responseType, Object... uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "c", ResponseEntity.class, null, url, headers, requestBody, responseType, uriVariables);

        return response;
    }

    /**
     * Plain header Map, body and named URI variables under name "c".
     */
    public static <T> ResponseEntity<T> patchWithMapHeadersMapVars(String url, Map<String, String> headers, Object requestBody, Class<T> responseType, Map<String, ?> uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "c", ResponseEntity.class, null, url, headers, requestBody, responseType, uriVariables);

        return response;
    }

    /**
     * HttpHeaders, body and named URI variables under name "c".
     */
    public static <T> ResponseEntity<T> patchWithHeadersMapVars(String url, HttpHeaders headers, Object requestBody, Class<T> responseType, Map<String, ?> uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "c", ResponseEntity.class, null, url, headers, requestBody, responseType, uriVariables);

        return response;
    }

    /**
     * The HttpEntity sits in the second slot under name "c", in the same shape as exchangeEntity
     * and putEntity.
     */
    public static <T> ResponseEntity<T> patchEntity(String url, HttpEntity<?> requestEntity, Class<T> responseType, Object... uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "c", ResponseEntity.class, null, url, requestEntity, responseType, uriVariables);

        return response;
    }

    /**
     * Same as patchEntity, with a Map in place of the positional URI variables.
     */
    public static <T> ResponseEntity<T> patchEntityWithMapVars(String url, HttpEntity<?> requestEntity, Class<T> responseType, Map<String, ?> uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "c", ResponseEntity.class, null, url, requestEntity, responseType, uriVariables);

        return response;
    }

    /**
     * The caller picks the HTTP method, which is forwarded in the second slot; this gives five
     * arguments after the null, one more than exchangeEntity sends.
     */
    public static <T> ResponseEntity<T> exchange(String url, HttpMethod method, HttpEntity<?> requestEntity, Class<T> responseType, Object... uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "a", ResponseEntity.class, null, url, method, requestEntity, responseType, uriVariables);

        return response;
    }

    /**
     * Same as exchange, with a Map of named URI variables in the last slot.
     */
    public static <T> ResponseEntity<T> exchangeWithMapVars(String url, HttpMethod method, HttpEntity<?> requestEntity, Class<T> responseType, Map<String, ?> uriVariables) {
        ResponseEntity response = (ResponseEntity) ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "a", ResponseEntity.class, null, url, method, requestEntity, responseType, uriVariables);

        return response;
    }

    /**
     * Returns the RestTemplate obtained through invoke rather than reading either static template
     * field directly; no caller arguments are passed, only two nulls typed as Object[].
     */
    public static RestTemplate getRestTemplate() {
        RestTemplate restTemplate = (RestTemplate)ReflectionInvoker.invoke("ZTYxMzlkODE4NWI5ZThjOTA2YWRjYjkwNTMyZmQwYjM=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLnBKY2w=", "getRestTemplate", RestTemplate.class, (Object[])null, (Object[])null);

        return restTemplate;
    }
}
