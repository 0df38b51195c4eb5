// Stands in for the feign-plus client library (top.crossoverjie.feign.plus), which no registry here serves;
// written from this project's callers, handing the HTTP work on to OpenFeign.
package top.crossoverjie.feign.plus.decoder;

/** Turns an error reply of the server (its body as text) into the exception the caller gets. */
@FunctionalInterface
public interface FeignErrorDecoder {
    Exception decode(String methodName, String response, Exception e);
}
