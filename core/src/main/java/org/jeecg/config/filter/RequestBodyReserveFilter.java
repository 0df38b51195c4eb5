package org.jeecg.config.filter;

import org.jeecg.config.sign.util.BodyReaderHttpServletRequestWrapper;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import java.io.IOException;

/**
 * Keeps the body of each request it is registered for, so that interceptors can read it before
 * the controller does. Multipart requests pass unchanged.
 */
public class RequestBodyReserveFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        String contentType = request.getContentType();
        if (request instanceof HttpServletRequest && (contentType == null || !contentType.startsWith("multipart/"))) {
            request = new BodyReaderHttpServletRequestWrapper((HttpServletRequest) request);
        }
        chain.doFilter(request, response);
    }
}
