/*
 * Reads and writes language variables on one path. POST takes a JSON document from the "json"
 * request parameter, parses it into LanguageVariableApiDto with Gson, validates it, hands it to
 * the language variable service with the caller's JCR session, and then saves that session. GET
 * passes the "langcsv" and "type" parameters to the service and returns its result as JSON. Both
 * methods turn DxmlInvalidResourceException into 400 and other exceptions into 500. POST also
 * treats malformed JSON as 400.
 */
package com.adobe.fmdita.xmltranslation.servlet.langvar;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.ditamaputils.PublishUtils;
import com.adobe.fmdita.xmltranslation.dto.request.LanguageVariableApiDto;
import com.adobe.fmdita.xmltranslation.service.TranslationLanguageVariableService;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import javax.jcr.Session;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = Servlet.class, immediate = true, property = {
    "service.description=Language variables API",
    "sling.servlet.paths=/bin/guides/translation/languagevariable",
    "sling.servlet.paths.strict=true",
    "sling.servlet.methods=GET", "sling.servlet.methods=POST"
})
public class LanguageVariableServlet extends SlingAllMethodsServlet {

	private static final Logger log = LoggerFactory.getLogger(LanguageVariableServlet.class);

	@Reference
	private TranslationLanguageVariableService translationLanguageVariableService;

    @Override
	protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
		ResourceResolver resourceResolver = request.getResourceResolver();
		Session session = resourceResolver.adaptTo(Session.class);
		try {
			// The payload is read as a request parameter, not from the request body; an absent or
			// empty value stops here with 400.
			if (StringUtils.isEmpty(request.getParameter("json"))) {
				throw new DxmlInvalidResourceException("Invalid Json parameter!");
			}
			LanguageVariableApiDto languageVariableApiDto = PublishUtils.gson.fromJson(request.getParameter("json"),
					LanguageVariableApiDto.class);
			// validate() runs before the service call, so if it throws, no repository work is
			// started by this request.
			languageVariableApiDto.validate();
			translationLanguageVariableService.processLanguageVariablePostPayload(session, languageVariableApiDto);
			// The save comes only after processing returns, so a failure inside the service skips
			// it and this method does not persist any pending changes.
			session.save();
			// Success sets only the 200 status and writes no body, unlike GET, which returns JSON.
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (DxmlInvalidResourceException | JsonSyntaxException ex) {
			// Gson's JsonSyntaxException for malformed JSON is treated as a client error, the same
			// as validation failures.
			log.error("Error during posting language variables", ex);
			ResponseUtils.sendErrorResponse(response,
					new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, ex.getMessage()).toString(),
					HttpServletResponse.SC_BAD_REQUEST);
		} catch (Exception ex) {
			log.error("Error during posting language variables", ex);
			ResponseUtils.sendErrorResponse(response,
					new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, ex.getMessage()).toString(),
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

    @Override
	protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
		ResourceResolver resourceResolver = request.getResourceResolver();
		Session session = resourceResolver.adaptTo(Session.class);
		try {
			String langCodeCSV = request.getParameter("langcsv");
			String type = request.getParameter("type");
			// Neither parameter is checked here; null or empty values go straight to the service,
			// which decides what is invalid.
			LanguageVariableApiDto languageVariableApiDTO = translationLanguageVariableService
					.getLanguageVariable(session, langCodeCSV, type);
			ResponseUtils.sendSuccessResponse(response, PublishUtils.gson.toJson(languageVariableApiDTO));
		} catch (DxmlInvalidResourceException ex) {
			log.error("Error during getting language variables", ex);
			ResponseUtils.sendErrorResponse(response,
					new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, ex.getMessage()).toString(),
					HttpServletResponse.SC_BAD_REQUEST);
		} catch (Exception ex) {
			log.error("Error during getting language variables", ex);
			ResponseUtils.sendErrorResponse(response,
					new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, ex.getMessage()).toString(),
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

}
