/*
 * Sling request filter that rewrites URLs starting with "/GUID-" when the "isuuidref" parameter is
 * "true". It takes the first path segment, strips its extension to get the UUID, resolves that to
 * a repository path through UuidUtils, and appends the rest of the URL. HEAD requests get a
 * redirect to the encoded URL. Other methods are forwarded through ResolvedUUIDRequestWrapper with
 * "isuuidref" blanked. Every other request goes unchanged down the chain.
 */
package com.adobe.fmdita.sling.filters;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.uuid.UuidUtils;

import java.io.IOException;

import javax.jcr.Session;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.sling.SlingFilter;
import org.apache.felix.scr.annotations.sling.SlingFilterScope;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingFilter(scope = SlingFilterScope.REQUEST, order = 0, name = "UUID Converter Filter", label = "UUID To Path Converter Filter", description = "", metatype = true, generateComponent = false, generateService = true)

@Component
public class UUIDConverterFilter implements Filter {

    Logger logger=LoggerFactory.getLogger(UUIDConverterFilter.class);
    /* (non-Javadoc)
     * @see javax.servlet.Filter#destroy()
     */
    @Override
    public void destroy() {
    }

    /* (non-Javadoc)
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    @Override
    public void doFilter(ServletRequest req, ServletResponse res,
            FilterChain chain) throws IOException, ServletException {

        if(req instanceof SlingHttpServletRequest && res instanceof SlingHttpServletResponse  ){
            SlingHttpServletRequest  request=(SlingHttpServletRequest)req;
            SlingHttpServletResponse  response=(SlingHttpServletResponse)res;
         
                    // The flag test comes first, so URLs starting with "/GUID-" without
                    // isuuidref=true are not rewritten.
                    if("true".equalsIgnoreCase(request.getParameter("isuuidref"))){
       
                        ResolvedUUIDRequestWrapper  reqWrapper= new ResolvedUUIDRequestWrapper(request);
                        
                        String url =request.getRequestURI();
                        if(url.startsWith("/GUID-")){
                        logger.debug("received url in uuid filter {}",url);
                        // For "/GUID-abc.xml/jcr:content", indexOf finds the second slash, giving
                        // "GUID-abc.xml", and the base name "GUID-abc" is used as the UUID; with
                        // no second slash, everything after the first character is taken.
                        String uuidfileName=substring(url, 1, url.indexOf('/',1));
                        String uuid =FilenameUtils.getBaseName(uuidfileName);
                        
                        // The forwarded request sees "isuuidref" as empty instead of "true".
                        reqWrapper.setParameter("isuuidref", "");
                        
                        String path=UuidUtils.getPathFromUUID(uuid, request.getResourceResolver().adaptTo(Session.class));
                        // Appends whatever followed "/" plus the segment, e.g. a resolved path
                        // "/content/topic.xml" becomes "/content/topic.xml/jcr:content".
                        url = new StringBuilder(String.valueOf(path)).append(url.substring(uuidfileName.length() + 1)).toString();
                        if ("HEAD".equals(request.getMethod())) {
                            String encodedUrl = url;
                            try {
                                // If encoding fails, the original request continues down the chain
                                // unchanged.
                                encodedUrl = PathUtils.encodeUrl(url);
                            } catch (Exception e) {
                                logger.warn("error: UnsupportedEncodingException: ", e);
                                chain.doFilter(req, res);
                                return;
                            }
                            logger.info("sending a redirect to encoded url {}", encodedUrl);
                            response.sendRedirect(encodedUrl);
                        } else{
                            logger.debug("forwarding request url to dispatcher {}", url);
                            RequestDispatcher dispatcher = req.getRequestDispatcher(url);
                            // Forwards the wrapper, not the original request, so the target sees
                            // the overridden parameter.
                            dispatcher.forward(reqWrapper,res);
                        }
                        // The request was redirected or forwarded, so the chain is not called
                        // again.
                        return;
                        }
                    } 

            } 
                    chain.doFilter(req, res);
    }
    
    /**
     * end of -1 means indexOf found no slash, so the rest of the string is taken.
     */
    private String substring(String string, int start, int end) {
        return end > -1 ? string.substring(start, end) : string.substring(start);
    }

    /* (non-Javadoc)
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

}
