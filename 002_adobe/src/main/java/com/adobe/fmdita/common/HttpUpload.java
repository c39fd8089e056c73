/*
 * Streams a multipart form upload over HttpURLConnection. The constructor opens the request body,
 * each addFilePart appends one complete part, and finish writes the closing boundary, closes the
 * body and reads the reply. Calls must therefore go constructor, then parts, then finish exactly
 * once.
 */
package com.adobe.fmdita.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

/**
 * A multipart/form-data POST: file parts are written as they are added, finish() ends the body
 * and returns the response as HttpUtil reads it.
 */
public class HttpUpload {

    private static final String CRLF = "\r\n";

    /**
     * A new random boundary for each upload, so it is unlikely to appear inside file content.
     */
    private final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");

    private final Charset charset;

    private final HttpURLConnection connection;

    private final OutputStream out;

    public HttpUpload(String url, String charset, Map<String, String> headers) throws IOException {
        this.charset = Charset.forName(charset);
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        // Set before the custom headers, so a Content-Type entry in headers would replace this
        // value and its boundary.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // Getting the output stream starts the request, so every header must already be set by
        // this line.
        out = connection.getOutputStream();
    }

    public HttpUpload addFilePart(String fieldName, String fileName, InputStream inputStream) throws IOException {
        write("--" + boundary + CRLF);
        write("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + CRLF);
        write("Content-Type: " + guessContentType(fileName) + CRLF);
        write("Content-Transfer-Encoding: binary" + CRLF + CRLF);
        // Copies the stream to its end without closing it; the caller still owns and closes
        // inputStream.
        IOUtils.copy(inputStream, out);
        write(CRLF);
        return this;
    }

    public String finish() throws IOException {
        write("--" + boundary + "--" + CRLF);
        out.close();
        return new HttpUtil().getResponse(connection);
    }

    private void write(String text) throws IOException {
        out.write(text.getBytes(charset));
    }

    /**
     * Guesses from the file name alone; a name the JDK cannot map, such as one without an
     * extension, gives application/octet-stream.
     */
    private static String guessContentType(String fileName) {
        String type = java.net.URLConnection.guessContentTypeFromName(fileName);
        return type == null ? "application/octet-stream" : type;
    }
}
