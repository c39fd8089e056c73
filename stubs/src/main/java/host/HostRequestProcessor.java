// The host stand-in's Sling request processor: runs a request made in memory through the same servlet resolution as
// the HTTP front end (servlet by path, then by resource type, else the host's default GET/POST).
package host;

import java.io.IOException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.NonExistingResource;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.engine.SlingRequestProcessor;
import org.apache.sling.servlethelpers.MockSlingHttpServletRequest;

class HostRequestProcessor implements SlingRequestProcessor {

    private final HttpFrontEnd servlets;

    HostRequestProcessor(Host host) {
        this.servlets = new HttpFrontEnd(host);
    }

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, ResourceResolver resolver)
            throws ServletException, IOException {
        // Sling's request processor takes plain servlet requests and builds the Sling request
        // itself; this one rejects anything that is not already a Sling request and response.
        if (!(request instanceof SlingHttpServletRequest) || !(response instanceof SlingHttpServletResponse)) {
            throw new ServletException("Only Sling requests and responses are processed here: " + request);
        }
        SlingHttpServletRequest slingRequest = (SlingHttpServletRequest) request;
        if (slingRequest.getResource() == null && request instanceof MockSlingHttpServletRequest
                && slingRequest.getRequestPathInfo().getResourcePath() != null) {
            String path = slingRequest.getRequestPathInfo().getResourcePath();
            Resource resource = resolver.getResource(path);
            ((MockSlingHttpServletRequest) request).setResource(resource != null ? resource
                    : new NonExistingResource(resolver, path));
        }
        try {
            servlets.serve(slingRequest, (SlingHttpServletResponse) response);
        } catch (ServletException | IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
