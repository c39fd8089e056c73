/*
 * Serves GET requests that ask for an apply-preset job's status. It checks that a jobId parameter
 * is present, passes it with the request's JCR session to the status service, and wraps the result
 * in a success response.
 */
package com.adobe.fmdita.rest.folderprofiles.servlet;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.rest.folderprofiles.dto.ApplyPresetResponseDto;
import com.adobe.fmdita.rest.folderprofiles.service.ApplyPresetService;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.Get;
import com.adobe.guides.api.dto.GuidesResponse;

import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;

import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = Servlet.class, property = {
        "service.description = Check Apply Preset Status",
        "sling.servlet.paths=/bin/guides/v1/applypresetstatus",
        "sling.servlet.paths.strict=true",
        "sling.servlet.methods=GET"
})
public class ApplyPresetStatusServlet extends GuidesServletBase {
    @Reference
    private ApplyPresetService applyPresetService;
    private static final Logger log = LoggerFactory.getLogger(ApplyPresetStatusServlet.class);

    @Get
    public GuidesResponse applyPresetStatus(Map<String, String[]> parameterMap, ResourceResolver resourceResolver) {
        // A request without a jobId parameter gets a 400 with an invalid-request error.
        if(parameterMap.isEmpty() || !parameterMap.containsKey("jobId")) {
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,"Invalid JobId"), 400);
        } else {
            // Only the first value is used when jobId is repeated, e.g. ?jobId=a&jobId=b looks up
            // a.
            String jobId  = parameterMap.get("jobId")[0];
            // The session comes from the request's resolver, so the status node is read with the
            // calling user's access rights.
            Session session = resourceResolver.adaptTo(Session.class);
            ApplyPresetResponseDto applyPresetResponseDto = null;
            try {
                applyPresetResponseDto = applyPresetService.getApplyPresetStatus(jobId, session);
            } catch (RepositoryException e) {
                // A repository failure is only logged; the response is still a success, with a
                // null body.
                log.error("Error occurred while getting node data ", e);
            }
            return GuidesResponse.success(applyPresetResponseDto);
        }
    }
}
