/*
 * Writes Sling HTTP responses with a status, a content type and a text body, mostly as UTF-8 JSON.
 * The send methods set the status and type before getting the writer and printing the body. Both
 * updateStatusOfResponse variants delegate to updateStatusOfHttpResponse. That method first tries
 * to read the message as a DxmlApiError and prints only its error message; on any failure it
 * prints a technical-error object instead and sets status 400.
 */
package com.adobe.fmdita.common;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.sling.api.SlingHttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseUtils {

    public enum ResponseType {
        JSON,
    }

    /**
     * One shared instance serves every call, which works because Gson instances are thread-safe.
     */
    static final Gson gson = new Gson();

    /**
     * Immutable single-entry map, so a lookup for JSON always gives the UTF-8 JSON content type.
     */
    public static final Map<ResponseType, String> RESPONSE_MAP = Collections.singletonMap(ResponseType.JSON,
            "application/json;charset=utf-8");

    private static final Logger log = LoggerFactory.getLogger(ResponseUtils.class);

    private ResponseUtils() {
    }

    public static void sendSuccessResponse(SlingHttpServletResponse response, String data) throws IOException {
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(RESPONSE_MAP.get(ResponseType.JSON));
        response.getWriter().println(data);
    }

    public static void sendErrorResponse(SlingHttpServletResponse response, String data, int status) throws IOException {
        response.setStatus(status);
        response.setContentType(RESPONSE_MAP.get(ResponseType.JSON));
        response.getWriter().println(data);
    }

    /**
     * Unlike the two-argument success variant, the caller chooses the status and the message is
     * written without a trailing line separator.
     */
    public static void sendSuccessResponse(SlingHttpServletResponse response, int responseCode, String msg) throws IOException {
        response.setStatus(responseCode);
        response.setContentType(RESPONSE_MAP.get(ResponseType.JSON));
        response.getWriter().write(msg);
    }

    /**
     * Uses the container's sendError with status 400 instead of writing JSON. Any failure, such as
     * a response that is already committed, is only logged.
     */
    public static void sendErrorResponse(final SlingHttpServletResponse response, final String msg) {
        try {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, msg);
        } catch (Exception ex) {
            log.warn("Error: sending response", ex);
        }
    }

    public static void updateStatusOfResponse(SlingHttpServletResponse response, int responseCode, String msg, String responseType, Boolean logWarning) {
        updateStatusOfHttpResponse(response, responseCode, msg, responseType, logWarning);
    }

    public static void updateStatusOfResponse(SlingHttpServletResponse response, int responseCode, String msg, String responseType) {
        updateStatusOfHttpResponse(response, responseCode, msg, responseType, true);
    }

    public static void updateStatusOfHttpResponse(SlingHttpServletResponse response, int responseCode, String msg, String responseType, Boolean logWarning) {
        try {
            String errorMessage;
            try {
                // A message that is not valid JSON throws JsonSyntaxException and is printed as
                // is. A null message makes fromJson return null, so reading its error message
                // throws and control goes to the outer catch.
                final DxmlApiError apiError = gson.fromJson(msg, DxmlApiError.class);
                errorMessage = apiError.getErrorMessage();
            }
            catch (JsonSyntaxException e) {
                errorMessage = msg;
            }
            // A null logWarning fails on unboxing here and is handled by the outer catch.
            if (logWarning) {
                log.warn("Error: DXMLApiError received {} ", msg);
            }
            response.setStatus(responseCode);
            response.setContentType(responseType);
            response.getWriter().println(errorMessage);
        } catch (Exception ex) {
            // Falls back to the raw message, or to the exception's text when msg is null. Status
            // 400 is set only after the write attempt.
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, (msg != null) ? msg : ex.getMessage());
            log.warn("Error: {}", error, ex);
            try {
                response.getWriter().println(error);
            } catch (Exception e) {
                log.warn("Error: Exception received while write error response", e);
            }
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

}
