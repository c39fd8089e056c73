/*
 * Answers POST /bin/dxml/baseline/details. It parses the body as a JSON array of
 * BaselineDitaInfoDto requests, passes the whole list with the request's session to the baseline
 * dita info service, and writes the returned list back as JSON. On success the status is left at
 * the servlet default of 200. Every handled failure answers 400: INVALID_REQUEST_PARAMS for
 * unparsable input and TECHNICAL_ERROR for the rest.
 */
package com.adobe.dxml.controller;

import static com.adobe.dxml.common.dto.error.DxmlErrorCodes.INVALID_REQUEST_PARAMS;
import static com.adobe.dxml.common.dto.error.DxmlErrorCodes.TECHNICAL_ERROR;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.dto.BaselineDitaInfoDto;
import com.adobe.dxml.service.BaselineDitaInfoService;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.stream.Collectors;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.ServletResolverConstants;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = Servlet.class,
        immediate = true,
        property = {
                Constants.SERVICE_DESCRIPTION + "=Baseline Dita info API",
                ServletResolverConstants.SLING_SERVLET_PATHS + "=/bin/dxml/baseline/details",
                "sling.servlet.paths.strict=true",
                ServletResolverConstants.SLING_SERVLET_METHODS + "=POST"
        })
public class BaselineDitaInfoController extends SlingAllMethodsServlet {

    private static final Logger log = LoggerFactory.getLogger(BaselineDitaInfoController.class);

    @Reference transient BaselineDitaInfoService baselineDitaInfoService;

    // Built once in activate and shared by all requests for parsing and serializing.
    private transient Gson gson;

    @Activate
    public void activate() {
        gson = new Gson();
    }

    @Override
    protected void doPost(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws IOException {
        // Set before the try so error bodies are sent as JSON too.
        resp.setContentType("application/json;charset=utf-8");
        try {
            // The body's lines are concatenated with no separator before parsing.
            String requestData = req.getReader().lines().collect(Collectors.joining());
            List<BaselineDitaInfoDto> inputs = gson.fromJson(requestData, new TypeToken<List<BaselineDitaInfoDto>>() {}.getType());
            Session session = req.getResourceResolver().adaptTo(Session.class);
            // The parsed list goes to the service whole; for an empty body Gson yields null, and
            // that null is what the service receives.
            List<BaselineDitaInfoDto> baselineDitaInfoDtos = baselineDitaInfoService.getDetailsForBaselineRequest(inputs, session);
            resp.getWriter().write(gson.toJson(baselineDitaInfoDtos));
        } catch (DxmlInvalidResourceException e) {
            // Reported to the client with the same generic message as the other technical
            // failures.
            log.error("The resource does not have a valid version history", e);
            resp.setStatus(400);
            DxmlApiError dxmlApiError = new DxmlApiError(TECHNICAL_ERROR, "Error in fetching baseline dita info");
            resp.getWriter().write(dxmlApiError.toString());
        } catch (RepositoryException e) {
            log.error("Repository exception at BaselineDitaInfoController", e);
            resp.setStatus(400);
            DxmlApiError dxmlApiError = new DxmlApiError(TECHNICAL_ERROR, "Error in fetching baseline dita info");
            resp.getWriter().write(dxmlApiError.toString());
        } catch (JsonParseException | UnsupportedEncodingException e) {
                // UnsupportedEncodingException, an IOException subtype, is treated like malformed
                // JSON here and answers INVALID_REQUEST_PARAMS.
                log.debug("Invalid input at BaselineDitaInfoController with params {}", req.getReader().lines().collect(Collectors.joining()));
                resp.setStatus(400);
                DxmlApiError dxmlApiError = new DxmlApiError(INVALID_REQUEST_PARAMS, "Invalid request body");
                resp.getWriter().write(dxmlApiError.toString());
        } catch (Exception e) {
            // Unlike the dependency-diff endpoint, unexpected exceptions here also answer 400, not
            // 500.
            log.error("Some error occurred at BaselineDitaInfoController", e);
            resp.setStatus(400);
            DxmlApiError dxmlApiError = new DxmlApiError(TECHNICAL_ERROR, "Error in fetching baseline dita info");
            resp.getWriter().write(dxmlApiError.toString());
        }
    }
}
