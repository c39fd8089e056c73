/*
 * Defines a factory for builder-style requests that run a Sling request inside the server and
 * return the response body as bytes. create gives a fresh builder; the with methods set the
 * target, path parts, parameters, attributes and method and return the same builder for chaining,
 * verify checks the target settings, and call runs the request. Failures surface as
 * RequestException, which can carry the response text and status.
 */
package com.adobe.aem.guides.service.request;

import java.util.Map;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * Provider Interface for a way to get a Resource from another Servlet
 */
public interface InternalServerRequestProvider {

    InternalServerRequest create();

    interface InternalServerRequest {
        byte[] call() throws RequestException;

        InternalServerRequest withResource(Resource resource);

        InternalServerRequest withResourceResolver(ResourceResolver resourceResolver);

        InternalServerRequest withPath(String path);

        InternalServerRequest withSelectors(String selectors);

        InternalServerRequest withExtension(String extension);

        InternalServerRequest withSuffix(String suffix);

        InternalServerRequest withQueryString(String queryString);

        InternalServerRequest withCharacterEncoding(String characterEncoding);

        InternalServerRequest withAttribute(String attributeName, Object attributeValue);

        /**
         * Registers a status call must see; once at least one is registered, any other status
         * makes call throw.
         */
        InternalServerRequest withAcceptableResponse(int responseCode);

        InternalServerRequest withNotAcceptableResponse(int responseCode);

        InternalServerRequest verify() throws RequestException;

        InternalServerRequest withParam(Map paramMap) throws RequestException;

        InternalServerRequest withMethod(String method) throws RequestException;
    }

    /**
     * The status stays 0 and the response text null unless the three-argument constructor is used,
     * so check the status before relying on either.
     */
    class RequestException extends Exception {

        private String apiResponse;
        private int apiStatus;

        public RequestException(String message) {
            super(message);
        }

        public RequestException(String message, String apiResponse, int status) {
            super(message);
            this.apiResponse = apiResponse;
            this.apiStatus = status;
        }

        public RequestException(String message, Throwable cause) {
            super(message, cause);
        }

        public String getApiResponse() {
            return apiResponse;
        }

        public int getApiStatus() {
            return apiStatus;
        }
    }
}
