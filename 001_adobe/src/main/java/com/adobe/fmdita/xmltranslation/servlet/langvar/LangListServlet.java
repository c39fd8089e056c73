/*
 * Answers GET requests on a fixed path with a JSON object whose one "data" entry holds a list of
 * supported languages, picked by the "type" request parameter. The "all" type reads from the
 * TranslationUtils component. The "custom" and "system" types ask the language variable service to
 * filter languages under two different repository paths, using the JCR session of the request's
 * resolver. A missing or unknown type becomes a 400 response and any other exception a 500, each
 * with an error object built from the exception message.
 */
package com.adobe.fmdita.xmltranslation.servlet.langvar;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.TranslationUtils;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.ditamaputils.PublishUtils;
import com.adobe.fmdita.xmltranslation.dto.response.SupportedLanguageDto;
import com.adobe.fmdita.xmltranslation.service.TranslationLanguageVariableService;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
    "service.description=Language list API",
    "sling.servlet.paths=/bin/guides/translation/languagelist",
    "sling.servlet.paths.strict=true",
    "sling.servlet.methods=GET"
})
public class LangListServlet extends SlingAllMethodsServlet {

	private static final Logger log = LoggerFactory.getLogger(LangListServlet.class);

	// Accepted values of the "type" parameter, compared case-sensitively, so "ALL" is rejected as
	// an unknown type.
	private static final String CUSTOM = "custom";
	// Key under which the language list is placed in the response map.
	private static final String DATA = "data";
	private static final String SYSTEM = "system";
	private static final String ALL = "all";

	@Reference
	private TranslationUtils translationUtils;
	@Reference
	private TranslationLanguageVariableService translationLanguageVariableService;

    @Override
	protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
		ResourceResolver resourceResolver = request.getResourceResolver();
		// The session is taken from the request's own resolver, so the service reads the
		// repository through the caller's resolver rather than a separate one.
		Session session = resourceResolver.adaptTo(Session.class);
		try {
			String type = request.getParameter("type");
			Map<String, List<SupportedLanguageDto>> responseDTO = new HashMap<>();
			// isEmpty does not trim, so a type of a single space passes this check, matches no
			// branch and ends as "Invalid Type!" with 400.
			if (StringUtils.isEmpty(type)) {
				throw new DxmlInvalidResourceException("Empty Type!");
			} else if (type.equals(ALL)) {
				responseDTO.put(DATA, translationUtils.getAllAemSupportedLanguages());
			} else if (type.equals(CUSTOM)) {
				// Custom and system differ only in the repository path handed to the service; for
				// example, type=system filters below /libs/fmdita/translation/lngvar.
				responseDTO.put(DATA, translationLanguageVariableService
						.getFilteredSupportedLanguages(session, "/var/dxml/translation/lngvar"));
			} else if (type.equals(SYSTEM)) {
				responseDTO.put(DATA, translationLanguageVariableService
						.getFilteredSupportedLanguages(session, "/libs/fmdita/translation/lngvar"));
			} else {
				throw new DxmlInvalidResourceException("Invalid Type!");
			}
			// The map holds at most the single "data" key, so a successful body has the form
			// {"data":[...]}.
			ResponseUtils.sendSuccessResponse(response, PublishUtils.gson.toJson(responseDTO));
		} catch (DxmlInvalidResourceException ex) {
			// Thrown above for a missing or unknown type, and by any call in the try block that
			// raises it, so these cases return 400 with the exception message in the error body.
			log.error("Error while fetching wcm configured language list", ex);
			ResponseUtils.sendErrorResponse(response,
					new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, ex.getMessage()).toString(),
					HttpServletResponse.SC_BAD_REQUEST);
		} catch (Exception ex) {
			// Every other failure, including errors inside the language lookups, returns 500 with
			// the same error code.
			log.error("Error while fetching wcm configured language list", ex);
			ResponseUtils.sendErrorResponse(response,
					new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, ex.getMessage()).toString(),
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

}
