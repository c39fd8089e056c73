package com.adobe.fmdita.xmltranslation.servlet;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.ditamaputils.PublishUtils;
import com.adobe.fmdita.xmltranslation.dto.response.ExistingProjectDTO;
import com.adobe.fmdita.xmltranslation.service.TranslationProjectService;

import java.io.IOException;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Servlet to get the existing translations for ditamap
*/
@SlingServlet(
        paths = {
                "/bin/dxml/translation/getexistingprojects"
        },
        methods = {"GET"}, metatype = false)
@Property(name = "service.ranking", intValue = 1)
public class TranslationExistingProjectServlet extends SlingAllMethodsServlet {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    /** Translation Project Service. */
    @Reference
    private TranslationProjectService translationProjectService;

    /**
     * Method to get all the existing DITA map projects.
     * 
     * @param request Sling http servlet request object.
     * @param response Sling http servlet response object.
     * @throws IOException if any error occur while processing the request
     */
    @Override
    protected void doGet(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws IOException {
    	ResourceResolver resourceResolver = request.getResourceResolver();
        List<ExistingProjectDTO> responseDTO;
        try {
            responseDTO = translationProjectService.fetchExistingTranslationProjects(resourceResolver);
        } catch (RepositoryException e) {
        	log.error("Error while doing repository operations during fetching all the existing translation projects", e);
    		DxmlApiError errorDTO = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, 
    				"Error while doing repository operations during fetching all the existing translation projects");
    		// Repository failures return status 200 with an error body, so callers must check the
    		// body as well as the status.
    		ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_OK, errorDTO.toString(), "application/json;charset=utf-8");
    		return;
        } catch(RuntimeException e){
        	log.error("Error while fetching all the existing translation projects", e);
    		DxmlApiError errorDTO = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, 
    				"Error while fetching all the existing translation projects");
    		ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorDTO.toString(), "application/json;charset=utf-8");
    		return;
        }
        // An empty project list is still a success and is written as an empty JSON array.
        ResponseUtils.sendSuccessResponse(response, PublishUtils.gson.toJson(responseDTO));
    }


	/**
     * The method bind translation project service.
     *
     * @param translationProjectService Implement the business logic to fetch the translation details.
     */
    protected void bindTranslationProjectService(final TranslationProjectService translationProjectService) {
        // Setter used for the reference injected by the component runtime.
        this.translationProjectService = translationProjectService;
    }

    /**
     * The method un-bind translation project service.
     *
     * @param translationProjectService Implement the business logic to fetch the translation details.
     */
    protected void unbindTranslationProjectService(final TranslationProjectService translationProjectService) {
        // Ignores an unbind for an instance that is no longer the current one.
        if (this.translationProjectService == translationProjectService) {
            this.translationProjectService = null;
        }
    }
}
