package org.jeecg.modules.jmreport.desreport.util;

import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * HTTP GET of the report services (map data, form field names).
 */
public class HttpClientUtil {

    private static final RestTemplate REST = new RestTemplate();

    public static <T> ResponseEntity<T> getForEntity(String url, Class<T> responseType) {
        return REST.getForEntity(url, responseType);
    }

    /** GET with the given request headers. */
    public static <T> ResponseEntity<T> getForEntity(String url, Map<String, ?> headers, Class<T> responseType) {
        return REST.exchange(url, HttpMethod.GET, new HttpEntity<>(toHeaders(headers)), responseType);
    }

    /** PUT of body with the given request headers; uriVariables fill the address's {name} placeholders. */
    public static <T> ResponseEntity<T> sendWithBody(String url, Map<String, ?> headers, Object body, Class<T> responseType,
            Map<String, ?> uriVariables) {
        return REST.exchange(url, HttpMethod.PUT, new HttpEntity<>(body, toHeaders(headers)), responseType, uriVariables);
    }

    private static HttpHeaders toHeaders(Map<String, ?> headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        headers.forEach((name, value) -> httpHeaders.set(name, String.valueOf(value)));
        return httpHeaders;
    }

    /** GET with the given headers. */
    public static <T> ResponseEntity<T> getWithHeaders(String url, HttpHeaders headers, Class<T> responseType) {
        return REST.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), responseType);
    }

    /** POST of body with the given headers. */
    public static <T> ResponseEntity<T> postWithHeaders(String url, HttpHeaders headers, Object body, Class<T> responseType) {
        return REST.exchange(url, HttpMethod.POST, new HttpEntity<>(body, headers), responseType);
    }
}
