/*
 * Serves one path for GET and POST to read and store cross-map settings, both keyed by the request
 * parameter settingID and run through the JCR session adapted from the request's resource
 * resolver. GET loads a PublishReferenceMapper for that ID, copies its useLatest flag and every
 * reference into a CrossMapSettings object, and returns it as JSON. POST parses the settingData
 * parameter into CrossMapSettings, loads the flag and items into a mapper and hands it to
 * PublishReferenceMapperImpl.writeSettings. Any exception in either handler is logged and answered
 * with status 400 and a technical-error body.
 */
package com.adobe.fmdita.outputservlet;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.link.LinkManager;
import com.adobe.fmdita.output.PublishReference;
import com.adobe.fmdita.output.PublishReferenceMapper;
import com.adobe.fmdita.output.PublishReferenceMapperImpl;
import com.adobe.model.CrossMapSettings;
import com.google.gson.Gson;

import java.io.IOException;

import javax.jcr.Session;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles POST and GET methods for Back-References functionality.
 *
 */

@SlingServlet(paths = "/bin/fmdita/crossmap", methods = "POST,GET", metatype = false)
public class CrossMapServlet extends SlingAllMethodsServlet {

	/**
	 * Set and cleared by the OSGi bind and unbind methods at the end of the class; neither request
	 * handler reads it.
	 */
	@Reference
	LinkManager linkManager;

	protected final Logger log = LoggerFactory.getLogger(getClass());
	private static final long serialVersionUID = -977848920563975122L;

	@Override
	public void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
		log.info("Processing request for Back references");
		try {
			ResourceResolver resourceResolver = request.getResourceResolver();
			Session session = resourceResolver.adaptTo(Session.class);
			String settingID = request.getParameter("settingID");
			PublishReferenceMapper refMapper = PublishReferenceMapperImpl.getInstance(settingID, session);
			Gson gson = new Gson();

			/**
			 * Send feedback to UI using HTTP response
			 */
			ResponseUtils.sendSuccessResponse(response, gson.toJson(this.getData(refMapper)));

		} catch (Exception e) {
			// Every failure, whether from session adaptation, mapper lookup or serialisation, ends
			// here as a 400 whose body is the error's string form.
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Failed to get cross map settings");
			log.warn("Error: Unable to execute doGet in CrossMapServelet due to {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, 400, error.toString(),
					"application/json;charset=utf-8");
		}

	}

	/**
	 * Builds each item only from the entry's value (reference ID, map ID, context ID); the entry
	 * key is not read, and items follow the iteration order of getEntries.
	 */
	private CrossMapSettings getData(PublishReferenceMapper refMapper) {
		CrossMapSettings crossMapSettings = new CrossMapSettings();
		crossMapSettings.setUseLatest(refMapper.useLatest());

		refMapper.getEntries().stream().forEach(entry -> {
			PublishReference reference = entry.getValue();
			crossMapSettings.addCrossMapItem(new CrossMapSettings.CrossMapItem(reference.getReferenceID(),
					reference.getMapID(), reference.getContextID()));
		});
		return crossMapSettings;
	}

	@Override
	public void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {

		try {
			log.info("Processing request to save preset data");
			ResourceResolver resourceResolver = request.getResourceResolver();
			Session session = resourceResolver.adaptTo(Session.class);
			String settingID = request.getParameter("settingID");
			String data = request.getParameter("settingData");
			// A true result gives an empty success response, a false one an empty error response
			// with status 304; a missing settingData makes Gson return null, so the following
			// dereference throws and the catch block answers 400.
			boolean saved = writeSettings(settingID, data, session);
			if (saved) {
				ResponseUtils.sendSuccessResponse(response, "");
			} else {
				ResponseUtils.sendErrorResponse(response, "", 304);
			}

		} catch (Exception e) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
					"Failed to update cross map settings");
			log.warn("Error: Unable to execute doGet in CrossMapServelet due to {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, 400, error.toString(),
					"application/json;charset=utf-8");
		}
	}

	/**
	 * The path argument receives the settingID from doPost; each item's topic UUID is used both as
	 * the mapper key and as the first argument of its PublishReference.
	 */
	private boolean writeSettings(String path, String settingData, Session session) {
		Gson gson = new Gson();
		CrossMapSettings settings = gson.fromJson(settingData, CrossMapSettings.class);
		PublishReferenceMapper mapper = PublishReferenceMapperImpl.getInstance();
		mapper.setLatest(settings.isUseLatest());
		settings.getCrossMapItems().forEach(item -> {
			mapper.setReference(item.getTopicUUID(),
					new PublishReference(item.getTopicUUID(), item.getMapUUID(), item.getPreset()));
		});

		return PublishReferenceMapperImpl.writeSettings(path, mapper, session);
	}

	/*
	 * OSGi bind/unbind methods for the LinkManager reference
	 */
	protected void bindLinkManager(LinkManager linkManager) {
		this.linkManager = linkManager;
	}

	protected void unbindLinkManager(LinkManager manager) {
		// Clears the field only when the service being unbound is the one currently held, so
		// unbinding an already replaced instance leaves the newer binding in place.
		if (this.linkManager == manager) {
			this.linkManager = null;
		}
	}

}
