package com.adobe.fmdita.common;

import com.google.common.net.MediaType;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HttpUtil provides utility methods for the POST, PUT, GET and DELETE
 * calls.
 *
 *
 */
public class HttpUtil
{
    private static final Logger log = LoggerFactory.getLogger(HttpUtil.class);

    Set<Integer> okayResponses = new HashSet<>();

    /**
     * Status codes treated as success by getResponse; any other code is handled as an error.
     */
    public HttpUtil()
    {
        /*
         * 200 - HttpStatus.SC_OK , 201 - HttpStatus.SC_CREATED, 202 -
         * HttpStatus.SC_ACCEPTED, 204 - HttpStatus.SC_NO_CONTENT
         */
        okayResponses.add(202);
        okayResponses.add(200);
        okayResponses.add(204);
        okayResponses.add(201);

    }

    /**
     * This method will perform a simple POST to passed URL with basic
     * authentication and POST data.
     *
     * @param urlStr
     *            - URL String to which POST to be performed.
     * @param userName
     *            - Basic Auth user name.
     * @param password
     *            - Basic Auth password.
     * @param postData
     *            - POST body.
     * @return {@link String} as POST response
     *
     * @throws IOException
     *             throws IO Exception
     */
    public String post(final String urlStr, final String userName, final String password, final JSONObject postData)
            throws IOException
    {
        final String data = postData.toString();

        // Base connection is configured first because POST writes the body at once and no further
        // setup is possible afterwards.
        final HttpConnectionBuilder builder = getConnection(urlStr);
        final HttpURLConnection connection = builder.basicAuth(userName, password)
                .POST(data.getBytes(StandardCharsets.UTF_8)).build();
        return getResponse(connection);
    }

    /**
     * This method will perform a simple POST to passed URL with the given
     * headers and POST data.
     *
     * @param urlStr
     *            - URL String to which POST to be performed.
     * @param postData
     *            - JSONObject POST body data.
     * @param headers
     *            - Headers to be used for POST call.
     *
     * @return {@link String} as POST response
     *
     * @throws IOException
     *             throws IO Exception
     */
    public String post(final String urlStr, final JSONObject postData, final Map<String, String> headers)
            throws IOException
    {
        final String data = postData.toString();
        return post(urlStr, data, headers);
    }

    /**
     * This method will perform a simple POST to passed URL with the given
     * headers and POST data.
     *
     * @param urlStr
     *            - URL String to which POST to be performed.
     * @param postData
     *            - POST body data in string format.
     * @param headers
     *            - Headers to be used for POST call.
     * @return {@link String} as POST response
     *
     * @throws IOException
     *             throws IO Exception
     */
    public String post(final String urlStr, final String postData, final Map<String, String> headers)
            throws IOException
    {
        final HttpConnectionBuilder builder = getConnection(urlStr);
        // Caller headers are applied before the method call, and may override the JSON defaults.
        headers.forEach(builder::header);
        final HttpURLConnection connection = builder.POST(postData.getBytes(StandardCharsets.UTF_8)).build();
        return getResponse(connection);
    }

    public String put(final String urlStr, final JSONObject putData, final Map<String, String> headers)
            throws IOException
    {
        final String data = putData.toString();
        final HttpConnectionBuilder builder = getConnection(urlStr);
        headers.forEach(builder::header);
        final HttpURLConnection connection = builder.PUT(data.getBytes(StandardCharsets.UTF_8)).build();
        return getResponse(connection);
    }

    /**
     * This method will perform a simple PUT to passed URL.
     *
     * @param urlStr
     * @param putData
     * @param headers
     * @return Response given by the server
     * @throws IOException
     */
    public String put(final String urlStr, final String putData, final Map<String, String> headers)
            throws IOException
    {
        final HttpConnectionBuilder builder = getConnection(urlStr);
        headers.forEach(builder::header);
        final HttpURLConnection connection = builder.PUT(putData.getBytes(StandardCharsets.UTF_8)).build();
        return getResponse(connection);
    }

    /**
     * Creates a connection builder preconfigured for JSON requests.
     *
     * @param urlStr
     *            - URL String of the connection.
     * @return connection builder
     * @throws IOException
     */
    HttpConnectionBuilder getConnection(final String urlStr) throws IOException
    {
        // Builder with JSON content type and accept headers and no timeouts, so calls can block
        // indefinitely.
        return HttpConnectionBuilder.getBuilder()
                .url(urlStr)
                .contentType(MediaType.JSON_UTF_8)
                .accept(MediaType.JSON_UTF_8)
                .charset(StandardCharsets.UTF_8)
                .header("Content-Length", Integer.toString(0));
    }

    /**
     * This method will perform a simple GET to passed URL with basic
     * authentication and fetch response.
     *
     * @param urlStr
     *            - URL String to which GET to be performed.
     * @param userName
     *            - Basic Auth user name.
     * @param password
     *            - Basic Auth password.
     * @return {@link String} as GET response
     * @throws IOException
     */
    public String get(final String urlStr, final String userName, final String password) throws IOException
    {

        final HttpConnectionBuilder builder = getConnection(urlStr);
        final HttpURLConnection connection = builder.basicAuth(userName, password).GET().build();
        return getResponse(connection);
    }

    /**
     * This method will perform a simple GET to passed URL.
     *
     * @param urlStr
     *            - URL String to which GET to be performed.
     * @param headers
     *            - Headers to be used for GET call.
     * @return {@link String} as GET response
     *
     * @throws IOException
     *             throws IO Exception
     */
    public String get(final String urlStr, final Map<String, String> headers) throws IOException
    {
        final HttpConnectionBuilder builder = getConnection(urlStr);
        headers.forEach(builder::header);
        final HttpURLConnection connection = builder.GET().build();
        return getResponse(connection);
    }

    /**
     * Returns response of a http call
     *
     * @param connection
     *            http url connection
     */
    public String getResponse(final HttpURLConnection connection) throws IOException
    {
        final int status = connection.getResponseCode();

        if (okayResponses.contains(status))
        {
            // The success body is always decoded as UTF-8 whatever the server declares.
            final String response = IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
            connection.disconnect();
            return response;
        }
        else
        {
            // Non-success responses throw an IOException carrying the server's error body
            // verbatim.
            final InputStream errorStream = connection.getErrorStream();
            if (errorStream != null)
            {
                throw new IOException(IOUtils.toString(errorStream, StandardCharsets.UTF_8));
            }
            else
            {
                try
                {
                    // Without an error body, the exception message is a JSON object whose
                    // "message" field holds the status and URL.
                    throw new IOException(new JSONObject()
                            .put("message",
                                    "Server returned non-OK status: " + status + " for URL=" + connection.getURL())
                            .toString());
                }
                catch (final JSONException e)
                {
                    log.warn("Exception : {}", e.getMessage());
                }

            }
        }
        // Only reached if building the JSON message fails; then null is returned instead of
        // throwing.
        return null;
    }

    /**
     * This method will perform a simple DELETE to passed URL.
     *
     * @param urlStr
     *            - URL String to which DELETE to be performed.
     * @param headers
     *            - Headers to be used for DELETE call.
     * @return {@link String} as DELETE response.
     * @throws IOException
     */
    public String delete(final String urlStr, final Map<String, String> headers) throws IOException
    {
        final HttpConnectionBuilder builder = getConnection(urlStr);
        headers.forEach(builder::header);
        final HttpURLConnection connection = builder.DELETE().build();
        return getResponse(connection);
    }

    /**
     * return the basic authentication header map with the given username and
     * password encoded with Base64
     *
     * @param username
     * @param password
     * @return headers
     */
    public Map<String, String> getBasicAuthHeader(final String username, final String password)
    {
        // Same Base64 encoding as HttpConnectionBuilder.basicAuth, returned as a header map for
        // the header-taking methods.
        final String userpass = username + ":" + password;
        final String basicAuth = "Basic "
                + DatatypeConverter.printBase64Binary(userpass.getBytes(StandardCharsets.UTF_8));
        final Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", basicAuth);
        return headers;
    }
}
