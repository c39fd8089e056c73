/*
 * Implements the internal request provider as an OSGi component: each create returns a new
 * InternalServerRequestInstance that gathers settings through chained with calls and, on call,
 * builds a mock Sling request and response from them and hands both to the bound
 * SlingRequestProcessor. The response status is checked against the rejected and accepted status
 * lists before the body is returned as raw bytes. The target is either a Resource, whose resolver
 * and path are then used, or an explicit resolver plus path; verify enforces that choice, but call
 * does not run it.
 */
package com.adobe.aem.guides.service.request;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.engine.SlingRequestProcessor;
import org.apache.sling.servlethelpers.MockRequestPathInfo;
import org.apache.sling.servlethelpers.MockSlingHttpServletRequest;
import org.apache.sling.servlethelpers.MockSlingHttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
@Service(InternalServerRequestProvider.class)
@Properties({
        @Property(name = "service.description", value = "Internal Server Requester"),
        @Property(name = "service.vendor", value = "Adobe"),
        @Property(name = "process.label", value = "Calls another resource internally")
})
public class InternalServerRequestProviderService implements InternalServerRequestProvider {

    private static final String UNSUPPORTED_ENCODING_WHILE_CREATING_THE_CALLER_RESPONSE = "Unsupported Encoding while creating the Caller Response";
    private static final String FAILED_TO_CALL_RESOURCE = "Failed to call resource, context: ";
    private static final String CALLING_REQUEST_FAILED = "Calling Request: '%s' failed with status: '%s'";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Reference
    private SlingRequestProcessor slingRequestProcessor;

    @Override
    public InternalServerRequest create() {
        return new InternalServerRequestInstance();
    }

    protected void bindSlingRequestProcessor(SlingRequestProcessor slingRequestProcessor) {
        this.slingRequestProcessor = slingRequestProcessor;
    }

    protected void unbindSlingRequestProcessor(SlingRequestProcessor slingRequestProcessor) {
        // The identity check keeps a replacement processor that was bound before the old one is
        // unbound.
        if (this.slingRequestProcessor == slingRequestProcessor) {
            this.slingRequestProcessor = null;
        }
    }

    // Holds the settings for one request; fields stay null until set, except method, which
    // defaults to GET, and the maps and lists, which start empty.
    class InternalServerRequestInstance implements InternalServerRequest {

        Resource resource;
        ResourceResolver resourceResolver;
        String path;
        String selectors;
        String extension;
        String suffix;
        String queryString;
        String characterEncoding;
        String method = "GET";
        Map<String, Object> attributes = new HashMap<>();
        Map<String, Object> paramMap = new HashMap<>();
        List<Integer> acceptableResponses = new ArrayList<>();
        List<Integer> notAcceptableResponses = new ArrayList<>();

        @Override
        public byte[] call() throws RequestException {
            try {
                logger.trace("Internal Server Request: '{}'", this);

                // A set resource wins over any explicit resolver, matching the rule verify
                // enforces.
                ResourceResolver rr = this.resource != null ? this.resource.getResourceResolver() : this.resourceResolver;

                // Create the request
                final MockSlingHttpServletRequest req = new MockSlingRequestWrapper(rr);
                req.setResource(this.resource);
                req.setMethod(this.method);
                // Parameters from queryString are applied first; entries in paramMap take precedence.
                Map<String, Object> params = new HashMap<>();
                if (this.queryString != null) {
                    req.setQueryString(this.queryString);
                    // For query string a=1&b=2 and a paramMap holding b, the request gets a from
                    // the query and b from paramMap.
                    params.putAll(req.getParameterMap());
                }
                params.putAll(this.paramMap);
                req.setParameterMap(params);
                // A null encoding is passed through as is; the response gets the same value.
                req.setCharacterEncoding(characterEncoding);
                for (Map.Entry<String, Object> entry : this.attributes.entrySet()) {
                    req.setAttribute(entry.getKey(), entry.getValue());
                }

                // The cast relies on the mock request returning a MockRequestPathInfo; the
                // resource path comes from the resource when one is set, otherwise from path.
                MockRequestPathInfo pathInfo = (MockRequestPathInfo) req.getRequestPathInfo();
                pathInfo.setResourcePath(this.resource != null ? this.resource.getPath() : this.path);
                pathInfo.setSelectorString(this.selectors);
                pathInfo.setExtension(this.extension);
                pathInfo.setSuffix(this.suffix);

                // Create the response
                final MockSlingHttpServletResponse resp = new MockSlingHttpServletResponse();
                resp.setCharacterEncoding(characterEncoding);

                // Runs the normal Sling request pipeline in this thread, so the status and body
                // are filled in when it returns.
                slingRequestProcessor.processRequest(req, resp, rr);

                int responseCode = resp.getStatus();
                // Rejected codes are checked first, so a code in both lists fails. With an empty
                // accepted list any code not rejected passes, including 404 or 500; with accepted
                // {200} and a 302 response, the second branch throws, carrying the body decoded as
                // UTF-8 and status 302.
                if (this.notAcceptableResponses.contains(responseCode)) {
                    String content = new String(resp.getOutput(), StandardCharsets.UTF_8);
                    logger.error("Request of: '{}' failed due to Not Acceptable Status (status: {}). Output : '{}'", req.getRequestURI(), resp.getStatus(), content);
                    throw new RequestException(String.format(CALLING_REQUEST_FAILED, req.getRequestURI(), resp.getStatus()), content, resp.getStatus());
                } else if (!acceptableResponses.isEmpty() && !this.acceptableResponses.contains(responseCode)) {
                    String content = new String(resp.getOutput(), StandardCharsets.UTF_8);
                    logger.error("Request of: '{}' failed due to Acceptable Status not found (status: {}). Output : '{}'", req.getRequestURI(), resp.getStatus(), content);
                    throw new RequestException(String.format(CALLING_REQUEST_FAILED, req.getRequestURI(), resp.getStatus()), content, resp.getStatus());
                }
                // Raw bytes in whatever encoding the target servlet wrote; only the error paths
                // decode them, and always as UTF-8.
                return resp.getOutput();
            } catch (UnsupportedEncodingException e) {
                // An unsupported character encoding gets its own message; servlet and IO failures
                // below name the target path instead.
                throw new RequestException(UNSUPPORTED_ENCODING_WHILE_CREATING_THE_CALLER_RESPONSE, e);
            } catch (ServletException | IOException e) {
                throw new RequestException(FAILED_TO_CALL_RESOURCE + (this.resource != null ? this.resource.getPath() : this.path), e);
            }
        }

        @Override
        public InternalServerRequest withResource(Resource resource) {
            this.resource = resource;
            return this;
        }

        @Override
        public InternalServerRequest withResourceResolver(ResourceResolver resourceResolver) {
            this.resourceResolver = resourceResolver;
            return this;
        }

        @Override
        public InternalServerRequest withPath(String path) {
            this.path = path;
            return this;
        }

        @Override
        public InternalServerRequest withSelectors(String selectors) {
            this.selectors = selectors;
            return this;
        }

        @Override
        public InternalServerRequest withExtension(String extension) {
            this.extension = extension;
            return this;
        }

        @Override
        public InternalServerRequest withSuffix(String suffix) {
            this.suffix = suffix;
            return this;
        }

        @Override
        public InternalServerRequest withQueryString(String queryString) {
            this.queryString = queryString;
            return this;
        }

        @Override
        public InternalServerRequest withCharacterEncoding(String characterEncoding) {
            this.characterEncoding = characterEncoding;
            return this;
        }

        /**
         * Duplicates are ignored; each new code widens the set of statuses call accepts.
         */
        @Override
        public InternalServerRequest withAcceptableResponse(int responseCode) {
            if (!this.acceptableResponses.contains(responseCode)) {
                this.acceptableResponses.add(responseCode);
            }
            return this;
        }

        @Override
        public InternalServerRequest withNotAcceptableResponse(int responseCode) {
            if (!this.notAcceptableResponses.contains(responseCode)) {
                this.notAcceptableResponses.add(responseCode);
            }
            return this;
        }

        @Override
        public InternalServerRequest verify() throws RequestException {
            // A resource supplies both resolver and path, so setting either alongside it is
            // rejected; without a resource a resolver and a non-empty path are both required.
            // Example: resource plus path gives "Resource is set so path cannot be set, too".
            if (this.resource != null) {
                if (this.resourceResolver != null || this.path != null) {
                    throw new RequestException("Resource is set so " + ((this.resourceResolver != null) ? "Resource Resolver" : "path") + " cannot be set, too");
                }
            } else {
                if (this.resourceResolver == null) {
                    throw new RequestException("Resource Resolver is not set");
                }
                if (this.path == null || this.path.length() == 0) {
                    throw new RequestException("Path is not set");
                }
            }
            return this;
        }

        @Override
        public InternalServerRequest withAttribute(String attributeName, Object attributeValue) {
            this.attributes.put(attributeName, attributeValue);
            return this;
        }

        @Override
        public InternalServerRequest withParam(Map paramMap) {
            // Replaces any earlier map instead of merging and keeps the caller's map itself, so
            // later changes to it reach the request; a null map makes call throw a
            // NullPointerException where parameters are merged.
            this.paramMap = paramMap;
            return this;
        }

        @Override
        public InternalServerRequest withMethod(String method) {
            this.method = method;
            return this;
        }

        /**
         * Used by the trace log in call; shows the path the same way call resolves it, from the
         * resource when set.
         */
        @Override
        public String toString() {
            return "InternalServerRequestInstance {" +
                    "path='" + (this.resource == null ? this.path : this.resource.getPath()) + '\'' +
                    ", selectors='" + selectors + '\'' +
                    ", extension='" + extension + '\'' +
                    ", suffix='" + suffix + '\'' +
                    ", queryString='" + queryString + '\'' +
                    ", characterEncoding='" + characterEncoding + '\'' +
                    ",method='" + method + '\'' +
                    ",params='"+paramMap+'\''+
                    '}';
        }
    }
}
