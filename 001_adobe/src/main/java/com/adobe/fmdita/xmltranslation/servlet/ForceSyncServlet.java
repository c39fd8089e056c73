package com.adobe.fmdita.xmltranslation.servlet;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.TranslationUtils;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.GuidesException;
import com.adobe.guides.translation.dto.request.TranslationReferenceDto;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Force synchronize the DITA topic with the DITA Translation Resource
 *
 */
@SlingServlet(paths = { "/bin/guides/translation/forcesync/v1" }, methods = { "POST" }, metatype = false)
public class ForceSyncServlet extends SlingAllMethodsServlet
{

	/** Logger for the code. */
	private static final Logger log = LoggerFactory.getLogger(ForceSyncServlet.class);

	/** The translation utils. */
	@Reference
	private TranslationUtils translationUtils;

	/**
	 * The http post method of this servlet. Force-syncs the references passed in the "json" parameter.
	 *
	 * @param request
	 *            representing the http servlet request
	 * @param response
	 *            representing the http servlet response
	 *
	 */
	@Override
	protected void doPost(final SlingHttpServletRequest request, final SlingHttpServletResponse response)
	{
		final Session session = request.getResourceResolver().adaptTo(Session.class);
		try
		{
			// "json" is expected to hold a JSON array of TranslationReferenceDto objects.
			final String json = request.getParameter("json");
			
			// A missing or empty parameter is rejected before any parsing.
			if(StringUtils.isEmpty(json)){
				throw new GuidesException("Input parameter JSON is empty!!");
			}
			
	        Gson gson = new Gson(); 
	        // Gson needs the anonymous TypeToken to keep the generic element type. Without it, the
	        // elements come back as maps.
	        final Type referenceListType = new TypeToken<List<TranslationReferenceDto>>(){}.getType();
	        List<TranslationReferenceDto> fileList = gson.fromJson(json, referenceListType);
			
	        // All batches share one session, and the changes are persisted only by the single save
	        // that follows.
	        translationUtils.forceSyncReferencesInBatches(fileList, session);
	        
	        // save the modifications to repository.
			session.save();

			// prepare json response
			ResponseUtils.sendSuccessResponse(response, "{}");
		}
		catch (RuntimeException | ApplicationException ex)
		{
			final DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, ex.getMessage());
			log.error("Error: {}", error, ex);
			ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(),
					"application/json;charset=utf-8");
		}
		catch (Exception ex)
		{
			final DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, ex.getMessage());
			log.error("Error: {}", error, ex);
			ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error.toString(),
					"application/json;charset=utf-8");
		}
	}

	/**
	 * The method bind translation utils.
	 *
	 * @param translationUtils
	 *            supposed to be singleton, having all the utility methods related
	 *            to the translation of dita map projects
	 */
	protected void bindTranslationUtils(final TranslationUtils translationUtils)
	{
		this.translationUtils = translationUtils;
	}

	/**
	 * The method un-bind translation utils.
	 *
	 * @param translationUtils
	 *            supposed to be singleton, having all the utility methods related
	 *            to the translation of dita map projects
	 */
	protected void unbindTranslationUtils(final TranslationUtils translationUtils)
	{
		// Only clears the field when the unbound instance is the current one, so a newer binding
		// survives.
		if (this.translationUtils == translationUtils)
		{
			this.translationUtils = null;
		}
	}

}
