// Stands in for the feign-plus client library (top.crossoverjie.feign.plus), which no registry here serves;
// written from this project's callers, handing the HTTP work on to OpenFeign.
package top.crossoverjie.feign.plus.log;

import feign.FeignException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs each client call: the request body, the reply, or the failure. */
public class DefaultLogInterceptor {

    private static final Logger log = LoggerFactory.getLogger(DefaultLogInterceptor.class);

    public void request(String name, String path, String bodyJson) {
        log.info("feign request {} {} {}", name, path, bodyJson);
    }

    public void exception(String name, String path, FeignException feignException) {
        log.error("feign error {} {}: {}", name, path, feignException.getMessage());
    }

    public void response(String name, String path, Object response) {
        log.info("feign response {} {} {}", name, path, response);
    }
}
