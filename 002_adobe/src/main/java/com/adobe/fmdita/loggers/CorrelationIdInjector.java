/*
 * Request-scoped Sling filter that gives each request a random UUID correlation id and puts it in
 * the SLF4J MDC while the rest of the chain runs, so log lines can carry it. It also returns the
 * id in a response header and logs the elapsed time. The finally block runs the header, the MDC
 * cleanup and the timing log even when downstream code throws.
 */
package com.adobe.fmdita.loggers;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.felix.scr.annotations.sling.SlingFilter;
import org.apache.felix.scr.annotations.sling.SlingFilterScope;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@SlingFilter(label = "Correlation id generator",
        description = "Generates and saves the correlation id in a thread local variable", order = 0,
        scope = SlingFilterScope.REQUEST)
public class CorrelationIdInjector implements Filter {

    private static final Logger log = LoggerFactory.getLogger(CorrelationIdInjector.class);

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        // The start time is taken before the path lookup, so the timing covers the whole filter.
        long start = System.currentTimeMillis();
        SlingHttpServletRequest request = (SlingHttpServletRequest) servletRequest;
        SlingHttpServletResponse response = (SlingHttpServletResponse) servletResponse;

        String requestPath = getRequestPath(request);
    	
        String uuid = UUID.randomUUID().toString();
        try {
            MDC.put("x-dxml-correlation-id", uuid);
            filterChain.doFilter(request, servletResponse);

        } finally {
            // The header is set after the chain has run, so it only reaches the client if the
            // response has not yet been committed.
            response.addHeader("X-Dxml-Correlation-ID", uuid);
            MDC.remove("x-dxml-correlation-id"); //Remove correlation id else it will be set in all logs
            // Example: a start of 1000 and an end of 1250 logs 250ms.
            long executionTime = System.currentTimeMillis() - start;
            log.info("[AEM Guides] API response time for path {} is {}ms", requestPath, executionTime);
        }
    }
    
    /**
     * Returns an empty string when the path info cannot be read, so the timing log never breaks
     * the request.
     */
    private String getRequestPath(SlingHttpServletRequest request) {
    	try {
    		return request.getRequestPathInfo().getResourcePath();
    	} catch(Exception e) {
    		log.debug("failed to get request path ", e);
    		return "";
    	}
    }

    @Override
    public void init(FilterConfig filterConfig) {}

    @Override
    public void destroy() {}
}
