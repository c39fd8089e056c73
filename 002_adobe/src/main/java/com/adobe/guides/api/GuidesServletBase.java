/*
 * Maps each HTTP verb to an annotated handler method on the concrete servlet class, runs it, and
 * writes its GuidesResponse as UTF-8 JSON. The request's resource path is stripped of the BasePath
 * value and of slashes, then matched against the values of that verb's annotations. The chosen
 * handler gets either the parameter map or the body parsed into its first parameter type, plus the
 * resource resolver. A missing handler gives 405, a malformed body 400 and a handler exception
 * 500, each with a DxmlApiError body.
 */
package com.adobe.guides.api;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.guides.api.annotations.BasePath;
import com.adobe.guides.api.annotations.Delete;
import com.adobe.guides.api.annotations.Get;
import com.adobe.guides.api.annotations.Post;
import com.adobe.guides.api.annotations.Put;
import com.adobe.guides.api.dto.GuidesResponse;
import com.fasterxml.jackson.core.JsonProcessingException;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.stream.Collectors;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the JSON APIs: each request goes to the handler method whose {@link Get}, {@link Post}, {@link Put} or
 * {@link Delete} value is the request path below the servlet's {@link BasePath}. A handler takes the request
 * parameters ({@code Map<String, String[]>}) or the JSON body read into its DTO type, and the request's resource
 * resolver; its {@link GuidesResponse} gives the status and the JSON body of the answer.
 */
public abstract class GuidesServletBase extends SlingAllMethodsServlet {

    private static final Logger log = LoggerFactory.getLogger(GuidesServletBase.class);
    /**
     * logger is named after the concrete subclass for handlers to use, while log is this base
     * class's own.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        handle(request, response, Get.class);
    }

    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        handle(request, response, Post.class);
    }

    @Override
    protected void doPut(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        handle(request, response, Put.class);
    }

    @Override
    protected void doDelete(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        handle(request, response, Delete.class);
    }

    private void handle(SlingHttpServletRequest request, SlingHttpServletResponse response,
            Class<? extends Annotation> verb) throws IOException {
        GuidesResponse answer;
        // Matching uses Sling's resource path, not the full URI, so selectors and extensions play
        // no part in choosing the handler.
        Method handler = findHandler(verb, apiPath(request.getRequestPathInfo().getResourcePath()));
        if (handler == null) {
            answer = GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.UNSUPPORTED_EXCEPTION,
                    request.getMethod() + " is not supported on " + request.getRequestURI()),
                    HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        } else {
            answer = invoke(handler, request);
        }
        // Status, content type and encoding are set before getWriter, because the servlet API
        // applies the character encoding only when it is set before the writer is obtained.
        response.setStatus(answer.getResponseStatus());
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(answer.getResponseBody());
    }

    private String apiPath(String path) {
        BasePath basePath = getClass().getAnnotation(BasePath.class);
        // With BasePath "/bin/guides", the path "/bin/guides/maps/list/" gives "maps/list"; a path
        // that does not start with the base is only stripped of its outer slashes.
        if (basePath != null && path.startsWith(basePath.value())) {
            path = path.substring(basePath.value().length());
        }
        return StringUtils.strip(path, "/");
    }

    /**
     * An exact match beats a value that is the path's trailing segments, which beats an empty
     * value: for "maps/list", "maps/list" wins over "list", which wins over "". With several of
     * one kind, the last in getMethods order is kept, and that order is not fixed by the JVM.
     */
    private Method findHandler(Class<? extends Annotation> verb, String apiPath) {
        Method exact = null;
        Method suffix = null;
        Method any = null;
        for (Method method : getClass().getMethods()) {
            Annotation annotation = method.getAnnotation(verb);
            if (annotation == null) {
                continue;
            }
            String value = StringUtils.strip(valueOf(annotation), "/");
            if (value.equals(apiPath)) {
                exact = method;
            } else if (!value.isEmpty() && apiPath.endsWith("/" + value)) {
                suffix = method;
            } else if (value.isEmpty()) {
                any = method;
            }
        }
        return exact != null ? exact : suffix != null ? suffix : any;
    }

    private static String valueOf(Annotation annotation) {
        try {
            // Each verb annotation is read through its value() by reflection; one without a
            // value() method fails with IllegalStateException.
            return (String) annotation.annotationType().getMethod("value").invoke(annotation);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private GuidesResponse invoke(Method handler, SlingHttpServletRequest request) throws IOException {
        // Handlers must declare the input as their first parameter and the ResourceResolver as
        // their second, matching the invoke call below.
        Class<?> inputType = handler.getParameterTypes()[0];
        Object input;
        // A Map parameter gets the request parameter map; any other type is parsed from the JSON
        // body.
        if (Map.class.isAssignableFrom(inputType)) {
            input = request.getParameterMap();
        } else {
            String body = request.getReader().lines().collect(Collectors.joining("\n"));
            try {
                // A blank body gives the handler null rather than a parse error.
                input = StringUtils.isBlank(body) ? null
                        : JsonUtils.getInstance().getObjectFromJsonString(body, inputType);
            } catch (JsonProcessingException e) {
                return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.BAD_REQUEST, "Invalid request body"),
                        HttpServletResponse.SC_BAD_REQUEST);
            }
        }
        try {
            // A handler's own exception arrives wrapped in InvocationTargetException and becomes a
            // 500 carrying the cause's message, or the text "null" when the cause has none.
            return (GuidesResponse) handler.invoke(this, input, request.getResourceResolver());
        } catch (InvocationTargetException e) {
            log.error("API handler {} failed", handler.getName(), e.getCause());
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
                    String.valueOf(e.getCause().getMessage())), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (IllegalAccessException e) {
            // An access failure is rethrown unchecked, so it escapes without a JSON answer being
            // written.
            throw new IllegalStateException(e);
        }
    }
}
