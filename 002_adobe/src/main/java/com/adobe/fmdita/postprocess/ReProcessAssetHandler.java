package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.common.UtilConstants;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.model.WorkflowModel;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the host's asset workflows on a file after the code changed it: the asset update
 * workflow (renditions, metadata), or the metadata write-back workflow.
 */
@Component(service = ReProcessAssetHandler.class, immediate = true)
public class ReProcessAssetHandler {
	private static final Logger log = LoggerFactory.getLogger(ReProcessAssetHandler.class);
	static final String DAM_UPDATE_ASSET = "/var/workflow/models/dam/update_asset";
	static final String DAM_XMP_WRITEBACK = "/var/workflow/models/dam-xmp-writeback";
	private static volatile ReProcessAssetHandler instance;

	@Reference
	WorkflowService workflowService;

	@Reference
	ResourceResolverFactory resolverFactory;

	public static ReProcessAssetHandler getInstance() {
		return instance;
	}

	@Activate
	protected void activate() {
		instance = this;
	}

	@Deactivate
	protected void deactivate() {
		if (instance == this) {
			instance = null;
		}
	}

	public void triggerDamUpdateWorkflow(Session session, String path) {
		startWorkflow(session, DAM_UPDATE_ASSET, path, null);
	}

	/** userName is recorded on the asset as the one who changed it. */
	public void triggerDamUpdateWorkflowWithCustomModifiedBy(Session session, String path, String userName) {
		startWorkflow(session, DAM_UPDATE_ASSET, path, userName);
	}

	public void triggerDamXMPWritebackWorkflowWithCustomModifiedBy(Session session, String path, String userName) {
		startWorkflow(session, DAM_XMP_WRITEBACK, path, userName);
	}

	/** Reprocesses the asset (the asset update workflow) with the caller's session. */
	public void startReprocessHandler(Session session, String path) {
		if (session == null) {
			throw new IllegalStateException("No session to reprocess " + path);
		}
		triggerDamUpdateWorkflow(session, path);
	}

	public void startReprocessHandlerWithServiceUser(String path) {
		try (ResourceResolver resolver = resolverFactory.getServiceResourceResolver(UtilConstants.serviceUserParams)) {
			triggerDamUpdateWorkflow(resolver.adaptTo(Session.class), path);
		} catch (Exception e) {
			log.warn("Unable to reprocess {}", path, e);
		}
	}

	private void startWorkflow(Session session, String model, String path, String userName) {
		try {
			if (userName != null && session.nodeExists(path + "/jcr:content")) {
				Node content = session.getNode(path + "/jcr:content");
				content.setProperty("guideslastModifiedBy", userName);
				session.save();
			}
			WorkflowSession wfSession = workflowService.getWorkflowSession(session);
			WorkflowModel wfModel = wfSession.getModel(model);
			WorkflowData data = wfSession.newWorkflowData("JCR_PATH", path + "/jcr:content/renditions/original");
			wfSession.startWorkflow(wfModel, data);
		} catch (RepositoryException | RuntimeException | com.day.cq.workflow.WorkflowException e) {
			log.warn("Unable to start workflow {} on {}", model, path, e);
		}
	}
}
