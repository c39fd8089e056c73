/*
 * Answers POST /bin/dxml/baseline/dependency-diff. It reads a JSON array of path and version
 * entries, has the diff service fill in each entry's dependency diff, and returns the filled list
 * as JSON. Paths are URL-decoded and converted from UUID form in a first pass over the whole list,
 * before any entry is validated. The second pass stops at the first entry whose path, new version
 * or old version is blank and answers 400, so service work already done on earlier entries is
 * dropped. Resource, JSON parse and repository errors answer 400, and anything else answers 500.
 */
package com.adobe.dxml.controller;

import static com.adobe.dxml.common.dto.error.DxmlErrorCodes.INVALID_REQUEST_PARAMS;
import static com.adobe.dxml.common.dto.error.DxmlErrorCodes.TECHNICAL_ERROR;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.dto.BaselineDependencyDiffDto;
import com.adobe.dxml.service.BaselineDependencyDiffService;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.servlets.annotations.SlingServletPathsStrict;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = Servlet.class,
        property = {
                Constants.SERVICE_DESCRIPTION + "=Gets direct dependency diff",
                Constants.SERVICE_VENDOR + "=" + "Example Corp"
        })
@SlingServletPathsStrict(paths = {"/bin/dxml/baseline/dependency-diff"}, methods = "POST")
public class BaselineDependencyDiffController extends SlingAllMethodsServlet {

    private static final Logger log = LoggerFactory.getLogger(BaselineDependencyDiffController.class);

    @Reference transient BaselineDependencyDiffService dependencyDiffService;
    // Built in activate and shared by all requests for both parsing and output.
    private transient Gson gson;
    @Reference transient BaselineUtils baselineUtils;

    @Activate
    public void activate() {
        gson = new Gson();
    }

    @Override
    protected void doPost(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws ServletException, IOException {
        try {
            // The body's lines are concatenated with no separator before parsing.
            String requestData = req.getReader().lines().collect(Collectors.joining());
            Session session = req.getResourceResolver().adaptTo(Session.class);
            // For an empty body Gson returns null, and the loop below then throws, which ends in
            // the 500 handler.
            List<BaselineDependencyDiffDto> pathLists = gson.fromJson(requestData, new TypeToken<List<BaselineDependencyDiffDto>>() {}.getType());
            for (BaselineDependencyDiffDto dto : pathLists) {
                // Each path is decoded and resolved here, so the blank check below sees the
                // resolved value rather than the raw one.
                dto.setPath(baselineUtils.convertUUIDPathToPath(URLDecoder.decode(dto.getPath(), "UTF-8"), session));
            }
            List<BaselineDependencyDiffDto> output = new ArrayList<>();
            resp.setContentType("application/json;charset=utf-8");
            for (BaselineDependencyDiffDto dto : pathLists) {
                if (StringUtils.isBlank(dto.getPath()) || StringUtils.isBlank(dto.getNewVersion()) || StringUtils.isBlank(dto.getOldVersion())) {
                    resp.setStatus(400);
                    DxmlApiError dxmlApiError = new DxmlApiError(INVALID_REQUEST_PARAMS, "Invalid request body");
                    resp.getWriter().write(dxmlApiError.toString());
                    return;
                }
                // The call's return value is not used; the same dto is added to the output, so the
                // response carries whatever the service set on it.
                dependencyDiffService.getDependencyDiff(dto, session, req.getResourceResolver());
                output.add(dto);
            }
            resp.getWriter().write(gson.toJson(output));
            resp.setStatus(200);
        } catch (DxmlInvalidResourceException e) {
            // Logged at debug only; the client gets a fixed message without exception details.
            log.debug("Unable to get details for node ", e);
            resp.setStatus(400);
            DxmlApiError dxmlApiError = new DxmlApiError(TECHNICAL_ERROR, "Unable to get details for node");
            resp.getWriter().write(dxmlApiError.toString());
        } catch (JsonParseException e) {
            // Malformed JSON, including an array of the wrong shape, answers 400 with
            // INVALID_REQUEST_PARAMS.
            log.debug("Invalid input at BaselineDependencyDiffController with params {}", req.getReader().lines().collect(Collectors.joining()));
            resp.setStatus(400);
            DxmlApiError dxmlApiError = new DxmlApiError(INVALID_REQUEST_PARAMS, "Invalid request body");
            resp.getWriter().write(dxmlApiError.toString());
        } catch (RepositoryException e) {
            log.debug("Unable to get details for node as node is invalid ", e);
            resp.setStatus(400);
            DxmlApiError dxmlApiError = new DxmlApiError(TECHNICAL_ERROR, "Unable to get details for node  as node is invalid ");
            resp.getWriter().write(dxmlApiError.toString());
        } catch (Exception e) {
            // Any other exception, unchecked ones included, answers 500.
            log.error("Some error occurred at BaselineDependencyDiffController", e);
            resp.setStatus(500);
            DxmlApiError dxmlApiError = new DxmlApiError(TECHNICAL_ERROR, "Error in fetching baseline dita info");
            resp.getWriter().write(dxmlApiError.toString());
        }
    }

}
