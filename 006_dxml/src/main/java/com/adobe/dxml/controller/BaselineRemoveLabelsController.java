/*
 * Handles POST requests that ask BaselineRemoveLabelsService to create a remove-label job for a
 * baseline of a source path, returning the job result DTO as JSON with status 201. The path,
 * baselineName and labels parameters are all required, and a blank one returns 400 before the
 * repository is touched. The path is URL-decoded and converted from UUID form to a repository
 * path, then passed along with the caller's user ID. Gson is built in activate, so doPost relies
 * on the component having been activated.
 */
package com.adobe.dxml.controller;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.dto.BaselineAsyncJobResultDto;
import com.adobe.dxml.service.BaselineRemoveLabelsService;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLDecoder;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.servlets.annotations.SlingServletPathsStrict;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
        service = Servlet.class,
        property = "service.description=Baseline remove labels job API"
)
@SlingServletPathsStrict(paths = "/bin/dxml/baseline/remove-label", methods = "POST")
public class BaselineRemoveLabelsController extends SlingAllMethodsServlet {
    private static final Logger log = LoggerFactory.getLogger(BaselineRemoveLabelsController.class);
    @Reference
    transient BaselineUtils baselineUtils;
    @Reference
    transient BaselineRemoveLabelsService removeLabelsService;
    /**
     * Set in activate and used only to serialize the successful job DTO; error bodies use
     * DxmlApiError.toString instead.
     */
    private transient Gson gson;

    @Activate
    public void activate() {
        gson = new Gson();
    }

    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {
        response.setContentType("application/json;charset=utf-8");
        Session session = request.getResourceResolver().adaptTo(Session.class);

        String sourcePath = request.getParameter("path");
        String baselineName = request.getParameter("baselineName");
        // labels is forwarded to the service as one raw string; it is not split or checked here
        // beyond being non-blank.
        String labels = request.getParameter("labels");
        // Converted to a boolean by BaselineUtils before validation and passed unchanged to the
        // service.
        boolean useDirectRefs = baselineUtils.getBooleanRequestParameter(request.getParameter("useDirectRefs"));

	if (StringUtils.isBlank(sourcePath) || StringUtils.isBlank(baselineName) || StringUtils.isBlank(labels)) {
            response.setStatus(400);
            DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Invalid Params");
            response.getWriter().write(dxmlApiError.toString());
	    return;
	}

        try {
            // Decoding and conversion happen only after validation, so a blank path never reaches
            // them.
            sourcePath = baselineUtils.convertUUIDPathToPath(URLDecoder.decode(sourcePath, "UTF-8"), session);
            String userId = request.getResourceResolver().getUserID();
            BaselineAsyncJobResultDto dto = removeLabelsService.createRemoveLabelJob(userId, sourcePath, baselineName, labels, useDirectRefs, session);
            response.getWriter().write(gson.toJson(dto));
            response.setStatus(201);
        } catch (DxmlInvalidResourceException e) {
            DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, "Error in saving baseline, invalid path ");
            response.setStatus(400);
            response.getWriter().write(dxmlApiError.toString());
        } catch (RepositoryException e) {
            DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR, "Error in processing baseline in repository ");
            response.setStatus(400);
            response.getWriter().write(dxmlApiError.toString());
        } catch (Exception e) {
            // Anything else, including a decoding failure, is logged with its stack trace and
            // answered with 500 and an empty message.
            log.error("Exception occurred at BaselineRemoveLabelsController", e);
            DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "");
            response.setStatus(500);
            response.getWriter().write(dxmlApiError.toString());
        }
    }
}
