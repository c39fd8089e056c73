/*
 * Turns a workflow step into a Sling job that does DXML post-processing later. execute saves the
 * workflow session, normalises the payload to the original rendition's jcr:content node, and picks
 * an ADDED, CHANGED or REMOVED resource topic. It also reads the asset's last-modifying user, then
 * queues a job on "com/adobe/dxml/postprocess" carrying those three values. The JobManager arrives
 * through the bind and unbind methods.
 */
package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.event.jobs.JobManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = true)
@Service
@Properties({ @Property(name = "service.description", value = "DXML post process initiator"),
		@Property(name = "service.vendor", value = "Adobe"),
		@Property(name = "process.label", value = "DXML Post Process Initiator") })
public class PostProcessJobInitiator implements WorkflowProcess {

	private static final Logger LOG = LoggerFactory.getLogger(PostProcessJobInitiator.class);

	public static final String JCR_CONTENT_RENDITIONS_ORIGINAL_JCR_CONTENT = "/jcr:content/renditions/original/jcr:content";

	@Reference
	JobManager slingJobManager;

	public void execute(WorkItem item, WorkflowSession wfSession, MetaDataMap args) throws WorkflowException {
		ResourceResolver resourceResolver = wfSession.adaptTo(ResourceResolver.class);
		// When the item or its data is missing this only logs a warning, and a blank payload is
		// skipped without any log beyond the info line.
		if (item != null && item.getWorkflowData() != null) {
			String payload = (String) item.getWorkflowData().getPayload();
			LOG.info("[POSTPROCESSING] Job being initialized for payload : {} and thread id : {}", payload,
					Thread.currentThread().getId());
			if (StringUtils.isNotBlank(payload)) {
				Map<String, Object> jobData = new HashMap<>();
				// Runs before the job is queued because the job reads the repository through its
				// own session, and changes left unsaved in this session would not be visible
				// there.
				saveWfSessionChangesTillNow(wfSession);
				String payloadPath = getProcessedPayload(payload);
				jobData.put("payload", payloadPath);
				// The topic is worked out from the raw payload, not from the normalised
				// payloadPath.
				jobData.put("topic", deduceEventType(payload, resourceResolver));
				jobData.put("last_modified_user", getLastModifiedUser(wfSession, payloadPath));

				slingJobManager.createJob("com/adobe/dxml/postprocess").properties(jobData).add();
			}
		} else {
			LOG.warn("Unable to create Post Processing sling job because workflow metadata is unavailable.");
		}
	}

	// save pending changes of the workflow session before the sling job is created
	void saveWfSessionChangesTillNow(WorkflowSession wfSession) {
		// A failed save is only logged, so the job is still created and reads the last saved
		// state.
		try {
			Session session = wfSession.adaptTo(Session.class);
			session.save();
		} catch (RepositoryException e) {
			LOG.error("Error while trying to save session in AEM asset processing workflow", e);
		}
	}

	/**
	 * Return the last modified user from the dita asset node
	 *
	 **/
	String getLastModifiedUser(WorkflowSession wfSession, String payload) {
		// When no session can be obtained the empty string is returned, so the job always carries
		// a last_modified_user entry.
		Session session = wfSession.adaptTo(Session.class);
		if (session != null) {
			// Strips the rendition suffix to reach the asset node, e.g.
			// "/content/dam/a.dita/jcr:content/renditions/original/jcr:content" becomes
			// "/content/dam/a.dita".
			String xmlpath = payload.replace(JCR_CONTENT_RENDITIONS_ORIGINAL_JCR_CONTENT, "");
			final String lastModifiedUserProperty = NodeUtils.getLastModifiedUser(session, xmlpath);
			LOG.info("User to be used in post processing {} ", lastModifiedUserProperty);
			return lastModifiedUserProperty;
		}
		LOG.debug("Session could not be fetched ");
		LOG.info("User to be used in post processing {} ", StringUtils.EMPTY);
		return StringUtils.EMPTY;
	}

	// One trailing slash is dropped, then only the missing part of the suffix is added:
	// "/content/dam/a.dita/" gains the full suffix, ".../renditions/original" gains
	// "/jcr:content". The payload is already known to be non-blank, so charAt never sees an empty
	// string.
	private String getProcessedPayload(String payload) {
		String newPayload = payload;
		if (payload.charAt(payload.length() - 1) == '/') {
			newPayload = payload.substring(0, payload.length() - 1);
		}
		if (newPayload.endsWith("/jcr:content/renditions/original")) {
			return newPayload + "/jcr:content";
		} else if (newPayload.endsWith(JCR_CONTENT_RENDITIONS_ORIGINAL_JCR_CONTENT)) {
			return newPayload;
		}
		return newPayload + JCR_CONTENT_RENDITIONS_ORIGINAL_JCR_CONTENT;
	}

	// REMOVED when nothing exists at the payload; otherwise ADDED, unless timestamp checking is on
	// and fmPostProcessedAt is present. In that case UUID mode reports CHANGED, and other modes
	// report CHANGED only if post-processing came after creation.
	private String deduceEventType(String payload, ResourceResolver resolver) {
		if (null == resolver.getResource(payload)) {
			return "org/apache/sling/api/resource/Resource/REMOVED";
		}
		// The rendition suffix, with or without a trailing "/jcr:content", is removed here, so the
		// lookup below reads the asset node itself.
		String xmlpath = payload.replace(JCR_CONTENT_RENDITIONS_ORIGINAL_JCR_CONTENT, "")
				.replace("/jcr:content/renditions/original", "");
		// The inner if has no braces but is this if's whole body, so with PP_TIMESTAMP off control
		// falls through to ADDED.
		if (ReferenceManagement.PP_TIMESTAMP)
			if (resolver.getResource(xmlpath).getChild("jcr:content").getValueMap()
					.containsKey("fmPostProcessedAt")) {
				if (!Environment.isUUID()) {
					return (checkIfAssetPostProcessedAfterCreated(xmlpath, resolver))
							? "org/apache/sling/api/resource/Resource/CHANGED"
							: "org/apache/sling/api/resource/Resource/ADDED";

				} else {
					return "org/apache/sling/api/resource/Resource/CHANGED";
				}
			}

		return "org/apache/sling/api/resource/Resource/ADDED";
	}

	// Takes the text before the first '|' in fmPostProcessedAt and compares it with jcr:created as
	// plain strings: a stored "T2|extra" yields "T2", and the result is true only if "T2" sorts
	// after the created value; equal strings give false.
	private Boolean checkIfAssetPostProcessedAfterCreated(String xmlpath, ResourceResolver resolver) {
		String xmlCreatedOn = resolver.getResource(xmlpath).getValueMap().get("jcr:created", String.class);
		String postProcessTimestamp = resolver.getResource(xmlpath).getChild("jcr:content").getValueMap()
				.get("fmPostProcessedAt", String.class);
		String postProcessedOn = postProcessTimestamp.split("\\|")[0];
		if (postProcessedOn.compareTo(xmlCreatedOn) > 0) {
			return true;
		}
		return false;
	}

	protected void bindSlingJobManager(JobManager slingJobManager) {
		this.slingJobManager = slingJobManager;
	}

	// Clears the field only if it still holds the instance being unbound, so a JobManager bound in
	// its place is kept.
	protected void unbindSlingJobManager(JobManager slingJobManager) {
		if (this.slingJobManager == slingJobManager) {
			this.slingJobManager = null;
		}
	}
}
