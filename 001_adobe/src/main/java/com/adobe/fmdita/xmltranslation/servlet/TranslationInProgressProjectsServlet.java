/*
 * Serves GET requests for the translation projects still in progress for one DITA map path, target
 * language and source version. It checks that all three request parameters are present, passes
 * them with the request's resource resolver to TranslationProjectService.getInProgressProject, and
 * writes the returned list as JSON. Each failure kind maps to its own error code and HTTP status:
 * missing parameters and an invalid translation status map give 400, while repository, application
 * and runtime failures give 500. The service reference is set and cleared through the bind and
 * unbind methods.
 */
package com.adobe.fmdita.xmltranslation.servlet;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.ditamaputils.PublishUtils;
import com.adobe.fmdita.xmltranslation.dto.response.InProgressProjectDTO;
import com.adobe.fmdita.xmltranslation.service.TranslationProjectService;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;

import java.io.IOException;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Servlet to get the In-Progress translations for ditamap
*/
@SlingServlet(
        paths = {
                "/bin/guides/translation/getinprogressprojects"
        },
        methods = {"GET"}, metatype = false)
public class TranslationInProgressProjectsServlet extends SlingAllMethodsServlet {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @Reference
    private TranslationProjectService translationProjectService;

    @Override
    protected void doGet(final SlingHttpServletRequest request, final SlingHttpServletResponse response)
            throws IOException {
    	ResourceResolver resourceResolver = request.getResourceResolver();
        
        String path = request.getParameter("path");
        String destLang = request.getParameter("destlang");
        String sourceVersion = request.getParameter("sourceversion");
        // StringUtils.isEmpty treats both null and "" as missing, so a request lacking any of
        // path, destlang or sourceversion stops here with 400 before the service is called;
        // whitespace-only values still pass.
        if (StringUtils.isEmpty(path) || StringUtils.isEmpty(destLang) || StringUtils.isEmpty(sourceVersion)) {
            log.error("Invalid parameters !");
            DxmlApiError errorDTO = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Invalid parameters");
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, errorDTO.toString(),
                    "application/json;charset=utf-8");
            return;
        }
        
        List<InProgressProjectDTO> responseDTO;
        try {
            // The service throws DxmlInvalidResourceException when no version map is found, its
            // status is not INPROGRESS, or it lists no in-progress projects. Listed project paths
            // that no longer resolve are logged and skipped, so the returned list can be empty.
            responseDTO = translationProjectService.getInProgressProject(resourceResolver, path, destLang, sourceVersion);
        } catch (RepositoryException | ApplicationException e) {
            log.error("Error while fetching translation mapping for the input values while trying to get in-progress projects", e);
            DxmlApiError errorDTO = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
                    "Error while fetching translation mapping for the input values while trying to get in-progress projects");
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorDTO.toString(),
                    "application/json;charset=utf-8");
            return;
        } catch (DxmlInvalidResourceException e) {
            log.error("Translation status map fetched is not valid", e);
            DxmlApiError errorDTO = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, "Translation status map fetched is not valid");
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, errorDTO.toString(),
                    "application/json;charset=utf-8");
            return;
        } catch (RuntimeException e) {
            log.error("Something went wrong while fetching in-progress translation projects", e);
            DxmlApiError errorDTO = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
                    "Something went wrong while fetching in-progress translation projects");
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorDTO.toString(),
                    "application/json;charset=utf-8");
            return;
        }
        // Serializes with the shared PublishUtils.gson instance, so an empty list is sent as an
        // empty JSON array.
        ResponseUtils.sendSuccessResponse(response, PublishUtils.gson.toJson(responseDTO));
    }

    /**
     * The method bind translation project service.
     *
     * @param translationProjectService Implement the business logic to fetch the translation details.
     */
    protected void bindTranslationProjectService(final TranslationProjectService translationProjectService) {
        this.translationProjectService = translationProjectService;
    }

    /**
     * The method un-bind translation project service.
     *
     * @param translationProjectService Implement the business logic to fetch the translation details.
     */
    protected void unbindTranslationProjectService(final TranslationProjectService translationProjectService) {
        // Clears the field only when the instance being unbound is the one held, so a replacement
        // service bound earlier is not lost.
        if (this.translationProjectService == translationProjectService) {
            this.translationProjectService = null;
        }
    }
}
