package com.adobe.fmdita.conversionutils;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.adobe.fmdita.common.AEMVarsImpl;
import com.adobe.fmdita.output.ConversionOutput;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.model.WorkflowModel;

/**
 * Starting a conversion workflow on an uploaded file, with its conversion history entry, and telling
 * that a conversion has ended.
 */
public class ConversionUtils {

	/** Topic of the event posted when a conversion has ended; its properties are the history entry's. */
	public static final String CONVERSION_EVENT_TOPIC = "com/adobe/fmdita/conversion/complete";
	/**
	 * The metadata key under which the workflow finds the path of the history entry.
	 */
	public static final String HISTORY_METADATA_KEY = "ConversionOutputHistory";

	private static final Logger log = LoggerFactory.getLogger(ConversionUtils.class);

	private ConversionUtils() {
	}

	/**
	 * Creates the history entry of the file (status "Queued") and starts the workflow model on it, the
	 * entry's path and the given metadata going into the workflow's metadata.
	 */
	public static void startConversionWorkflow(Session session, String userid, Long dateAdded, String path,
			String workflowModel, String fileType, Map<String, Object> metaData) throws WorkflowException, RepositoryException {
		String historyPath = ConversionOutput.generateConversionHistoryNode(path, session);
		// This fails before any property is written or any workflow is started.
		if (StringUtils.isEmpty(historyPath)) {
			throw new RepositoryException("No conversion history entry could be made for " + path);
		}
		Node history = session.getNode(historyPath);
		history.setProperty("fileName", FilenameUtils.getName(path));
		history.setProperty("filePath", path);
		history.setProperty("fileType", fileType);
		// The initiator is stored as empty rather than left off when no user is given.
		history.setProperty("initiator", userid == null ? "" : userid);
		// Null means now, in milliseconds since the epoch.
		history.setProperty("dateAdded", dateAdded == null ? System.currentTimeMillis() : dateAdded);
		history.setProperty("status", "Queued");
		history.setProperty("outputHistoryPath", historyPath);
		// Saved before the workflow starts, so the entry already exists when the workflow runs.
		session.save();

		WorkflowService workflowService = OSGIServiceUtil.getService(ConversionUtils.class, WorkflowService.class);
		if (workflowService == null) {
			throw new WorkflowException("No workflow service");
		}
		WorkflowSession wfSession = workflowService.getWorkflowSession(session);
		WorkflowModel model = wfSession.getModel(workflowModel);
		WorkflowData data = wfSession.newWorkflowData("JCR_PATH", path);
		if (metaData != null) {
			data.getMetaDataMap().putAll(metaData);
		}
		// Put after the caller's metadata, so a caller's key with the same name can't replace it.
		data.getMetaDataMap().put(HISTORY_METADATA_KEY, historyPath);
		wfSession.startWorkflow(model, data);
		log.info("Started conversion workflow {} on {}", workflowModel, path);
	}

	/** Converts an HTML file (or folder) into DITA topics under destPath, by the HTML conversion workflow. */
	public static void convertHtmlToDita(Session session, String srcAbsolutePath, String destPath, boolean putInEditState)
			throws RepositoryException, WorkflowException {
		Map<String, Object> metaData = new HashMap<>();
		metaData.put("destPath", destPath);
		metaData.put("putInEditState", putInEditState);
		startConversionWorkflow(session, session.getUserID(), null, srcAbsolutePath,
				AEMVarsImpl.getInstance().getWorkflowModel("/models/h2d-transform"), "HTML", metaData);
	}

	/** Converts a Word file into DITA under destPath with the given style-to-tag map, by the Word conversion workflow. */
	public static void convertWordToDita(Session session, String srcAbsolutePath, String destPath, String style2Tag,
			boolean putInEditState) throws RepositoryException, WorkflowException {
		Map<String, Object> metaData = new HashMap<>();
		// The file's folder: "/content/dam/a/b.docx" gives "/content/dam/a".
		metaData.put("sourcePath", FilenameUtils.getFullPathNoEndSeparator(srcAbsolutePath));
		metaData.put("destPath", destPath);
		metaData.put("createRev", Boolean.FALSE);
		metaData.put("style2tagMap", style2Tag);
		metaData.put("props2Propagate", "");
		metaData.put("putInEditState", putInEditState);
		startConversionWorkflow(session, session.getUserID(), null, srcAbsolutePath,
				AEMVarsImpl.getInstance().getWorkflowModel("/models/word2dita"), "DOCX", metaData);
	}

	/** Posts the end of a conversion with the string properties of its history entry. */
	public static void triggerNotificationEvent(Node historyNode) throws RepositoryException {
		Map<String, Object> properties = new HashMap<>();
		// A node property named "path" replaces this value in the loop below.
		properties.put("path", historyNode.getPath());
		for (PropertyIterator it = historyNode.getProperties(); it.hasNext();) {
			javax.jcr.Property property = it.nextProperty();
			// Only single-valued properties are sent, as strings; "jcr:" ones are left out.
			if (!property.isMultiple() && !property.getName().startsWith("jcr:")) {
				properties.put(property.getName(), property.getString());
			}
		}
		EventAdmin eventAdmin = OSGIServiceUtil.getService(ConversionUtils.class, EventAdmin.class);
		// With no event admin the method only logs, and the caller is not told.
		if (eventAdmin == null) {
			log.warn("No event admin: conversion of {} not announced", properties.get("filePath"));
			return;
		}
		// postEvent delivers asynchronously, so this returns without waiting for the handlers.
		eventAdmin.postEvent(new Event(CONVERSION_EVENT_TOPIC, properties));
	}
}
