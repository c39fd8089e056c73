/*
 * Triggers smart-suggestion post-processing for the asset's UUID, choosing asynchronous or
 * synchronous mode from the constructor flag (asynchronous by default). Any failure, including a
 * missing service, is only logged, and the chain always continues.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.fmdita.service.TextAndTagCommands;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.guides.core.exception.ApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class CORSmartSuggestions extends CORDefaultPostProcess {
	private static final Logger log = LoggerFactory.getLogger(CORSmartSuggestions.class);
	private boolean async = true;
	public CORSmartSuggestions() {
		async = true;
	}
	public CORSmartSuggestions(boolean async) {
		this.async = async;
	}
	@Override
	public void execute(CORPostProcessPOJO t) throws ApplicationException, SAXException {
		try {
			TextAndTagCommands textAndTagCommands = getService(TextAndTagCommands.class);
			textAndTagCommands.postprocessing(t.uuid.toString(), this.async);
		} catch (Exception e) {
			log.error("Unable to trigger indexing for smart suggestions {}", t.uuid, e);
		}
		super.execute(t);
	}
	
	/**
	 * The lookup goes through OSGIServiceUtil, always passing TextAndTagCommands.class as the
	 * first argument.
	 */
	public <T> T getService(Class<T> clazz) {
		return OSGIServiceUtil.getService(TextAndTagCommands.class, clazz);
	}
}
