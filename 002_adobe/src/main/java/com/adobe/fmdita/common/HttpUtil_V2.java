/*
 * Variant of HttpUtil whose inherited get, post, put and delete calls build connections with time
 * limits and report failures as JSON. getConnection adds timeouts to the same JSON headers. Each
 * request method calls getResponse once the builder has produced the connection, and getResponse
 * returns the body for the inherited 200, 201, 202 and 204 codes and otherwise throws an
 * IOException whose message is a JSON object.
 */
package com.adobe.fmdita.common;

import com.google.common.net.MediaType;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HttpUtil provides POST and GET as utility method for the POST, PUT and GET
 * calls, and sets timeout to the connection. Overrides the get response code to
 * incorporate errors with code and error message.
 *
 *
 *
 */
public class HttpUtil_V2 extends HttpUtil
{
    private static final Logger log = LoggerFactory.getLogger(HttpUtil_V2.class);

    /**
     * Timeout values are in milliseconds: 20_000 allows 20 s to connect and 120_000 allows 2 min
     * of waiting for data before HttpURLConnection throws a SocketTimeoutException.
     */
    @Override
    HttpConnectionBuilder getConnection(final String urlStr) throws IOException
    {
        return HttpConnectionBuilder.getBuilder()
                .url(urlStr)
                .contentType(MediaType.JSON_UTF_8)
                .accept(MediaType.JSON_UTF_8)
                .charset(StandardCharsets.UTF_8)
                .header("Content-Length", Integer.toString(0))
                .connectTimeout(20_000)
                .readTimeout(120_000);
    }

    /**
     * Returns the response of an HTTP POST, PUT or GET call
     *
     * @param connection
     *            HttpURLConnection url connection
     *
     */
    @Override
    public String getResponse(final HttpURLConnection connection) throws IOException
    {
        final int status = connection.getResponseCode();
        if (okayResponses.contains(status))
        {
            final String response = IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
            connection.disconnect();
            return response;
        }
        // For a 404 whose body is "not found", the thrown message is a JSON object with message
        // "not found" and code 404, so callers can parse out both the error text and the status.
        final InputStream errorStream = connection.getErrorStream();
        if (errorStream != null)
        {
            try
            {
                // The IOException is not a JSONException, so it leaves this try uncaught; the
                // catch handles only a failure to build the JSON.
                throw new IOException(new JSONObject()
                        .put("message",
                                IOUtils.toString(errorStream,
                                        StandardCharsets.UTF_8))
                        .put("code", status)
                        .toString());
            }
            catch (final JSONException e)
            {
                log.warn("Exception in JSON parsing : {}", e.getMessage());
                throw new IOException(
                        IOUtils.toString(errorStream,
                                StandardCharsets.UTF_8));
            }
        }
        else
        {
            try
            {
                // Without an error body, the message names the status and the URL but, unlike the
                // branch above, carries no code field.
                throw new IOException(new JSONObject()
                        .put("message",
                                "Server returned non-OK status: " + status + " for URL="
                                        + connection.getURL())
                        .toString());
            }
            catch (final JSONException e)
            {
                log.warn("Exception : {}", e.getMessage());
            }

        }
        // Reached only if building the JSON message fails, in which case the caller receives null
        // instead of an exception.
        return null;
    }
}
