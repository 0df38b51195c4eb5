/*
 * Provides static, generic HTTP helpers whose overloads differ only in how the URL variables,
 * headers, body or a whole HttpEntity are supplied. Each helper passes its arguments, in parameter
 * order, to ReflectionInvoker.invoke, after two fixed string arguments, a target name,
 * ResponseEntity.class and a null. The value that invoke returns is cast and handed back with no
 * further work. The request overloads use the name "a", send uses "b", submit uses "c", and
 * getRestTemplate uses its own name. A static initializer builds a RestTemplate with fixed
 * timeouts and adjusted converters when the class is first loaded.
 */
package org.jeecg.modules.drag.aggregation;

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
 * Static REST helpers; every call is forwarded to an implementation resolved at runtime by ReflectionInvoker.
 */
public class RestClient {
    
    /**
     * Built once in the static block below and, being final, never reassigned. The object
     * getRestTemplate returns comes from ReflectionInvoker.invoke, not from this field, so
     * changing the setup here does not change that method's result.
     */
    private static final RestTemplate restTemplate;
    
    static {
        // The JDK-backed factory lets both timeouts be set in milliseconds. 5000 means a
        // connection attempt, or a wait for response data, gives up after five seconds, which
        // RestTemplate reports as a ResourceAccessException.
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(5000);
        factory.setReadTimeout(5000);
        restTemplate = new RestTemplate(factory);
        // Appending puts the form converter at the end of the list. So it does not shift index 1
        // used on the next line, and it does not take precedence over converters earlier in the
        // list, since RestTemplate uses the first converter that can handle a type.
        FormHttpMessageConverter converter = new FormHttpMessageConverter();
        restTemplate.getMessageConverters().add(converter);
        // Replaces the entry at position 1 rather than adding one, so the list order stays intact.
        // In the default list RestTemplate builds, that slot holds a StringHttpMessageConverter,
        // so this swaps in one whose default charset is UTF-8. With fewer than two entries, set
        // would throw IndexOutOfBoundsException during class loading, which surfaces as
        // ExceptionInInitializerError.
        restTemplate.getMessageConverters().set(1, new StringHttpMessageConverter(StandardCharsets.UTF_8));
    }
    
    /**
     * The unchecked cast only retypes the ResponseEntity. Java cannot check T at runtime, so a
     * body of another class is not caught here and fails with ClassCastException where the caller
     * first uses it as T.
     */
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> request(String url, Class<T> type) {
        // A null returned by invoke passes through the cast unchanged and reaches the caller as
        // null.
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "a", ResponseEntity.class, null, url, type);
    }

    /**
     * Since invoke accepts varying counts of trailing arguments across these calls, it takes them
     * as a variable list. An array placed after other arguments is not spread, so the receiver
     * gets exactly three trailing values, url, type and the array, whatever the number of URI
     * variables. With none given, the third value is an empty array.
     */
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> request(String url, Class<T> type, Object... uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "a", ResponseEntity.class, null, url, type, uriVariables);
    }

    /**
     * The map is forwarded as a single value in the same position the array takes in the overload
     * above. Nothing here tells named variables apart from positional ones except the object's own
     * type.
     */
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> request(String url, Class<T> type, Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "a", ResponseEntity.class, null, url, type, uriVariables);
    }

    /**
     * Headers given as a plain map of strings are forwarded as they are. No HttpHeaders object is
     * built here, so conversion, and the handling of a null map, are left to the invoked target.
     */
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> request(String url, Map<String, String> headers, Class<T> type, Object... uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "a", ResponseEntity.class, null, url, headers, type, uriVariables);
    }

    /**
     * Same trailing shape as the map form (url, headers, type, variables), but the headers arrive
     * as HttpHeaders, which can hold several values per header name.
     */
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> request(String url, HttpHeaders headers, Class<T> type, Object... uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "a", ResponseEntity.class, null, url, headers, type, uriVariables);
    }

    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> request(String url, Map<String, String> headers, Class<T> type, Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "a", ResponseEntity.class, null, url, headers, type, uriVariables);
    }

    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> request(String url, HttpHeaders headers, Class<T> type, Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "a", ResponseEntity.class, null, url, headers, type, uriVariables);
    }

    /**
     * First of the send overloads. Each send overload passes "b" where the request overloads pass
     * "a". The argument shapes otherwise match their request counterparts, so moving a call from
     * request to send changes only the target name.
     */
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> send(String url, Class<T> responseType) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "b", ResponseEntity.class, null, url, responseType);
    }

    /**
     * Java picks a matching fixed-arity overload before any varargs one. So request(url, map,
     * Foo.class) with a Map<String, String> or HttpHeaders and no URI variables lands here, and
     * the map travels as postData rather than as headers. Passing URI variables, even an explicit
     * empty Object[], selects the headers overloads instead.
     */
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> request(String url, Object postData, Class<T> responseType) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "a", ResponseEntity.class, null, url, postData, responseType);
    }

    /**
     * With at least one positional variable, a Map<String, String> or HttpHeaders as the second
     * argument resolves to the more specific headers overloads above, and an HttpEntity to its own
     * overload. Any other second argument reaches this one as the body.
     */
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> request(String url, Object postData, Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "a", ResponseEntity.class, null, url, postData, responseType, uriVariables);
    }

    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> request(String url, Object postData, Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "a", ResponseEntity.class, null, url, postData, responseType, uriVariables);
    }

    /**
     * Headers come before the body both in the parameter list and in what is forwarded, giving
     * five trailing values: url, headers, body, type and the variable array.
     */
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> request(String url, Map<String, String> headers, Object postData, Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "a", ResponseEntity.class, null, url, headers, postData, responseType, uriVariables);
    }

    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> request(String url, HttpHeaders headers, Object postData, Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "a", ResponseEntity.class, null, url, headers, postData, responseType, uriVariables);
    }

    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> request(String url, Map<String, String> headers, Object postData, Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "a", ResponseEntity.class, null, url, headers, postData, responseType, uriVariables);
    }

    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> request(String url, HttpHeaders headers, Object postData, Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "a", ResponseEntity.class, null, url, headers, postData, responseType, uriVariables);
    }

    /**
     * An HttpEntity carries its own headers and body. So these forms forward one object in place
     * of the separate headers and postData values, and the trailing count drops back to four.
     */
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> request(String url, HttpEntity<?> requestEntity, Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "a", ResponseEntity.class, null, url, requestEntity, responseType, uriVariables);
    }

    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> request(String url, HttpEntity<?> requestEntity, Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "a", ResponseEntity.class, null, url, requestEntity, responseType, uriVariables);
    }

    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> send(String url, Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "b", ResponseEntity.class, null, url, responseType, uriVariables);
    }
    /**
     * send has no three-argument body overload without a variable list. So send(url, "text",
     * Foo.class) comes here with an empty array, while a String body passed to request would pick
     * the fixed-arity form instead.
     */
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> send(String url, Object postData, Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "b", ResponseEntity.class, null, url, postData, responseType, uriVariables);
    }
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> send(String url, Object postData, Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "b", ResponseEntity.class, null, url, postData, responseType, uriVariables);
    }
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> send(String url, Map<String, String> headers, Object postData, Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "b", ResponseEntity.class, null, url, headers, postData, responseType, uriVariables);
    }
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> send(String url, HttpHeaders headers, Object postData, Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "b", ResponseEntity.class, null, url, headers, postData, responseType, uriVariables);
    }
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> send(String url, Map<String, String> headers, Object postData, Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "b", ResponseEntity.class, null, url, headers, postData, responseType, uriVariables);
    }
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> send(String url, HttpHeaders headers, Object postData, Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "b", ResponseEntity.class, null, url, headers, postData, responseType, uriVariables);
    }
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> send(String url, HttpEntity<?> requestEntity, Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "b", ResponseEntity.class, null, url, requestEntity, responseType, uriVariables);
    }
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> send(String url, HttpEntity<?> requestEntity, Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "b", ResponseEntity.class, null, url, requestEntity, responseType, uriVariables);
    }

    /**
     * The submit overloads pass "c". There is no submit form taking only a URL, a type and a Map
     * of variables. So submit(url, Foo.class, someMap) binds here, and the map becomes a single
     * positional URI variable inside the array.
     */
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> submit(String url, Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "c", ResponseEntity.class, null, url, responseType, uriVariables);
    }
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> send(String url, Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "b", ResponseEntity.class, null, url, responseType, uriVariables);
    }

    /**
     * Unlike request and send, submit has no overloads that take headers without a body. A
     * Map<String, String> in second place is therefore the body here unless a body argument also
     * follows it.
     */
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> submit(String url, Object postData, Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "c", ResponseEntity.class, null, url, postData, responseType, uriVariables);
    }
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> submit(String url, Object postData, Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "c", ResponseEntity.class, null, url, postData, responseType, uriVariables);
    }

    /**
     * With no URI variables, send(url, map, Foo.class) lands here, because no three-argument send
     * overload takes an Object body. The same call to request treats the map as the body instead.
     */
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> send(String url, Map<String, String> headers, Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "b", ResponseEntity.class, null, url, headers, responseType, uriVariables);
    }
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> send(String url, HttpHeaders headers, Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "b", ResponseEntity.class, null, url, headers, responseType, uriVariables);
    }
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> send(String url, Map<String, String> headers, Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "b", ResponseEntity.class, null, url, headers, responseType, uriVariables);
    }
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> send(String url, HttpHeaders headers, Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "b", ResponseEntity.class, null, url, headers, responseType, uriVariables);
    }

    /**
     * Forwards url, headers, body, type and variables in that order, matching the shape request
     * uses for the same parameters, only under "c".
     */
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> submit(String url, Map<String, String> headers, Object postData, Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "c", ResponseEntity.class, null, url, headers, postData, responseType, uriVariables);
    }
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> submit(String url, HttpHeaders headers, Object postData, Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "c", ResponseEntity.class, null, url, headers, postData, responseType, uriVariables);
    }
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> submit(String url, Map<String, String> headers, Object postData, Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "c", ResponseEntity.class, null, url, headers, postData, responseType, uriVariables);
    }
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> submit(String url, HttpHeaders headers, Object postData, Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "c", ResponseEntity.class, null, url, headers, postData, responseType, uriVariables);
    }

    /**
     * Same single-entity shape as the request and send HttpEntity forms, so one request object can
     * be passed to any of the three names unchanged.
     */
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> submit(String url, HttpEntity<?> requestEntity, Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "c", ResponseEntity.class, null, url, requestEntity, responseType, uriVariables);
    }
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> submit(String url, HttpEntity<?> requestEntity, Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "c", ResponseEntity.class, null, url, requestEntity, responseType, uriVariables);
    }

    /**
     * Only these two overloads take an HttpMethod. Both still use "a", and the method is forwarded
     * right after the URL, which makes their trailing shape differ from every other "a" call by
     * that one extra value.
     */
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> request(String url, HttpMethod method, HttpEntity<?> requestEntity, Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "a", ResponseEntity.class, null, url, method, requestEntity, responseType, uriVariables);
    }
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> request(String url, HttpMethod method, HttpEntity<?> requestEntity, Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "a", ResponseEntity.class, null, url, method, requestEntity, responseType, uriVariables);
    }

    /**
     * Returns the object invoke yields for the name getRestTemplate, not the static field above.
     * The cast is to a non-generic class, so it is checked and needs no warning suppression: an
     * object of any other class fails right here with ClassCastException. It forwards no caller
     * arguments, only a trailing null.
     */
    public static RestTemplate getRestTemplate() {
        return (RestTemplate) ReflectionInvoker.invoke("MTFiMzUyOTQxY2IwMjFkMDc2ZjkxN2JjMDJlYzQ0M2M=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLnBKY2w=", "getRestTemplate", RestTemplate.class, null, null);
    }
    
}
