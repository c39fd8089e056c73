package com.adobe.fmdita.common;

import com.adobe.fmdita.output.Constants;
import com.google.common.net.MediaType;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.DatatypeConverter;

/**
 * HttpUrlConnectionBuilder to configure http url connection
 *
 */
public class HttpConnectionBuilder
{
    /**
     * http url connection
     */
    private HttpURLConnection connection;

    /**
     * private constructor
     */
    private HttpConnectionBuilder()
    {
    }

    /**
     * Creates a builder for url connection
     *
     * @return HttpUrlConnectionBuilder instance
     */
    static HttpConnectionBuilder getBuilder()
    {
        return new HttpConnectionBuilder();
    }

    /**
     * constructs a connection with the url passed
     *
     * @param urlStr
     *            url string
     * @throws IOException
     *             throws IO exception
     */
    public HttpConnectionBuilder url(final String urlStr) throws IOException
    {
        final URL urlRequest = new URL(urlStr);
        // openConnection only creates the connection object; no network traffic happens until
        // output or the response is requested.
        connection = (HttpURLConnection) urlRequest.openConnection();
        return this;
    }

    /**
     * sets request method to GET
     *
     * @throws ProtocolException
     *             when method cannot be set
     */
    public HttpConnectionBuilder GET() throws ProtocolException
    {
        connection.setRequestMethod(Constants.REST_METHODS.GET.name());
        return this;
    }

    /**
     * sets request method to POST
     *
     * @param postDataBytes
     *            byte array
     * @throws IOException
     *             when method cannot be set or data cannot be written
     */
    public HttpConnectionBuilder POST(final byte[] postDataBytes) throws IOException
    {
        connection.setRequestMethod(Constants.REST_METHODS.POST.name());
        connection.setDoOutput(true);
        // The output stream is not closed here; the body is sent when the response is first read.
        connection.getOutputStream().write(postDataBytes);
        return this;
    }

    /**
     * sets request method to DELETE
     *
     * @throws ProtocolException
     *             when method cannot be set
     */
    public HttpConnectionBuilder DELETE() throws ProtocolException
    {
        connection.setRequestMethod(Constants.REST_METHODS.DELETE.name());
        return this;
    }

    /**
     * sets request method to POST
     *
     * @throws IOException
     *             when method cannot be set
     */
    public HttpConnectionBuilder POST() throws IOException
    {
        connection.setRequestMethod(Constants.REST_METHODS.POST.name());
        connection.setDoOutput(true);
        return this;
    }

    /**
     * sets request method as PUT
     *
     * @param putDataBytes
     *            byte array
     * @throws IOException
     *             throws IO exception
     */
    public HttpConnectionBuilder PUT(final byte[] putDataBytes) throws IOException
    {
        connection.setRequestMethod(Constants.REST_METHODS.PUT.name());
        connection.setDoOutput(true);
        connection.getOutputStream().write(putDataBytes);
        return this;
    }

    /**
     * sets header as key value pair
     *
     * @param key
     *            header key
     * @param value
     *            header value
     */
    public HttpConnectionBuilder header(final String key, final String value)
    {
        connection.setRequestProperty(key, value);
        return this;
    }

    /**
     * sets charset of request
     *
     * @param charset
     *            charset
     */
    public HttpConnectionBuilder charset(final Charset charset)
    {
        // Adds a custom "charset" request header; the Content-Type set by contentType is what
        // carries the charset in standard HTTP.
        connection.setRequestProperty("charset", charset.toString());
        return this;
    }

    /**
     * sets read timeout
     *
     * @param timeout
     *            time out in millis
     */
    public HttpConnectionBuilder readTimeout(final int timeout)
    {
        connection.setReadTimeout(timeout);
        return this;
    }

    /**
     * sets connect timeout
     *
     * @param timeout
     *            time out in millis
     */
    public HttpConnectionBuilder connectTimeout(final int timeout)
    {
        connection.setConnectTimeout(timeout);
        return this;
    }

    /**
     * sets content type
     *
     * @param mediaType
     *            mime media type
     */
    public HttpConnectionBuilder contentType(final MediaType mediaType)
    {
        connection.setRequestProperty("Content-Type", mediaType.toString());
        return this;
    }

    /**
     * sets accepted media type
     *
     * @param mediaType
     *            mime media type
     */
    public HttpConnectionBuilder accept(final MediaType mediaType)
    {
        connection.setRequestProperty("Accept", mediaType.toString());
        return this;
    }

    /**
     * sets basic authentication
     *
     * @param userName
     *            user name
     * @param password
     *            password
     */
    public HttpConnectionBuilder basicAuth(final String userName, final String password)
    {
        // Encodes "user:password" as UTF-8 then Base64; for example "a:b" becomes "Basic YTpi".
        final String userpass = userName + ":" + password;
        final String basicAuth = "Basic "
                + DatatypeConverter.printBase64Binary(userpass.getBytes(StandardCharsets.UTF_8));
        connection.setRequestProperty("Authorization", basicAuth);
        return this;
    }

    /**
     * builds the connection
     *
     * @return connection instance
     */
    public HttpURLConnection build()
    {
        return connection;
    }
}
