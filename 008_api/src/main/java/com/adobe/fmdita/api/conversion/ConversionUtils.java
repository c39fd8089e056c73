/*
 * Thin logging wrappers that forward HTML and Word to DITA conversion requests to the core
 * conversion utility, letting RepositoryException and WorkflowException propagate unwrapped.
 */
package com.adobe.fmdita.api.conversion;

import com.day.cq.workflow.WorkflowException;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConversionUtils {
	private static final Logger log = LoggerFactory.getLogger(ConversionUtils.class);


	/**
	 * Arguments are passed through unchanged, including whether the result is left in edit state.
	 */
	public static void convertHtmlToDita(Session session, String srcAbsolutePath, String destPath, boolean putInEditState) throws RepositoryException, WorkflowException {
		log.info("[AEM GUIDES][JAVA API] convertHtmlToDita called");
		com.adobe.fmdita.conversionutils.ConversionUtils.convertHtmlToDita(session, srcAbsolutePath, destPath, putInEditState);
	}
	
	
	/**
	 * style2Tag is forwarded as given, alongside the same path and edit-state arguments.
	 */
	public static void convertWordToDita(Session session, String srcAbsolutePath, String destPath, String style2Tag, boolean putInEditState) throws RepositoryException, WorkflowException {
		log.info("[AEM GUIDES][JAVA API] convertWordToDita called");
		com.adobe.fmdita.conversionutils.ConversionUtils.convertWordToDita(session, srcAbsolutePath, destPath, style2Tag, putInEditState);
	}

	
}
