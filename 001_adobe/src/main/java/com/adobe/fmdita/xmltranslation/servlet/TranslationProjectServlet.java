/*
 * Sling servlet that answers GET requests on a fixed path with the existing translation projects
 * as JSON. It hands the request's resource resolver to the injected service and serializes the
 * returned list with the shared Gson instance from PublishUtils. If the repository throws, it logs
 * a warning, writes an error object as JSON and returns early. The bind and unbind methods set and
 * clear the service reference.
 */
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

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = { "/bin/dxml/translation/getexistingprojects" }, methods = {
		"GET" }, metatype = false )
public class TranslationProjectServlet extends SlingAllMethodsServlet{
	private final Logger log = LoggerFactory.getLogger( this.getClass() );

	@Reference
	private TranslationProjectService translationProjectService;

	@Override
	protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
		ResourceResolver resourceResolver=request.getResourceResolver();
		// Declared before the try so it is in scope afterwards; it is only read once the fetch has
		// succeeded.
		List<ExistingProjectDTO> responseDTO=null;
		try {
			responseDTO=translationProjectService.fetchExistingTranslationProjects(resourceResolver);
		} catch (RepositoryException e) {
			log.warn("Error while fetching all the existing translation projects", e);
			DxmlApiError errorDTO=new DxmlApiError(DxmlErrorCodes.IO_ERROR, "Repository exception encountered");
			// The error body goes out with status 200 rather than an error code, so clients must
			// read the body to detect failure.
			ResponseUtils.updateStatusOfResponse(response, 200 ,
					errorDTO.toString() , "application/json;charset=utf-8" );
			// Returning here stops the success response below from also being written.
			return;
		}
		ResponseUtils.sendSuccessResponse(response, PublishUtils.gson.toJson(responseDTO));
		
	}

	protected void bindTranslationProjectService( TranslationProjectService translationProjectService ) {
		this.translationProjectService=translationProjectService;
	}

	protected void unbindTranslationProjectService( TranslationProjectService service ) {
		// The field is cleared only when the departing service is the one held, so a late unbind
		// of an older service keeps a newer binding.
		if( this.translationProjectService == service ) {
			this.translationProjectService = null;
		}
	}
}
