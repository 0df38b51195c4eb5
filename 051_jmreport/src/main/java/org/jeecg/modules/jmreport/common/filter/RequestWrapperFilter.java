/*
 * Servlet filter that forwards each HTTP request down the chain inside a
 * BodyCachingRequestWrapper, so later filters and handlers receive the wrapper instead of the
 * container's request object. Requests of any other kind pass through unchanged.
 */
package org.jeecg.modules.jmreport.common.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.common.util.request.BodyCachingRequestWrapper;

public class RequestWrapperFilter implements Filter {

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        BodyCachingRequestWrapper requestToForward = null;
        if (request instanceof  HttpServletRequest) {
            HttpServletRequest req = (HttpServletRequest)request;
            requestToForward = new BodyCachingRequestWrapper(req);
        }
        // A null wrapper means the request was not an HttpServletRequest, so the original request
        // object is forwarded as is.
        if (requestToForward == null) {
            chain.doFilter(request, response);
        }
        else {
            chain.doFilter(requestToForward, response);
        }

    }
}
