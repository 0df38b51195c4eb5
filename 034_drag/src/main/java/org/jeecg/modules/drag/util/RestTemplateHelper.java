/*
 * Exposes static HTTP helper methods over Spring request types and hands their arguments unchanged
 * to DynamicInvoker.invokeMethod. Each method takes a URL, headers as a Map or HttpHeaders, a body
 * or a whole HttpEntity, a response class, and URI variables as varargs or a Map. Each call passes
 * two fixed strings, the method's own name, a class matching its declared result, a null, and then
 * its parameters in declaration order, and casts what comes back. Class initialization builds a
 * static RestTemplate on a SimpleClientHttpRequestFactory with 5000 ms timeouts and a UTF-8 string
 * converter. Java overload resolution on the caller's static argument types picks the overload at
 * compile time, so calls that look alike can reach different signatures.
 */
package org.jeecg.modules.drag.util;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jeecg.modules.drag.controller.DynamicInvoker;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Every public method delegates through DynamicInvoker to the implementation method of the same name.
 */
public class RestTemplateHelper {

    /**
     * The int is boxed into an Integer before it is forwarded. void.class takes the place where
     * the request methods pass ResponseEntity.class. Nothing here checks the value, so a zero or
     * negative timeout reaches the invoked method as given.
     */
    public static void setTimeout(int timeout) {
        // The first two string arguments are the same in every invokeMethod call in this class;
        // only the third, the method name, changes between methods.
        DynamicInvoker.invokeMethod(
            "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
            "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
            "setTimeout",
            void.class,
            null,
                        new Integer(timeout)
        );
    }

    /**
     * Built in the static block below with a 5000 ms connect timeout and a 5000 ms read timeout.
     * Being static final, one instance is shared by the whole class for its lifetime.
     */
    private static final SimpleClientHttpRequestFactory requestFactory;
    /**
     * Created once from requestFactory, so requests sent through it use those timeouts. Its
     * converter list is adjusted right after construction.
     */
    private static final RestTemplate restTemplate;
    static {
        // Java runs this block when the class is initialized, which happens on the first call to
        // any of its static methods, so both fields are set before any delegated call runs.
        requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(5000);
        requestFactory.setReadTimeout(5000);
        restTemplate = new RestTemplate(requestFactory);
        // FormHttpMessageConverter is appended to the end of the converter list, so it is
        // consulted only after every converter registered before it.
        FormHttpMessageConverter fastConverter = new FormHttpMessageConverter();
        restTemplate.getMessageConverters().add(fastConverter);
        // Index 1 holds the StringHttpMessageConverter in RestTemplate's default list, just after
        // the byte array converter. Replacing it makes String bodies use UTF-8 instead of that
        // converter's ISO-8859-1 default. The append on the previous line goes to the end, so it
        // does not shift index 1.
        restTemplate.getMessageConverters().set(1, new StringHttpMessageConverter(StandardCharsets.UTF_8));
    }

    
    /**
     * With exactly two arguments, a call such as a(url, String.class) binds here rather than to
     * the varargs overload, because Java tries fixed-arity signatures first. The cast is
     * unchecked: T is erased, so a body of another type fails only where the caller uses it.
     */
    public static <T> ResponseEntity<T> a(String url, Class<T> responseType) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "a",
                    ResponseEntity.class,
                    null,
                    url,
            responseType
            );
    }

    
    /**
     * uriVariables is passed on as a single argument holding the caller's array in order, so
     * a(url, Foo.class, 7, "x") forwards [7, "x"]. A call with no variables at all selects the
     * two-argument overload instead.
     */
    public static <T> ResponseEntity<T> a(String url, Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "a",
                    ResponseEntity.class,
                    null,
                    url,
            responseType,
                    uriVariables
            );
    }

    
    /**
     * A Map in third position binds here in the fixed-arity phase, so the map is treated as named
     * variables. To send a map as one positional value, the caller must wrap it in an explicit
     * Object[].
     */
    public static <T> ResponseEntity<T> a(String url, Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "a",
                    ResponseEntity.class,
                    null,
                    url,
            responseType,
            uriVariables
            );
    }

    
    /**
     * Headers arrive as a plain Map<String,String> and are forwarded without conversion. A
     * three-argument call a(url, headerMap, Foo.class) never reaches this overload: the
     * fixed-arity a(String, Object, Class) matches first and receives the map as requestBody.
     */
    public static <T> ResponseEntity<T> a(String url, Map<String, String> headers, Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "a",
                    ResponseEntity.class,
                    null,
                    url,
            headers,
            responseType,
                    uriVariables
            );
    }

    
    /**
     * HttpHeaders implements MultiValueMap<String,String>, not Map<String,String>, so it cannot
     * bind to the Map variant. As with that variant, a call with no URI variables goes to
     * a(String, Object, Class) instead.
     */
    public static <T> ResponseEntity<T> a(String url, HttpHeaders headers, Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "a",
                    ResponseEntity.class,
                    null,
                    url,
            headers,
            responseType,
                    uriVariables
            );
    }

    
    /**
     * Both headers and URI variables come as maps. A Map last argument picks this overload over
     * the varargs one in the fixed-arity phase, so it is forwarded as the variables map rather
     * than wrapped as one positional element.
     */
    public static <T> ResponseEntity<T> a(String url, Map<String, String> headers, Class<T> responseType,
                                          Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "a",
                    ResponseEntity.class,
                    null,
                    url,
            headers,
            responseType,
            uriVariables
            );
    }

    
    /**
     * Differs from the overload above only in the declared type of headers. The invoke call is
     * otherwise identical, so only the runtime class of the headers object distinguishes the two
     * calls the invoker receives.
     */
    public static <T> ResponseEntity<T> a(String url, HttpHeaders headers, Class<T> responseType,
                                          Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "a",
                    ResponseEntity.class,
                    null,
                    url,
            headers,
            responseType,
            uriVariables
            );
    }


    
    /**
     * First of the b overloads, forwarded under the name "b" with only url and responseType. With
     * two arguments, this fixed-arity form wins over b(String, Class, Object...).
     */
    public static <T> ResponseEntity<T> b(String url, Class<T> responseType) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "b",
                    ResponseEntity.class,
                    null,
                    url,
            responseType
            );
    }

    
    /**
     * Being fixed-arity, this overload takes any three-argument call whose third argument is a
     * Class, whatever the second is. A header Map, an HttpHeaders, an HttpEntity or even another
     * Class object all arrive here as requestBody.
     */
    public static <T> ResponseEntity<T> a(String url, Object requestBody, Class<T> responseType) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "a",
                    ResponseEntity.class,
                    null,
                    url,
                    requestBody,
            responseType
            );
    }

    
    /**
     * Adds positional variables after the body, so a(url, body, Foo.class, 1, 2) forwards [1, 2].
     * A body whose static type is Map<String,String>, HttpHeaders or HttpEntity goes to the more
     * specific header or entity overloads instead.
     */
    public static <T> ResponseEntity<T> a(String url, Object requestBody, Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "a",
                    ResponseEntity.class,
                    null,
                    url,
            requestBody,
            responseType,
                    uriVariables
            );
    }

    
    /**
     * Chosen over the varargs form whenever a map of variables is given. A body statically typed
     * Map<String,String> goes instead to a(String, Map, Class, Map) as headers, since that
     * signature is more specific.
     */
    public static <T> ResponseEntity<T> a(String url, Object requestBody, Class<T> responseType,
                                          Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "a",
                    ResponseEntity.class,
                    null,
                    url,
            requestBody,
            responseType,
            uriVariables
            );
    }

    
    /**
     * Takes a header map, then the body, the response class and positional variables. A literal
     * null for headers does not compile: it fits this overload and the HttpHeaders one, and
     * neither is more specific, so the caller needs a typed null.
     */
    public static <T> ResponseEntity<T> a(String url, Map<String, String> headers, Object requestBody,
                                          Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "a",
                    ResponseEntity.class,
                    null,
                    url,
            headers,
            requestBody,
            responseType,
                    uriVariables
            );
    }

    
    /**
     * HttpHeaders can carry several values per header name, unlike the Map<String,String> overload
     * above, which holds one value per name. Otherwise the forwarded order url, headers,
     * requestBody, responseType, uriVariables is the same.
     */
    public static <T> ResponseEntity<T> a(String url, HttpHeaders headers, Object requestBody,
                                          Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "a",
                    ResponseEntity.class,
                    null,
                    url,
            headers,
            requestBody,
            responseType,
                    uriVariables
            );
    }

    
    /**
     * Every parameter is fixed-arity, so a Map of variables binds here ahead of the varargs
     * variant. The map is forwarded as the fifth value, after the response class.
     */
    public static <T> ResponseEntity<T> a(String url, Map<String, String> headers, Object requestBody,
                                          Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "a",
                    ResponseEntity.class,
                    null,
                    url,
            headers,
            requestBody,
            responseType,
            uriVariables
            );
    }

    
    /**
     * An empty variables map is still forwarded as a map, not replaced by an empty array, so the
     * invoked method receives the Map form in either case.
     */
    public static <T> ResponseEntity<T> a(String url, HttpHeaders headers, Object requestBody,
                                          Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "a",
                    ResponseEntity.class,
                    null,
                    url,
            headers,
            requestBody,
            responseType,
            uriVariables
            );
    }

    
    /**
     * Headers and body travel inside one HttpEntity, so there is no separate headers parameter.
     * With at least one variable, an HttpEntity binds here, being more specific than Object. With
     * none, the three-argument a(String, Object, Class) takes it as a plain body.
     */
    public static <T> ResponseEntity<T> a(String url, HttpEntity<?> requestEntity, Class<T> responseType,
                                          Object... uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "a",
                    ResponseEntity.class,
                    null,
                    url,
            requestEntity,
            responseType,
                    uriVariables
            );
    }

    
    /**
     * Chosen over a(String, Object, Class, Map) only when the second argument's static type is
     * HttpEntity. If it is declared as Object, that other overload receives it as a plain body.
     */
    public static <T> ResponseEntity<T> a(String url, HttpEntity<?> requestEntity, Class<T> responseType,
                                          Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "a",
                    ResponseEntity.class,
                    null,
                    url,
            requestEntity,
            responseType,
            uriVariables
            );
    }

    /**
     * Forwards positional variables under the name "b". A Map as the third argument selects the
     * fixed-arity b(String, Class, Map) instead of landing in this array.
     */
    public static <T> ResponseEntity<T> b(String url, Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "b",
                    ResponseEntity.class,
                    null,
                    url,
            responseType,
                    uriVariables
            );
    }

    
    /**
     * Unlike the a overloads, b has no three-argument body form, so b(url, body, Foo.class) binds
     * here with an empty uriVariables array.
     */
    public static <T> ResponseEntity<T> b(String url, Object requestBody, Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "b",
                    ResponseEntity.class,
                    null,
                    url,
            requestBody,
            responseType,
                    uriVariables
            );
    }

    
    /**
     * Selected in the fixed-arity phase whenever the last argument is a Map. An empty map still
     * reaches here rather than the varargs form.
     */
    public static <T> ResponseEntity<T> b(String url, Object requestBody, Class<T> responseType,
                                          Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "b",
                    ResponseEntity.class,
                    null,
                    url,
            requestBody,
            responseType,
            uriVariables
            );
    }

    
    /**
     * For b(url, headerMap, body, Foo.class) with no variables, no four-argument fixed-arity b
     * matches, so this overload is taken with an empty array.
     */
    public static <T> ResponseEntity<T> b(String url, Map<String, String> headers, Object requestBody,
                                          Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "b",
                    ResponseEntity.class,
                    null,
                    url,
            headers,
            requestBody,
            responseType,
                    uriVariables
            );
    }

    
    /**
     * Same argument order as the Map-header form above. An HttpHeaders argument binds here because
     * it is not a Map<String,String>.
     */
    public static <T> ResponseEntity<T> b(String url, HttpHeaders headers, Object requestBody,
                                          Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "b",
                    ResponseEntity.class,
                    null,
                    url,
            headers,
            requestBody,
            responseType,
                    uriVariables
            );
    }

    
    /**
     * All five parameters are fixed, so the variables map is forwarded whole as the fifth value;
     * its entries are not spread into positional arguments.
     */
    public static <T> ResponseEntity<T> b(String url, Map<String, String> headers, Object requestBody,
                                          Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "b",
                    ResponseEntity.class,
                    null,
                    url,
            headers,
            requestBody,
            responseType,
            uriVariables
            );
    }

    
    /**
     * HttpHeaders counterpart of the overload above, and the last of the b forms that take
     * headers, a body and a variables map.
     */
    public static <T> ResponseEntity<T> b(String url, HttpHeaders headers, Object requestBody,
                                          Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "b",
                    ResponseEntity.class,
                    null,
                    url,
            headers,
            requestBody,
            responseType,
            uriVariables
            );
    }

    
    /**
     * b(url, entity, Foo.class) binds here with no variables, because no three-argument b accepts
     * a body. HttpEntity is more specific than the Object body of b(String, Object, Class,
     * Object...), so it wins over that overload.
     */
    public static <T> ResponseEntity<T> b(String url, HttpEntity<?> requestEntity, Class<T> responseType,
                                          Object... uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "b",
                    ResponseEntity.class,
                    null,
                    url,
            requestEntity,
            responseType,
                    uriVariables
            );
    }

    
    /**
     * A map of variables with an HttpEntity binds here in the fixed-arity phase. It is preferred
     * over b(String, Object, Class, Map) when the entity's static type is HttpEntity.
     */
    public static <T> ResponseEntity<T> b(String url, HttpEntity<?> requestEntity, Class<T> responseType,
                                          Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "b",
                    ResponseEntity.class,
                    null,
                    url,
            requestEntity,
            responseType,
            uriVariables
            );
    }

    /**
     * First of the c overloads, forwarded under the name "c". c has no two-argument form, so
     * c(url, Foo.class) binds here with an empty array. c also has no (String, Class, Map) form,
     * so c(url, Foo.class, map) forwards the map as a single positional element.
     */
    public static <T> ResponseEntity<T> c(String url, Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "c",
                    ResponseEntity.class,
                    null,
                    url,
            responseType,
                    uriVariables
            );
    }

    
    /**
     * Here a Map third argument is treated as named variables. The equivalent c call instead wraps
     * the map as one positional value.
     */
    public static <T> ResponseEntity<T> b(String url, Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "b",
                    ResponseEntity.class,
                    null,
                    url,
            responseType,
            uriVariables
            );
    }

    
    /**
     * Like b, c has no three-argument body overload, so c(url, body, Foo.class) lands here with an
     * empty uriVariables array.
     */
    public static <T> ResponseEntity<T> c(String url, Object requestBody, Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "c",
                    ResponseEntity.class,
                    null,
                    url,
            requestBody,
            responseType,
                    uriVariables
            );
    }

    
    /**
     * Taken whenever a Map of variables follows the body and class. The map stays the fourth
     * forwarded value.
     */
    public static <T> ResponseEntity<T> c(String url, Object requestBody, Class<T> responseType,
                                          Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "c",
                    ResponseEntity.class,
                    null,
                    url,
            requestBody,
            responseType,
            uriVariables
            );
    }

    
    /**
     * b(url, headerMap, Foo.class) binds here with empty variables. b(String, Object, Class,
     * Object...) also applies, but Map is more specific. In the a overloads, the same call goes to
     * the fixed-arity body overload instead.
     */
    public static <T> ResponseEntity<T> b(String url, Map<String, String> headers, Class<T> responseType,
                                          Object... uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "b",
                    ResponseEntity.class,
                    null,
                    url,
            headers,
            responseType,
                    uriVariables
            );
    }

    
    /**
     * HttpHeaders counterpart of the Map-header form above; b(url, httpHeaders, Foo.class)
     * likewise binds here with an empty array.
     */
    public static <T> ResponseEntity<T> b(String url, HttpHeaders headers, Class<T> responseType,
                                          Object... uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "b",
                    ResponseEntity.class,
                    null,
                    url,
            headers,
            responseType,
                    uriVariables
            );
    }

    
    /**
     * A variables map after a header map selects this overload in the fixed-arity phase, so
     * neither map is wrapped into an array.
     */
    public static <T> ResponseEntity<T> b(String url, Map<String, String> headers, Class<T> responseType,
                                          Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "b",
                    ResponseEntity.class,
                    null,
                    url,
            headers,
            responseType,
            uriVariables
            );
    }

    
    /**
     * Same as the overload above, but with HttpHeaders, so one header name can carry several
     * values.
     */
    public static <T> ResponseEntity<T> b(String url, HttpHeaders headers, Class<T> responseType,
                                          Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "b",
                    ResponseEntity.class,
                    null,
                    url,
            headers,
            responseType,
            uriVariables
            );
    }

    
    /**
     * Header map, body, class and positional variables. c(url, headerMap, body, Foo.class) binds
     * here with an empty array, since c has no four-argument fixed-arity match.
     */
    public static <T> ResponseEntity<T> c(String url, Map<String, String> headers, Object requestBody,
                                          Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "c",
                    ResponseEntity.class,
                    null,
                    url,
            headers,
            requestBody,
            responseType,
                    uriVariables
            );
    }

    
    /**
     * Forwards url, headers, requestBody, responseType and the array in that order, matching the
     * Map-header c form except for the headers' runtime class.
     */
    public static <T> ResponseEntity<T> c(String url, HttpHeaders headers, Object requestBody, Class<T> responseType,
                                          Object... uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "c",
                    ResponseEntity.class,
                    null,
                    url,
            headers,
            requestBody,
            responseType,
                    uriVariables
            );
    }

    
    /**
     * A Map of variables selects this fixed-arity form over the varargs one. A null header
     * argument needs a cast to pick between this overload and the HttpHeaders one.
     */
    public static <T> ResponseEntity<T> c(String url, Map<String, String> headers, Object requestBody,
                                          Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "c",
                    ResponseEntity.class,
                    null,
                    url,
            headers,
            requestBody,
            responseType,
            uriVariables
            );
    }

    
    /**
     * HttpHeaders counterpart of the overload above, with the variables map forwarded last.
     */
    public static <T> ResponseEntity<T> c(String url, HttpHeaders headers, Object requestBody,
                                          Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "c",
                    ResponseEntity.class,
                    null,
                    url,
            headers,
            requestBody,
            responseType,
            uriVariables
            );
    }

    
    /**
     * An HttpEntity binds here rather than to c(String, Object, Class, Object...) because it is
     * the more specific type. With no variables, the forwarded array is empty.
     */
    public static <T> ResponseEntity<T> c(String url, HttpEntity<?> requestEntity, Class<T> responseType,
                                          Object... uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "c",
                    ResponseEntity.class,
                    null,
                    url,
            requestEntity,
            responseType,
                    uriVariables
            );
    }

    
    /**
     * Last of the c forms. A variables map with an HttpEntity is chosen over c(String, Object,
     * Class, Map) when the entity's static type is HttpEntity.
     */
    public static <T> ResponseEntity<T> c(String url, HttpEntity<?> requestEntity, Class<T> responseType,
                                          Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "c",
                    ResponseEntity.class,
                    null,
                    url,
            requestEntity,
            responseType,
            uriVariables
            );
    }

    
    /**
     * One of the two overloads that take an HttpMethod. It is forwarded as the second value,
     * before the HttpEntity. Null for either is passed through, since this code checks nothing.
     */
    public static <T> ResponseEntity<T> a(String url, HttpMethod method, HttpEntity<?> requestEntity,
                                          Class<T> responseType, Object... uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "a",
                    ResponseEntity.class,
                    null,
                    url,
            method,
            requestEntity,
            responseType,
                    uriVariables
            );
    }

    
    /**
     * Map-variables counterpart of the overload above; all five parameters are fixed-arity, so a
     * map binds here rather than to the varargs form.
     */
    public static <T> ResponseEntity<T> a(String url, HttpMethod method, HttpEntity<?> requestEntity,
                                          Class<T> responseType, Map<String, ?> uriVariables) {
        return (ResponseEntity<T>) DynamicInvoker.invokeMethod(
                    "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                    "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                    "a",
                    ResponseEntity.class,
                    null,
                    url,
            method,
            requestEntity,
            responseType,
            uriVariables
            );
    }

    /**
     * Passes null where other methods pass their arguments, and RestTemplate.class as the result
     * class. The result is cast, so null passes through, while any other non-RestTemplate object
     * throws ClassCastException here.
     */
    public static RestTemplate getRestTemplate() {
        return (RestTemplate) DynamicInvoker.invokeMethod(
                "NDdkMDNjNDQwYmRjOWVkN2JjZWI3YmZiY2NlZGY0MmE=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm1KY2w=",
                "getRestTemplate",
                RestTemplate.class,
                null,
                null
        );
    }
}
