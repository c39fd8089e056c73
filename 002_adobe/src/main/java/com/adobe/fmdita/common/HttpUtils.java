/*
 * Posts a payload to a remote endpoint with Apache HttpClient and returns the response body,
 * requiring the reply to carry exactly the expected status code. The class is an OSGi component
 * registered as a service under its own type and keeps no state between calls.
 */
package com.adobe.fmdita.common;

import com.adobe.guides.core.exception.GuidesException;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * http utility for publish calls.
 *
 *
 */
@Component
@Service(value = HttpUtils.class)
public class HttpUtils
{

    private static final Logger log = LoggerFactory.getLogger(HttpUtils.class);

    /**
     * Invokes remote http call by using httpclient.
     *
     * @param publishEndPoint
     *            https://<publish-host-name>:<port>
     * @param payload
     *            Message received in request
     * @param headers
     *            headers
     * @param expectedStatus
     *            expected status from remote service
     * @return string response from remote service
     */
    public String postEntity(final String publishEndPoint, final String payload,
            final Map<String, String> headers, final int expectedStatus)
    {
        // A new client is built for each call and closed by try-with-resources, so no connection
        // is kept between calls.
        try (CloseableHttpClient httpclient = HttpClientBuilder.create().build())
        {
            log.info("Calling publish service at {}", publishEndPoint);
            final ByteArrayEntity entity = new ByteArrayEntity(payload.getBytes(StandardCharsets.UTF_8));
            final HttpPost request = new HttpPost(publishEndPoint);
            // Each map entry becomes one request header, and an empty map sends the request with
            // only the client's default headers.
            for (final Map.Entry<String, String> header : headers.entrySet())
            {
                request.addHeader(header.getKey(), header.getValue());
            }
            request.setEntity(entity);
            final HttpResponse response = httpclient.execute(request);
            // The status must equal expectedStatus exactly, so with expectedStatus 200 a 201 reply
            // counts as an error. A missing status line skips this check, and the body is
            // returned.
            if (response.getStatusLine() != null && response.getStatusLine().getStatusCode() != expectedStatus)
            {

                log.error("Error received from remote service with status code {}",
                        response.getStatusLine().getStatusCode());
                // The outer catch catches this GuidesException and rethrows it as "Error in
                // triggering publishing" with it as the cause, so callers see that message for
                // every failure.
                throw new GuidesException("Error received from remote service");
            }
            final HttpEntity httpEntity = response.getEntity();
            // The body is read before the client is closed at the end of the try block.
            return EntityUtils.toString(httpEntity);
        }
        catch (final Exception e)
        {
            log.error("Error in triggering publishing ");
            throw new GuidesException("Error in triggering publishing ", e);
        }
    }
}
