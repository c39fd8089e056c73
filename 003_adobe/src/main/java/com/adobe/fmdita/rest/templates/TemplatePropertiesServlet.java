/*
 * Accepts a POST carrying a "json_data" form field and an optional "attachment" file, and updates
 * a template's properties through TemplatesConfig. The JSON text becomes a TemplatesPropertiesDto,
 * the upload stream is attached to it as the preview, and the DTO and the request's resource
 * resolver are passed to updateTemplateProperties. The response starts as 200 with a JSON content
 * type, and each catch block replaces that status and prints an error body.
 */
package com.adobe.fmdita.rest.templates;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.templates.TemplatesConfig;
import com.adobe.guides.dto.TemplatesPropertiesDto;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;

import java.io.IOException;
import java.io.InputStream;

import javax.jcr.ItemExistsException;
import javax.jcr.PathNotFoundException;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bound strictly to this one path and to POST only.
 */
@Component(
    service = Servlet.class,
    property = {
        "service.description = Templates Management Servlet",
        "sling.servlet.paths=" + "/bin/guides/v1/templates/properties",
        "sling.servlet.paths.strict=true",
        "sling.servlet.methods=POST"
    }
)
public class TemplatePropertiesServlet extends SlingAllMethodsServlet {

    // Injected by OSGi and used both to read the request JSON into the DTO and to turn error
    // objects into JSON text.
    @Reference
    JsonUtils jsonUtils;

    @Reference
    TemplatesConfig templatesConfig;

    private static final Logger log = LoggerFactory.getLogger(TemplatesCreationServlet.class);

    // On success nothing is written after the update, so the client gets status 200 with an empty
    // body.
    protected void doPost(SlingHttpServletRequest sRequest, SlingHttpServletResponse sResponse) throws IOException {

        // Stays null when no part named "attachment" was sent, so the DTO then gets a null preview
        // stream.
        InputStream inputStream = null;

        if(sRequest.getRequestParameter("attachment") != null) {
            inputStream = sRequest.getRequestParameter("attachment").getInputStream();
        }

        String requestDtoString = sRequest.getParameter("json_data");

        // Status and content type are set before the work so the success path needs no further
        // writes.
        sResponse.setStatus(HttpServletResponse.SC_OK);
        sResponse.setContentType("application/json;charset=utf-8");

        try {
            TemplatesPropertiesDto requestDto = jsonUtils.getObjectFromJsonString(requestDtoString, TemplatesPropertiesDto.class);
            requestDto.setPreviewInputStream(inputStream);
            templatesConfig.updateTemplateProperties(sRequest.getResourceResolver(), requestDto);
        } catch (PathNotFoundException e) {
            log.error("Error in updating pdf template properties", e);
            sResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            sResponse.getWriter().print(jsonUtils.getJson(new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, e.getMessage())));
        } catch (ItemExistsException e) {
            log.error("Error in updating pdf template properties", e);
            sResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            sResponse.getWriter().print(jsonUtils.getJson(new DxmlApiError(DxmlErrorCodes.RESOURCE_EXISTS, e.getMessage())));
        } catch (MismatchedInputException e) {
            // this is occuring when body is not matching required fields in the model
            log.warn("Required values missing from input", e);
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, e.getMessage().substring(0,e.getMessage().indexOf('(')));
            sResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            sResponse.getWriter().write(error.toString());
        } catch (Exception e) {
            log.error("Error in updating pdf template properties", e);
            sResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            sResponse.getWriter().print(jsonUtils.getJson(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage())));
        }
    }
}
